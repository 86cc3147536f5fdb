/*
 * Projects world-space triangles onto the screen for a view that is moved to an origin and turned
 * by an angle, and draws them with a held Graphics through GameScene.drawTriangle. Callers set the
 * Graphics, angle and origin first, and setAngle caches sine and cosine so the visibility test and
 * each draw call reuse them. Every point is taken relative to the origin, rotated with sine and
 * cosine scaled by 4096, and offset by half the clip size so that the origin lands at the clip
 * centre. isVisible lets callers skip boxes that lie wholly beyond one screen edge before drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class WireframeRenderer {



    private Graphics graphics;
    // precalculated sine and cosine
    private int sin;
    private int cos;
    private int angle;
    // active origin
    private int originX;
    private int originY;
    /**
     * These are read once when the class loads, so they keep the clip size of that moment.
     */
    private static final int halfWidth = GameScreen.clipWidth >> 1;
    private static final int halfHeight = GameScreen.clipHeight >> 1;

    // test if the rotated corners of the box are visible
    // instead of every vertex
    public final boolean isVisible(int left, int top, int right, int bottom) {
        // Only the sign of angle matters here. The branch decides which rotated corner is compared
        // with each screen edge.
        int angle = this.angle;
        int cos = this.cos;
        int sin = this.sin;
        int originX = this.originX;
        int originY = this.originY;
        int relLeft = left - originX;
        int relTop = top - originY;
        int relRight = right - originX;
        int relBottom = bottom - originY;
        int topRightX = relRight;
        int topRightY = relTop;
        int bottomLeftX = relLeft;
        int bottomLeftY = relBottom;
        // Relative coordinates are rotated with sin and cos read as fixed point with 12 fraction
        // bits, so 4096 stands for 1.0; adding 2048 before the shift rounds to nearest instead of
        // flooring. For example, rel (10, 0) with cos 4096 and sin 0 gives (40960 + 2048) >> 12 =
        // 10, then shifted by halfWidth.
        int topLeftScreenX = ((relLeft * cos - relTop * sin + 2048) >> 12) + halfWidth;
        int topLeftScreenY = ((relLeft * sin + relTop * cos + 2048) >> 12) + halfHeight;
        int bottomRightScreenX = ((relRight * cos - relBottom * sin + 2048) >> 12) + halfWidth;
        int bottomRightScreenY = ((relRight * sin + relBottom * cos + 2048) >> 12) + halfHeight;
        int topRightScreenX = ((topRightX * cos - topRightY * sin + 2048) >> 12) + halfWidth;
        int topRightScreenY = ((topRightX * sin + topRightY * cos + 2048) >> 12) + halfHeight;
        int bottomLeftScreenX = ((bottomLeftX * cos - bottomLeftY * sin + 2048) >> 12) + halfWidth;
        int bottomLeftScreenY = ((bottomLeftX * sin + bottomLeftY * cos + 2048) >> 12) + halfHeight;
        // A box is rejected only when one corner, chosen per edge, lies strictly past that edge.
        // Every other case returns true, so a box can pass when it lies beyond a screen corner
        // without failing any single edge test.
        if (angle < 0) {
            if (topLeftScreenX > GameScreen.clipWidth) {
                return false;
            }

            if (bottomRightScreenX < 0) {
                return false;
            }

            if (topRightScreenY > GameScreen.clipHeight) {
                return false;
            }

            if (bottomLeftScreenY < 0) {
                return false;
            }
        } else {
            if (angle > 0) {
                if (bottomLeftScreenX > GameScreen.clipWidth) {
                    return false;
                }

                if (topRightScreenX < 0) {
                    return false;
                }

                if (topLeftScreenY > GameScreen.clipHeight) {
                    return false;
                }

                if (bottomRightScreenY < 0) {
                    return false;
                }
            } else {
                // At angle 0 no rotation is applied, and the unrotated relative edges are compared
                // directly. An edge lying exactly on the clip border still counts as visible,
                // because the comparisons are strict.
                if (relLeft * 100 / 100 + halfWidth > GameScreen.clipWidth) {
                    return false;
                }

                if (relRight * 100 / 100 + halfWidth < 0) {
                    return false;
                }

                if (relTop * 100 / 100 + halfHeight > GameScreen.clipHeight) {
                    return false;
                }

                if (relBottom * 100 / 100 + halfHeight < 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Takes three points and hands all of them to GameScene.drawTriangle after
     * rotating them. There is no rounding term here, so results can differ by one pixel from
     * isVisible.
     */
    public final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int sin = this.sin;
        int cos = this.cos;
        int originX = this.originX;
        int originY = this.originY;
        int relX1 = x1 - originX;
        int relX2 = x2 - originX;
        int relX3 = x3 - originX;
        int relY1 = y1 - originY;
        int relY2 = y2 - originY;
        int relY3 = y3 - originY;
        // The shift floors instead of rounding, so a product of -100 gives -1 rather than 0.
        GameScene.drawTriangle(this.graphics, (relX1 * cos - relY1 * sin >> 12) + halfWidth, (relX1 * sin + relY1 * cos >> 12) + halfHeight,
                (relX2 * cos - relY2 * sin >> 12) + halfWidth, (relX2 * sin + relY2 * cos >> 12) + halfHeight,
                (relX3 * cos - relY3 * sin >> 12) + halfWidth, (relX3 * sin + relY3 * cos >> 12) + halfHeight);
    }

    // points hold x,y pairs; each further point forms a triangle with the two before it
    public final void drawTriangleStrip(short[] points, int offset, int count) {
        // Reads 4 + 2 × count shorts starting at offset and draws count triangles. With count 2,
        // points p0 to p3 give (p0, p1, p2) and then (p1, p2, p3). A count of 0 still reads the
        // first two points but draws nothing.
        int sin = this.sin;
        int cos = this.cos;
        int originX = this.originX;
        int originY = this.originY;
        int relX1 = points[offset] - originX;
        int relY1 = points[offset + 1] - originY;
        int relX2 = points[offset + 2] - originX;
        int relY2 = points[offset + 3] - originY;
        offset += 4;
        int screenX1 = (relX1 * cos - relY1 * sin >> 12) + halfWidth;
        int screenY1 = (relX1 * sin + relY1 * cos >> 12) + halfHeight;
        int screenX2 = (relX2 * cos - relY2 * sin >> 12) + halfWidth;
        int screenY2 = (relX2 * sin + relY2 * cos >> 12) + halfHeight;
        Graphics graphics = this.graphics;

        for (int index = 0; index < count; index++) {
            int relX = points[offset] - originX;
            int relY = points[offset + 1] - originY;
            offset += 2;
            int screenX3 = (relX * cos - relY * sin >> 12) + halfWidth;
            int screenY3 = (relX * sin + relY * cos >> 12) + halfHeight;
            GameScene.drawTriangle(graphics, screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
            // Sliding the last two screen points forward means each point is transformed only
            // once.
            screenX1 = screenX2;
            screenY1 = screenY2;
            screenX2 = screenX3;
            screenY2 = screenY3;
        }

    }

    /**
     * Needs setGraphics first. After clearGraphics the field is null, and this call, like the draw
     * methods, would throw a NullPointerException.
     */
    public final void setColor(int colour) {
        this.graphics.setColor(colour);
    }

    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void clearGraphics() {
        this.graphics = null;
    }

    /**
     * The angle itself is kept only for the sign test in isVisible; drawing uses the cached sine
     * and cosine.
     */
    public final void setAngle(int angle) {
        // At angle 0 this is no turn at all, as the unturned branch of isVisible expects.
        this.sin = Trig.sin(angle);
        this.cos = Trig.cos(angle);
        this.angle = angle;
    }

    /**
     * The world point set here maps to the clip centre (halfWidth, halfHeight).
     */
    public final void setOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }
}
