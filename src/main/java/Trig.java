/**
 * Fixed-point helpers. Angles run 256 units to a full turn and wrap; sin and cos are scaled so that
 * 4096 is 1.0 (the Wide variants so that 1048576 is). Also the small string and sprite helpers.
 */
public final class Trig
{
    private static int[] sine;

    static
    {
        init();
    }

    /** Builds the quarter-wave table, 65 entries of sin(i * 90 / 64 degrees) * 4096. */
    public static void init()
    {
        if (sine != null)
            return;
        sine = new int[65];
        for (int i = 0; i <= 64; i++)
            sine[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 4096 + 0.5);
    }

    public static int sin(int angle)
    {
        // The mask keeps the low 8 bits of any int, so negative and overflowed angles wrap: -1
        // becomes 255.
        angle &= 255;
        if (angle < 64)
            return sine[angle];
        if (angle < 128)
            return sine[128 - angle];
        if (angle < 192)
            return -sine[angle - 128];
        return -sine[256 - angle];
    }

    public static int cos(int angle)
    {
        // A quarter turn ahead. The mask in sin makes any overflow of angle + 64 harmless.
        return sin(angle + 64);
    }

    public static int sinLookup(int angle)
    {
        return sin(angle);
    }

    public static int cosLookup(int angle)
    {
        return cos(angle);
    }

    public static int sinTable(int angle)
    {
        return sin(angle);
    }

    public static int cosTable(int angle)
    {
        return cos(angle);
    }

    public static int sinWide(int angle)
    {
        return sin(angle) << 8;
    }

    public static int cosWide(int angle)
    {
        return cos(angle) << 8;
    }

    /** Degrees, any sign; the result is scaled by 4096. */
    public static int sinDegrees(int degrees)
    {
        // Rounds half away from zero: 90 gives 64.5, so 64, and -90 gives -64, which wraps to 192.
        // degrees * 256 overflows beyond about 8.3 million.
        return sin((degrees * 256 + (degrees < 0 ? -180 : 180)) / 360);
    }

    public static int cosDegrees(int degrees)
    {
        return sinDegrees(degrees + 90);
    }

    /** The angle of the vector (dx, dy), 0 to 255; 0 along +x, 64 along +y. */
    public static int atan2(int dy, int dx)
    {
        if (dx == 0 && dy == 0)
            return 0;
        int best = 0;
        // Strict > keeps the lowest angle on a tie, and the long products cannot overflow.
        long bestDot = Long.MIN_VALUE;
        // The angle whose unit vector has the largest dot product with (dx, dy).
        for (int a = 0; a < 256; a++)
        {
            long dot = (long) dx * cos(a) + (long) dy * sin(a);
            if (dot > bestDot)
            {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int distance(int dx, int dy)
    {
        long squared = (long) dx * dx + (long) dy * dy;
        long root = (long) Math.sqrt(squared);
        // Corrects the double square root to the exact floor: 3, 4 gives 5 and 1, 1 gives 1.
        while (root * root > squared)
            root--;
        while ((root + 1) * (root + 1) <= squared)
            root++;
        return (int) root;
    }

    /** Replaces every occurrence of find in text. */
    public static String replace(String text, String find, String with)
    {
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        while ((at = text.indexOf(find, from)) >= 0)
        {
            out.append(text.substring(from, at)).append(with);
            from = at + find.length();
        }
        return out.append(text.substring(from)).toString();
    }

    /** Lets go of a sheet's frames; null is allowed. */
    public static void freeSprites(Sprite[] sprites)
    {
        if (sprites == null)
            return;
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = null;
    }
}
