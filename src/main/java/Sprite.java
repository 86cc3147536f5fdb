import javax.microedition.lcdui.Graphics;

/**
 * One frame of a sprite sheet. The sheets are blank placeholder art, so a frame draws as a box of
 * its sheet's colour; a glyph of a font sheet draws its character in that colour instead.
 */
public final class Sprite
{
    /** Offset of the frame from the point it is drawn at. */
    public short x;
    public short y;
    public short width;
    public short height;
    /** Glyph fields: the character code, and the code delta that setFont decodes once. */
    public short code;
    public short deltaHigh;
    public byte deltaLow;
    public byte attribute;
    int color;

    /**
     * Flag 2 mirrors the frame horizontally and flag 1 vertically, offset included. The Graphics
     * colour is left as it was.
     */
    public final void draw(Graphics g, int px, int py, int flags)
    {
        // Mirroring flips the offset too: x 2 and width 10 drawn at px 100 cover 102 to 112 plain
        // and 88 to 98 mirrored.
        int left = px + ((flags & 2) != 0 ? -x - width : x);
        int top = py + ((flags & 1) != 0 ? -y - height : y);
        int previous = g.getColor();
        g.setColor(color);
        // Codes below space are frames, so a code of 0 draws a box.
        if (code >= ' ')
            g.drawChar((char) code, left, top, Graphics.TOP | Graphics.LEFT);
        else
            g.fillRect(left, top, width, height);
        g.setColor(previous);
    }
}
