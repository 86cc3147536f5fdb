import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources by id. Each resource is one jar entry named by its id, /res/ID: a
 * sprite sheet, a palette, an image (PNG), a string table, an animation set, a level or a track.
 * A missing entry loads as null.
 *
 * A sheet is an int RGB colour, a 16-bit sprite count, then per sprite the 16-bit x and y offset,
 * width, height and character code (0 for a frame that is not a glyph). A palette is a 16-bit
 * count of RGB ints; the first replaces the colour of a sheet loaded with it.
 */
public final class SpriteLoader
{
    /** Byte length of each entry opened with openRecord, indexed by its low 10 bits. */
    public static int[] recordSizes = new int[1024];
    /**
     * Holds only the entry opened last. Each load clears it when done, and after that readShort
     * gives 0.
     */
    private static DataInputStream record;

    static byte[] readBytes(int id)
    {
        InputStream in = SpriteLoader.class.getResourceAsStream("/res/" + id);
        if (in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read gives -1 at the end of the entry. A read error makes the whole entry load as
            // null.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Opens an entry as a stream and records its size; readShort and closeRecord use it. */
    public static DataInputStream openRecord(int id)
    {
        byte[] data = readBytes(id);
        if (data == null)
            return record = null;
        // Ids that share their low 10 bits share one slot, and the later size replaces the
        // earlier.
        recordSizes[id & 0x3ff] = data.length;
        return record = new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The next 16-bit value of the open entry; 0 when it is missing or at its end. */
    public static short readShort()
    {
        try
        {
            return record.readShort();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static void closeRecord()
    {
        record = null;
    }

    public static Sprite[] loadSheet(int id)
    {
        return loadSprites(id, null);
    }

    public static Sprite[] loadSprites(int id, int[] palette)
    {
        DataInputStream in = openRecord(id);
        if (in == null)
            return null;
        try
        {
            int color = in.readInt();
            // An empty palette is ignored and the sheet keeps its own colour.
            if (palette != null && palette.length > 0)
                color = palette[0];
            // The count is unsigned, so it runs up to 65535 frames; a count of 0 gives an empty
            // array, not null.
            Sprite[] sprites = new Sprite[in.readUnsignedShort()];
            for (int i = 0; i < sprites.length; i++)
            {
                Sprite s = sprites[i] = new Sprite();
                s.x = in.readShort();
                s.y = in.readShort();
                s.width = in.readShort();
                s.height = in.readShort();
                s.code = in.readShort();
                s.color = color;
            }
            return sprites;
        }
        catch (Exception e)
        {
            // A sheet cut short anywhere loads as null, not as the frames read so far.
            return null;
        }
        finally
        {
            // Runs on every path, so the static stream never outlives this load.
            closeRecord();
        }
    }

    public static int[] loadPalette(int id)
    {
        DataInputStream in = openRecord(id);
        if (in == null)
            return null;
        try
        {
            int[] colors = new int[in.readUnsignedShort()];
            for (int i = 0; i < colors.length; i++)
                colors[i] = in.readInt();
            return colors;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            closeRecord();
        }
    }

    public static Image loadImage(int id)
    {
        byte[] data = readBytes(id);
        // Image.createImage throws IllegalArgumentException on bytes it cannot decode, so only a
        // missing entry gives null.
        return data == null ? null : Image.createImage(data, 0, data.length);
    }
}
