/*
 * Draws a filled circle at a fixed world position through the same camera offset and rotation
 * about the clip centre that the actors use, with a colour that fade darkens in place. draw
 * returns early when asked for a tiled pass on a fixed ring or when given the same frame value as
 * last time. getBounds returns a box computed once in the constructor.
 */
import javax.microedition.lcdui.Graphics;

public final class FadingRing
{

    private boolean fixed;
    private int centerX;
    private int centerY;
    private int radius;
    private int color;
    private int lastFrame;
    private int[] bounds;

    public FadingRing(int x, int y, int radius, int color, boolean fixed)
    {
        this.centerX = x;
        this.centerY = y;
        this.radius = (radius * 100) / 100;
        this.color = color;
        this.fixed = fixed;
        // Bounds are left, top, width and height; a centre of (100, 50) and radius 10 give {90,
        // 40, 20, 20}.
        this.bounds = new int[]{x - radius, y - radius, radius << 1, radius << 1};
    }

    public final void draw(Graphics g, int x, int y, int angle, int frame, boolean tile)
    {
        // A fixed ring never draws in a tiled pass.
        if (tile && fixed)
        {
            return;
        }

        // A call with the same frame as the last one draws nothing; frame serves only as this
        // check and does not change the colour.
        if (lastFrame == frame)
        {
            return;
        }

        lastFrame = frame;

        final int px = centerX - x;
        final int py = centerY - y;
        final int sin = Trig.sin(angle);
        final int cos = Trig.cos(angle);

        final int rotX = ((px * cos) - (py * sin)) >> 12;
        final int rotY = ((px * sin) + (py * cos)) >> 12;

        final int dx = rotX + GameScreen.clipWidth / 2;
        final int dy = rotY + GameScreen.clipHeight / 2;

        g.setColor(color);

        // With the arc as wide as the box, the rounded rectangle is a full circle of the given
        // radius.
        g.fillRoundRect(dx - radius, dy - radius, radius << 1, radius << 1,
            radius << 1, radius << 1);
    }

    /**
     * Each channel is scaled by alpha / 256 and capped at 255, and the scaled colour replaces the
     * stored one, so repeated calls compound: alpha 128 turns 0xff0000 into 0x7f0000, and a second
     * call turns that into 0x3f0000. Any bits above the low 24 are dropped.
     */
    public final void fade(int alpha)
    {
        final int currentRed = (color >> 16) & 0xff;
        final int currentGreen = (color >> 8) & 0xff;
        final int currentBlue = (color) & 0xff;
        final int red = Math.min((currentRed * alpha) >> 8, 255);
        final int green = Math.min((currentGreen * alpha) >> 8, 255);
        final int blue = Math.min((currentBlue * alpha) >> 8, 255);
        color = (red << 16) | (green << 8) | (blue);
    }

    public final int[] getBounds()
    {
        return bounds;
    }

}
