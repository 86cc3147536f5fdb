/*
 * Describes one static scenery sprite built from filled triangles and circles and drawn rotated
 * around a moving view centre. In computeBounds the type selects the shared shape tables and how
 * far to shift the anchor, and the method then stores a bounding box in world coordinates. draw
 * passes that box to the GameScene renderer to skip sprites outside the view. It then rotates the
 * anchor and every vertex by the view angle and fills the shapes, and a few types change the
 * colour part way through. computeBounds must run once before draw, because draw reads the box it
 * builds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions, table offsets and the box are plain ints in world units. The view rotation treats
 * sine and cosine as scaled by 4096, as the shift by 12 after each product shows.
 */
public final class Scenery {



    /**
     * posX and posY start as the placement point. computeBounds then shifts them to the corner
     * that the shape offsets are measured from.
     */
    private int posX;
    private int posY;

    /**
     * Used for all shapes unless the type is 13, 14 or 15, for which draw sets its own colours.
     */
    private int colour;

    private int type;
    // only set for rectangles
    private int width;

    private int height;
    /**
     * Holds left, top, width and height in world units as built by computeBounds, and stays null
     * until then.
     */
    private int[] bounds;
    /**
     * Frame number of the last draw call. It starts at 0, so a first call with frame 0 returns
     * without drawing.
     */
    private int lastFrame;

    /**
     * Point at one of the static tables or, for type 12, at a per-instance rectangle array. Either
     * may stay null when a type has no such shapes.
     */
    private int[] circles;
    private int[] lines;
    private GameScene renderer;

    // triangles, six ints each: x1, y1, x2, y2, x3, y3
    private static final int[] bodyLines = {30, -53, 18, -33, 60, -47, 40, -29, 28, -9, 70, -22, 50, -5, 38, 14, 80, -2, -1, -37, 9, -13, 30, -53, 9, -13, 19, 10, 40, -29, 19, 10, 29, 34, 50, -5, -30, -53, -18, -33, -60, -47, -40, -29, -28, -9, -70, -22, -50, -5, -38, 14, -80, -2, 1, -37, -9, -13, -30, -53, -9, -13, -19, 10, -40, -29, -19, 10, -29, 34, -50, -5, 31, 35, -31, 35, 0, -36};
    /**
     * Each table holds offsets from the shifted anchor, not world positions. computeBounds picks
     * one or two tables per type, and several types share a table.
     */
    private static final int[] legLines = {58, 102, 10, 62, 10, 82, 60, 92, 58, 102, 10, 62, 62, 102, 110, 62, 110, 82, 60, 92, 62, 102, 110, 62, 45, 79, 35, 39, 15, 39, 65, 97, 45, 84, 35, 39, 60, 104, 55, 14, 35, 14, 75, 79, 85, 39, 105, 39, 55, 97, 75, 84, 85, 39, 60, 104, 65, 14, 85, 14, 60, 202, 70, 202, 55, 52, 65, 52, 70, 202, 55, 52};
    private static final int[] wheelLines = {71, 174, 71, 132, 62, 144, 56, 101, 71, 132, 64, 58, 71, 60, 66, 112, 64, 58, 71, 132, 56, 101, 62, 144, 94, 173, 71, 174, 71, 132, 61, 42, 25, 42, 68, 60, 5, 50, 34, 24, 34, 44, 61, 42, 31, 44, 34, 24, 1, 24, 5, 50, 34, 24, 82, 44, 114, 59, 68, 60, 131, 80, 116, 42, 106, 59, 82, 44, 106, 59, 116, 42, 145, 59, 131, 80, 116, 42, 82, 43, 68, 60, 61, 42, 47, 24, 65, 21, 61, 44, 44, 2, 49, 26, 65, 21, 28, 20, 44, 2, 54, 28, 80, 59, 55, 55, 65, 21, 102, 31, 85, 21, 78, 47, 115, 15, 98, 33, 85, 21, 115, 36, 115, 15, 93, 34, 61, 57, 82, 60, 85, 21, 102, 59, 116, 42, 145, 59, 106, 59, 131, 80, 145, 59, 1, 24, 34, 24, 34, 45, 1, 24, 5, 50, 32, 44};
    private static final int[] wheelLinesAlt = {71, 174, 71, 132, 80, 144, 86, 101, 71, 132, 78, 58, 71, 60, 76, 112, 78, 58, 71, 132, 86, 101, 80, 144, 48, 173, 71, 174, 71, 132, 81, 42, 117, 42, 74, 60, 137, 50, 108, 24, 108, 44, 81, 42, 111, 44, 108, 24, 141, 24, 137, 50, 108, 24, 60, 44, 28, 59, 74, 60, 11, 80, 26, 42, 36, 59, 60, 44, 36, 59, 26, 42, -3, 59, 11, 80, 26, 42, 60, 43, 74, 60, 81, 42, 95, 24, 77, 21, 81, 44, 98, 2, 93, 26, 77, 21, 114, 20, 98, 2, 88, 28, 62, 59, 87, 55, 77, 21, 40, 31, 57, 21, 64, 47, 27, 15, 44, 33, 57, 21, 27, 36, 27, 15, 49, 34, 81, 57, 60, 60, 57, 21, 40, 59, 26, 42, -3, 59, 36, 59, 11, 80, -3, 59, 141, 24, 108, 24, 108, 45, 141, 24, 137, 50, 110, 44};
    private static final int[] wingLines = {28, 152, 78, 172, 23, 172, 58, 127, 73, 147, 28, 152, 78, 172, 28, 152, 73, 147, 3, 127, 58, 127, 28, 152, 0, 32, 18, 52, 3, 127, 23, 112, 3, 127, 18, 52, 3, 127, 58, 127, 23, 112, 8, 27, 18, 52, 0, 32, 68, 57, 63, 67, 8, 27, 63, 67, 8, 27, 18, 52, 73, 27, 51, 52, 68, 59, 91, 94, 63, 67, 68, 57, 98, 92, 91, 94, 68, 57, 107, 74, 113, 77, 92, 82, 113, 81, 98, 92, 113, 77, 113, 77, 98, 92, 86, 82, 73, 17, 73, 27, 54, 50, 100, 19, 103, 25, 73, 17, 103, 25, 97, 30, 73, 27, 73, 17, 103, 25, 73, 27, 73, 12, 55, 52, 63, 7, 93, 7, 85, 3, 73, 12, 85, 3, 73, 12, 63, 7, 58, 7, 48, 27, 53, 10, 58, 17, 53, 27, 58, 7, 48, 27, 58, 7, 53, 27, 59, 43, 48, 27, 53, 27, 54, 50, 59, 43, 48, 27, 110, 27, 100, 26, 101, 23, 116, 72, 111, 81, 108, 77};
    private static final int[] wingLinesAlt = {84, 152, 34, 172, 89, 172, 54, 127, 39, 147, 84, 152, 34, 172, 84, 152, 39, 147, 109, 127, 54, 127, 84, 152, 112, 32, 94, 52, 109, 127, 89, 112, 109, 127, 94, 52, 109, 127, 54, 127, 89, 112, 104, 27, 94, 52, 112, 32, 44, 57, 49, 67, 104, 27, 49, 67, 104, 27, 94, 52, 39, 27, 61, 52, 44, 59, 21, 94, 49, 67, 44, 57, 14, 92, 21, 94, 44, 57, 5, 74, -1, 77, 20, 82, -1, 81, 14, 92, -1, 77, -1, 77, 14, 92, 26, 82, 39, 17, 39, 27, 58, 50, 12, 19, 9, 25, 39, 17, 9, 25, 15, 30, 39, 27, 39, 17, 9, 25, 39, 27, 39, 12, 57, 52, 49, 7, 19, 7, 27, 3, 39, 12, 27, 3, 39, 12, 49, 7, 54, 7, 64, 27, 59, 10, 54, 17, 59, 27, 54, 7, 64, 27, 54, 7, 59, 27, 53, 43, 64, 27, 59, 27, 58, 50, 53, 43, 64, 27, 2, 27, 12, 26, 11, 23, -4, 72, 1, 81, 4, 77};
    private static final int[] tailLines = {7, 60, 2, 86, 12, 46, 7, 31, 12, 20, 12, 46, 17, 1, 32, 16, 12, 20, 27, 1, 32, 16, 17, 1, 47, 30, 47, 45, 32, 16, 57, 65, 57, 86, 47, 45, 47, 45, 12, 20, 12, 46, 32, 16, 47, 45, 12, 20, 2, 86, 12, 46, 47, 45, 57, 86, 2, 86, 47, 45};
    private static final int[] finLines = {8, 38, 1, 64, 17, 32, 20, 21, 40, 17, 17, 32, 43, 2, 58, 5, 40, 17, 40, 17, 58, 5, 61, 20, 69, 38, 74, 26, 61, 20, 75, 64, 80, 47, 69, 38, 1, 64, 17, 32, 40, 17, 75, 64, 69, 38, 61, 20, 1, 64, 40, 17, 75, 64, 61, 20, 40, 17, 75, 64};
    private static final int[] gunLines = {0, 215, 10, 195, 10, 285, 65, 285, 10, 195, 10, 285, 10, 165, 25, 155, 10, 195, 65, 285, 10, 195, 25, 155, 45, 135, 45, 230, 25, 155, 40, 80, 25, 155, 45, 135, 50, 90, 40, 80, 45, 135, 45, 70, 50, 90, 40, 80, 45, 0, 50, 90, 45, 70, 50, 160, 43, 225, 45, 135};
    private static final int[] turretLines = {0, 162, 26, 237, 0, 157, 49, 237, 26, 237, 0, 157, 23, 144, 15, 158, 49, 237, 17, 187, 49, 237, 15, 158, 23, 144, 31, 131, 20, 89, 20, 89, 21, 99, 13, 79, 40, 208, 23, 144, 41, 113, 41, 68, 50, 45, 41, 113, 39, 169, 62, 133, 41, 113, 50, 45, 62, 133, 41, 113, 55, 15, 60, 20, 50, 45, 54, 82, 50, 45, 60, 20, 75, 0, 60, 20, 55, 15, 75, 40, 56, 98, 54, 82, 59, 116, 62, 133, 80, 74, 80, 55, 70, 55, 65, 65};
    /**
     * Holds ten triangles. For type 15, draw switches colour before the fifth and the ninth
     * triangle, giving bands of four, four and two.
     */
    private static final int[] flashLines = {0, 0, -15, -14, -22, 2, 0, 24, -15, 17, 0, 0, 0, 0, 15, 18, 22, 2, 0, -20, 15, -14, 0, 0, 0, 24, 15, 18, 0, 0, 0, 0, -15, 17, -22, 2, 0, -20, -15, -14, 0, 0, 0, 0, 15, -14, 22, 2, 1, 24, -1, 115, -1, 24, 1, 115, 1, 24, -1, 115};
    // circles, three ints each: x, y, radius
    private static final int[] bodyDots = {35, 30, 25, 60, 30, 20, 90, 25, 25, 115, 35, 15, 19, 53, 15, 45, 65, 30, 89, 70, 35};
    private static final int[] wheelDots = {10, 72, 10, 110, 72, 10, 25, 37, 10, 95, 37, 10, 45, 12, 10, 75, 12, 10};
    private static final int[] lightDots = {59, 61, 10, 74, 63, 10};
    private static final int[] lightDotsAlt = {83, 61, 10, 68, 63, 10};
    private static final int[] flashDots = {0, 1, 8};
    /**
     * Holds seventeen circles: sixteen of radius 14 on a ring and one of radius 75 at the centre.
     * Together they reach 89 from the centre on each axis.
     */
    private static final int[] hubDots = {75, 0, 14, 69, 28, 14, 53, 53, 14, 28, 69, 14, 0, 75, 14, -28, 69, 14, -53, 53, 14, -69, 28, 14, -75, 0, 14, -69, -28, 14, -53, -53, 14, -28, -69, 14, 0, -75, 14, 28, -69, 14, 53, -53, 14, 69, -28, 14, 0, 0, 75};

    /**
     * For every type except 12. width and height stay 0 here, and no shape data exists until
     * computeBounds runs.
     */
    public Scenery(GameScene renderer, int posX, int posY, int ignored, int colour, int type) {
        this.posX = posX;
        this.posY = posY;
        this.colour = colour;
        this.type = type;
        this.renderer = renderer;
    }

    // used for rectangles
    public Scenery(GameScene renderer, int posX, int posY, int width, int height, int colour, int type) {
        this.posX = posX;
        this.posY = posY;
        // width and height feed both the rectangle triangles and the box of type 12.
        this.width = width;
        this.height = height;
        this.type = type;
        this.colour = colour;
        this.renderer = renderer;
    }

    // draw normal sprite around the given centre, rotated by angle
    public final void draw(Graphics graphics, int centerX, int centerY, int angle, int frame) {
        // don't re-draw same frame
        if (frame == this.lastFrame) {
            return;
        }


        // Recorded before the view test, so a sprite culled in this frame is not tested again for
        // the same frame number.
        this.lastFrame = frame;
        int[] bounds = this.bounds;
        // isInView receives edges rather than sizes, so width and height are added back to left
        // and top.
        if (this.renderer.isInView(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], centerX, centerY, angle)) {
            // The anchor is taken relative to the view centre before rotation, and the rotated
            // result is then moved to the middle of the screen.
            int relX = this.posX;
            int relY = this.posY;
            relX -= centerX;
            relY -= centerY;
            // The same rotation as isInView, so the sprite turns with the view and lands where
            // isInView culls it.
            int sin = Trig.sin(angle);
            int cos = Trig.cos(angle);
            // With cos 4096 and sin 0 there is no turn: an anchor 10 units right of the centre
            // lands at (40960 + 2048) >> 12 = 10 pixels right of half the screen width.
            int screenX = (relX * cos - relY * sin + 2048 >> 12) + GameScreen.screenWidth / 2;
            int screenY = (relX * sin + relY * cos + 2048 >> 12) + GameScreen.screenHeight / 2;
            graphics.setColor(this.colour);
            // Triangles are drawn first, so circles cover them where they overlap.
            if (this.lines != null) {

                // Types 13 and 14 ignore the stored colour: they use one colour for the first five
                // triangles and another from index 30 on. Type 15 starts with its own colour and
                // changes it at indexes 24 and 48.
                if (this.type == 13 || this.type == 14) {
                    graphics.setColor(13011563);
                }
                if (this.type == 15) {
                    graphics.setColor(13839622);
                }

                // index steps by six, one triangle per pass. So index 30 is the sixth triangle,
                // and 24 and 48 are the fifth and ninth.
                for (int index = 0; index < this.lines.length; index += 6) {
                    if ((this.type == 13 || this.type == 14) && index == 30) {
                        graphics.setColor(9731361);
                    }
                    if (this.type == 15) {
                        if (index == 24) {
                            graphics.setColor(10949632);
                        } else if (index == 48) {
                            graphics.setColor(1990154);
                        }
                    }

                    int x1 = this.lines[index];
                    int y1 = this.lines[index + 1];
                    int x2 = this.lines[index + 2];
                    int y2 = this.lines[index + 3];
                    int x3 = this.lines[index + 4];
                    int y3 = this.lines[index + 5];
                    // Each vertex is rotated about the sprite anchor and then offset by the
                    // anchor's screen position. Together these equal a rotation of the whole
                    // sprite about the view centre.
                    GameScene.drawTriangle(graphics,
                            (x1 * cos - y1 * sin + 2048 >> 12) + screenX,
                            (x1 * sin + y1 * cos + 2048 >> 12) + screenY,
                            (x2 * cos - y2 * sin + 2048 >> 12) + screenX,
                            (x2 * sin + y2 * cos + 2048 >> 12) + screenY,
                            (x3 * cos - y3 * sin + 2048 >> 12) + screenX,
                            (x3 * sin + y3 * cos + 2048 >> 12) + screenY);
                }
            }

            // Circles take the stored colour, except for types 13, 14 and 15, which each set one
            // fixed colour for all their circles.
            if (this.circles != null) {

                if (this.type == 13 || this.type == 14) {
                    graphics.setColor(10840386);
                }
                if (this.type == 15) {

                    graphics.setColor(12716800);
                }


                for (int index = 0; index < this.circles.length; index += 3) {
                    int circleX = this.circles[index];
                    int circleY = this.circles[index + 1];
                    int radius = this.circles[index + 2];
                    // Circle centres are rotated without the 2048 term, so they round down rather
                    // than to nearest. The radius is not rotated.
                    int circleScreenX = (circleX * cos - circleY * sin >> 12) + screenX;
                    int circleScreenY = (circleX * sin + circleY * cos >> 12) + screenY;
                    radius = radius * 100 / 100;

                    // fillArc takes the enclosing square: top-left at the centre minus the radius,
                    // side twice the radius, swept through 360 degrees. A circle of radius 10 at
                    // screen (50, 40) fills the square from (40, 30) with side 20.
                    graphics.fillArc(circleScreenX - radius, circleScreenY - radius, radius << 1, radius << 1, 0, 360);
                }
            }


        }
    }

    // select the shape data for the type and compute the bounding box of the sprite
    public final void computeBounds() {
        // posX and posY are shifted on each call, so computeBounds must run only once per sprite.
        // Types 4 and 13 share shapes and shifts, as do 5 and 14; they differ only in the
        // colouring done in draw.
        switch (this.type) {
            case 0:
                this.posY -= 92;
                this.circles = hubDots;
                break;
            case 1:
                this.posY -= 38;
                this.lines = bodyLines;
                break;
            case 2:
                this.posX -= 65;
                this.posY -= 104;
                this.circles = bodyDots;
                break;
            case 3:
                this.posX -= 58;
                this.posY -= 81;
                this.lines = legLines;
                this.circles = wheelDots;
                break;
            case 4:
            case 13:
                this.posX -= 73;
                this.posY -= 175;
                this.lines = wheelLines;
                this.circles = lightDots;
                break;
            case 5:
            case 14:
                this.posX -= 73;
                this.posY -= 175;
                this.lines = wheelLinesAlt;
                this.circles = lightDotsAlt;
                break;
            case 6:
                this.posX -= 30;
                this.posY -= 85;
                this.lines = tailLines;
                break;
            case 7:
                this.posX -= 40;
                this.posY -= 63;
                this.lines = finLines;
                break;
            case 8:
                this.posX -= 56;
                this.posY -= 170;
                this.lines = wingLines;
                break;
            case 9:
                this.posX -= 56;
                this.posY -= 170;
                this.lines = wingLinesAlt;
                break;
            case 10:
                this.posX -= 37;
                this.posY -= 285;
                this.lines = gunLines;
                break;
            case 11:
                this.posX -= 37;
                this.posY -= 236;
                this.lines = turretLines;
                break;
            case 12:
                // Type 12 builds four triangles from its own width and height. Two are split along
                // one diagonal and two along the other, and each pair covers the whole rectangle.
                // posX and posY are not shifted.
                this.lines = new int[]{0, 0, this.width, 0, 0, this.height, 0, this.height, this.width, 0, this.width, this.height, 0, 0, this.width, 0, this.width, this.height, 0, this.height, 0, 0, this.width, this.height};
                break;
            case 15:
                this.posY -= 113;
                this.lines = flashLines;
                this.circles = flashDots;
                break;
            // Any other type leaves both arrays null, so draw fills nothing and the box below
            // keeps its starting extremes.
            default:
                break;
        }

        // rectangles use their size directly
        if (this.type == 12) {
            // The rectangle box is exactly width by height, without the one that is added to the
            // other types' sizes below.
            this.bounds = new int[]{this.posX, this.posY, this.width, this.height};
        } else {
            // Starting from the widest extremes lets the first vertex or circle replace them.
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int index;
            int x1;
            int y1;
            int x2;
            int y2;
            int x3;
            int y3;
            int left;
            int right;
            int top;
            int bottom;
            if (this.lines != null) {
                // Each triangle's three vertices, moved to world coordinates by the shifted
                // anchor, widen the running box.
                for (index = 0; index < this.lines.length; index += 6) {
                    x1 = this.lines[index] + this.posX;
                    y1 = this.lines[index + 1] + this.posY;
                    x2 = this.lines[index + 2] + this.posX;
                    y2 = this.lines[index + 3] + this.posY;
                    x3 = this.lines[index + 4] + this.posX;
                    y3 = this.lines[index + 5] + this.posY;
                    left = Math.min(minX, x1);
                    right = Math.max(maxX, x1);
                    top = Math.min(minY, y1);
                    bottom = Math.max(maxY, y1);
                    left = Math.min(left, x2);
                    right = Math.max(right, x2);
                    top = Math.min(top, y2);
                    bottom = Math.max(bottom, y2);
                    left = Math.min(left, x3);
                    right = Math.max(right, x3);
                    top = Math.min(top, y3);
                    bottom = Math.max(bottom, y3);
                    minX = left;
                    maxY = bottom;
                    maxX = right;
                    minY = top;
                }
            }

            // Circles widen the box by their radius on each side. For type 0, the ring circle at
            // (75, 0) with radius 14 reaches 89 right of posX and the one at (-75, 0) reaches 89
            // left of it, so the box spans 179 units across.
            if (this.circles != null) {
                for (index = 0; index < this.circles.length; index += 3) {
                    int circleX = this.circles[index] + this.posX;
                    int circleY = this.circles[index + 1] + this.posY;
                    int radius = this.circles[index + 2];
                    left = Math.min(minX, circleX - radius);
                    right = Math.max(maxX, circleX + radius);
                    top = Math.min(minY, circleY - radius);
                    bottom = Math.max(maxY, circleY + radius);

                    minX = left;
                    minY = top;
                    maxX = right;
                    maxY = bottom;
                }
            }

            // Width and height count both end points, so a box from 10 to 12 is 3 wide.
            this.bounds = new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
        }
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes the box that draw
     * uses.
     */
    public final int[] getBounds() {
        return this.bounds;
    }
}
