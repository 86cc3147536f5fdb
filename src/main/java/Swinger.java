/*
 * Animates and draws a figure that swings in place and, once switched to state 1, leaps along a
 * parabola with its limbs flapping, then moves to state 2, which neither draw method renders.
 * Geometry lives in static local-coordinate tables; each instance copies them so transformLimbs
 * can overwrite rotated limb and joint points while always reading the unrotated originals. update
 * advances the pose from dt, and draw or drawOverlay render it depending on state, as rotated
 * geometry on wide screens or as a prebuilt sprite on narrow ones.
 */
import javax.microedition.lcdui.Graphics;

public final class Swinger implements Actor {

    /**
     * Twelve triangles, six ints each; groups 2 and 1 rotate ints 0-11 and 12-23, groups 3 and 4
     * rotate 24-41 and 42-59, and the last two triangles keep their table positions.
     */
    private static final int[] limbCoords = {
          2, 10,  2, 14, 20, 12,    2, 14, 22, 14, 22, 10,
         46, 10, 46, 14, 28, 12,   26, 10, 46, 14, 26, 14,
         32, 40, 26, 40, 24, 24,   32, 36, 28, 38, 28, 33,
         33, 22, 30, 37, 22, 22,   16, 40, 22, 40, 24, 24,
         16, 36, 20, 38, 20, 33,   15, 22, 18, 37, 26, 22};
    /**
     * Body triangles, six ints each, drawn first and never rotated.
     */
    private static final int[] frameCoords = {
         15, 22, 17,  6, 24, 14,   33, 22, 31,  6, 24, 14,
         22,  1, 22,-14, 25,  1,   25,  1, 26,-14, 26,  1,
         22,  1, 24,  1, 19,-11,   24,  1, 26,  1, 29,-11};
    /**
     * Six circles as x, y, diameter, each drawn centred by subtracting half its diameter.
     */
    private static final int[] jointCoords = {  2, 12, 4,  5, 10, 2, 
                                                43, 10, 2, 46, 12, 4, 
                                                16, 38, 4, 32, 38, 4};
    /**
     * Five dots as x, y, size: two body-coloured circles, then three white squares.
     */
    private static final int[] dotCoords = {24, 7, 14, 24, 21, 18, 22, 6, 2, 26, 6, 2, 24, 10, 2};

    /**
     * bounds is [x, this.y - 24, 10], returned by getBounds; the last call poses group 1 at angle
     * 40 before any update.
     */
    public Swinger(int x, int y) {
        this.x = x;
        this.y = y + 3;
        bounds[0] = x;
        bounds[1] = this.y - 24;
        bounds[2] = 10;
        bodyPoints = new int[frameCoords.length];
        dotPoints = new int[dotCoords.length];
        limbPoints = new int[limbCoords.length];
        jointPoints= new int[jointCoords.length];
        System.arraycopy(frameCoords, 0, bodyPoints, 0, frameCoords.length);
        System.arraycopy(dotCoords, 0, dotPoints, 0, dotCoords.length);
        System.arraycopy(limbCoords, 0, limbPoints, 0, limbCoords.length);
        System.arraycopy(jointCoords, 0, jointPoints, 0, jointCoords.length);
        transformLimbs(40, 1);
    }

    /**
     * Afterwards, getBounds returns null and drawing geometry would throw.
     */
    public final void release() {
        bodyPoints = dotPoints = limbPoints = jointPoints = null;
        bounds = null;
    }

    public final int[] getBounds() { return bounds; }

    public final void draw(Graphics g, int x, int y, int angle) {
        // Only state 0 is drawn here; drawOverlay draws state 1.
        if (state != 0) return;
        drawFigure(g, x, y, angle);
    }

    private void drawFigure(Graphics g, int x, int y, int angle) {
        int scrx, scry, cx, cy, sinA, cosA;
        // Screens 240 or wider render geometry; narrower ones use a prebuilt sprite chosen by the
        // angle.
        if (GameScreen.screenWidth >= 240) {
            int cxw = 0;
            int cyw = 0;
            // The anchor at this.x - 18, this.y - 44 relative to the camera is rotated around the
            // clip centre, and each table point is rotated by the same angle and added, so the
            // figure turns rigidly with the view.
            cx = this.x - 18  - x;
            cy = (this.y - 48 + 4) - y;
            sinA = Trig.sin(angle);
            cosA = Trig.cos(angle);
            scrx = GameScreen.clipWidth  / 2 + ((cx * cosA - cy * sinA + 2048) >> 12);
            scry = GameScreen.clipHeight / 2 + ((cx * sinA + cy * cosA + 2048) >> 12);
            g.setColor(0x002A374A);
            // Body, limbs, dots, then joints last, so the joints cover the limb ends.
            for (int i = 0; i < bodyPoints.length; i += 6) {
                cxw = (bodyPoints[i  ] * cosA - bodyPoints[i + 1] * sinA + 2048) >> 12;
                cyw = (bodyPoints[i  ] * sinA + bodyPoints[i + 1] * cosA + 2048) >> 12;
                int cx1 = (bodyPoints[i + 2] * cosA - bodyPoints[i + 3] * sinA + 2048) >> 12;
                int cy1 = (bodyPoints[i + 2] * sinA + bodyPoints[i + 3] * cosA + 2048) >> 12;
                int cx2 = (bodyPoints[i + 4] * cosA - bodyPoints[i + 5] * sinA + 2048) >> 12;
                int cy2 = (bodyPoints[i + 4] * sinA + bodyPoints[i + 5] * cosA + 2048) >> 12;
                GameScene.drawTriangle(g, scrx + cxw, scry + cyw, scrx + cx1, scry + cy1, scrx + cx2, scry + cy2);
            }
            for (int i = 0; i < limbPoints.length; i += 6) {
                cxw = (limbPoints[i  ] * cosA - limbPoints[i + 1] * sinA + 2048) >> 12;
                cyw = (limbPoints[i  ] * sinA + limbPoints[i + 1] * cosA + 2048) >> 12;
                int cx1 = (limbPoints[i + 2] * cosA - limbPoints[i + 3] * sinA + 2048) >> 12;
                int cy1 = (limbPoints[i + 2] * sinA + limbPoints[i + 3] * cosA + 2048) >> 12;
                int cx2 = (limbPoints[i + 4] * cosA - limbPoints[i + 5] * sinA + 2048) >> 12;
                int cy2 = (limbPoints[i + 4] * sinA + limbPoints[i + 5] * cosA + 2048) >> 12;
                GameScene.drawTriangle(g, scrx + cxw, scry + cyw, scrx + cx1, scry + cy1, scrx + cx2, scry + cy2);
            }
            for (int i = 0; i < dotPoints.length; i += 3) {
                // Colour switches to white from the third dot on; those dots are 2 by 2 squares
                // offset by half their listed size.
                if (i >= 6) g.setColor(0x00FFFFFF);
                cxw = (dotPoints[i  ] * cosA - dotPoints[i + 1] * sinA + 2048) >> 12;
                cyw = (dotPoints[i  ] * sinA + dotPoints[i + 1] * cosA + 2048) >> 12;
                if (i == 6 || i == 9 || i == 12)
                    g.fillRect(scrx + cxw - (dotPoints[i + 2] >> 1), scry + cyw - (dotPoints[i + 2] >> 1), 2, 2);
                else g.fillArc(scrx + cxw - (dotPoints[i + 2] >> 1), scry + cyw - (dotPoints[i + 2] >> 1), dotPoints[i + 2], dotPoints[i + 2], 0, 360);
            }
            // Restores the body colour that the white dots replaced.
            g.setColor(0x002A374A);
            for (int i = 0; i < jointPoints.length; i += 3) {
                cxw = (jointPoints[i  ] * cosA - jointPoints[i + 1] * sinA + 2048) >> 12;
                cyw = (jointPoints[i  ] * sinA + jointPoints[i + 1] * cosA + 2048) >> 12;
                g.fillArc(scrx + cxw - (jointPoints[i + 2] >> 1), scry + cyw - (jointPoints[i + 2] >> 1), jointPoints[i + 2], jointPoints[i + 2], 0, 360);
            }
        } else {
            cx = this.x      - x;
            cy = (this.y - 4) - y;
            sinA = Trig.sin(angle);
            cosA = Trig.cos(angle);
            scrx = GameScreen.clipWidth  / 2 + ((cx * cosA - cy * sinA + 2048) >> 12);
            scry = GameScreen.clipHeight / 2 + ((cx * sinA + cy * cosA + 2048) >> 12);
            // Sprite index 10 - angle/2 needs angle from 0 to 20 to stay within the sprite array.
            GameScene.effectSprites[10 - angle / 2].draw(g, scrx, scry, 0);
        }
    }

    public final void update(int dt) {
        // ticks advances in every state.
        ticks += dt;
        if (state == 0) {
            // Swings group 2 from a sine of ticks >> 3 scaled to 30, and tracks originX, originY
            // so a later leap starts from the current spot.
            swingAngle = 30 * Trig.sinTable(ticks >> 3) >> 12;
            originX = x;
            originY = y;
            transformLimbs(-swingAngle, 2);
        }

        else if (state == 1) {
            stateTicks += dt;
            // After 1000 of stateTicks the leap ends in state 2, which update then ignores.
            if (stateTicks < 1000) {
                // x moves 5 units per whole 16 of dt: dt 50 gives 3 * 5 = 15.
                x += (dt >> 4) * 5;
                // dy counts 8-unit steps from the origin; the offset dy * (dy - 5) is 0 at dy 0
                // and 5, -6 at dy 2 and 3, and +50 at dy 10.
                int dy = (x - originX) >> 3;
                y = originY + dy * (dy - 5);
                // Both angles are 10 plus a sine of stateTicks / 20 scaled to 10; each pair of
                // groups turns in opposite directions so the two sides mirror.
                swingAngle = 10 + (10 * Trig.sinTable(stateTicks / 20) >> 12);
                legSwing   = 10 + (10 * Trig.sinTable(stateTicks / 20) >> 12);
                transformLimbs(+swingAngle, 2);
                transformLimbs(-swingAngle, 1);
                transformLimbs(+legSwing, 4);
                transformLimbs(-legSwing, 3);
            }
            else state = 2;
        }
    }

    /**
     * Overwrites one group's points with the base table points rotated about pivot ox, oy; reading
     * the base tables makes each call set an absolute angle instead of adding to the last. Any
     * other group value leaves every range empty, so nothing changes.
     */
    private void transformLimbs(int angle, int group) {
        int ox = 0;
        int oy = 0;
        int from1 = 0;
        int to1   = 0;
        int from2 = 0;
        int to2   = 0;
        // 128-wide screens take the sprite path in drawFigure, so nothing is rotated.
        if (GameScreen.screenWidth == 128) return;
        int sa   = Trig.sinTable(angle);
        int ca   = Trig.cosTable(angle);
        // from1/to1 step through limb ints in x, y pairs; from2/to2 step through joint triples and
        // change only x and y, so diameters stay.
        switch (group) {
            case 1:
                ox = 28; oy = 12;
                from1 = 12; to1 = from1 + 2 * 6;
                from2 = 6;  to2 = from2 + 2 * 3;
            break;
            case 2:
                ox = 20; oy = 12;
                from1 = 0;   to1 = from1 + 2 * 6;
                from2 = 0;   to2 = from2 + 2 * 3;
            break;
            case 3:
                ox = 22; oy = 24;
                from1 = 24;  to1 = from1 + 3 * 6; 
                from2 = 15;  to2 = from2 + 1 * 3;
            break;
            case 4:
                ox = 22; oy = 24;
                from1 = 42;  to1 = from1 + 3 * 6;
                from2 = 12;  to2 = from2 + 1 * 3;
            break;
        }
        for (int i = from1; i < to1; i += 2) {
            int cx = ox + ((limbCoords[i] - ox)  * ca - (limbCoords[i + 1] - oy) * sa + 2048 >> 12);
            int cy = oy + ((limbCoords[i] - ox)  * sa + (limbCoords[i + 1] - oy) * ca + 2048 >> 12);
            limbPoints[i    ] = cx;
            limbPoints[i + 1] = cy;
        }

        for (int i = from2; i < to2; i += 3) {
            int cx = ox + ((jointCoords[i] - ox)  * ca - (jointCoords[i + 1] - oy) * sa + 2048 >> 12);
            int cy = oy + ((jointCoords[i] - ox)  * sa + (jointCoords[i + 1] - oy) * ca + 2048 >> 12);
            jointPoints[i    ] = cx;
            jointPoints[i + 1] = cy;
        }
    }

    public final int getState() { return state; }

    /**
     * Entering state 1 records the current position as the origin that update's parabola is
     * measured from.
     */
    public final void setState(int newState) {
        state = newState;
           if (state == 1) {
            originX = x;
            originY = y;
        }
    }

    public final void drawOverlay(Graphics g, int x, int y, int angle) {
        if (state != 1) return;
        drawFigure(g, x, y, angle);
    }

    /**
     * x and y change only during the leap; stateTicks advances only in state 1.
     */
    private int x, y, swingAngle, legSwing, ticks, state = 0;
    private int[] bodyPoints, dotPoints, limbPoints, jointPoints;
    private int stateTicks, originX, originY;
    private int[] bounds = new int[3];
}
