/*
 * Simulates and draws a lift platform that carries a rider from a rest height to a target height
 * and back, using 12-bit fixed-point world coordinates. Each update classifies the rider against
 * the platform top, seats a rider who falls onto it, and then steps a phase value: 0 at rest, 4
 * boarding wait, 1 rising, 2 holding at the top, 3 returning to rest. paint reads the same height
 * and phase to draw the pillar, pins, and either a half-disc or, while rising, a triangle shape,
 * all rotated by the camera angle. The rider list and scene are static, shared by every platform,
 * and must be set before update runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Platform {

    /**
     * Coordinates are shifted into 12-bit fixed point (x << 12 is x * 4096), and the platform top
     * starts at startY - 50 * 4096, the rest position that phase 3 returns to. With scale fixed at
     * 100, the three radii keep their field values.
     */
    public Platform(int x, int y1, int y2) { // y2 - target height, y1 - start height
        worldX = x << 12;
        startY = y1 << 12;
        endY = y2 << 12;
        height = startY - 50 * 4096;
        int scale = 100;
        pinRadius = pinRadius * scale / 100;
        glowRadius = glowRadius * scale / 100;
        ringRadius = ringRadius * scale / 100;
    }

    /**
     * update reads cameraX from this scene, so it must be set before the first update.
     */
    public static void setScene(GameScene scene) {
        Platform.scene = scene;
    }

    /**
     * A single list serves all platforms; update reads it on every call, so it must be set first.
     */
    public static void setRiders(Vector list) {
        riders = list;
    }

    /**
     * liftId tags a seated rider with this platform, and the phase logic below only runs while the
     * rider carries that id.
     */
    public final void update(int dt, int liftId) {
        boolean start = false;
        // Compares the platform x in whole units (worldX >> 12) with cameraX; a platform more than
        // one screen width away neither seats a rider nor moves.
        if (Math.abs((worldX >> 12) - scene.cameraX) > GameScreen.screenWidth) return;

        // The first rider is read before the size check, so an empty rider list throws here.
        Rider r = (Rider) riders.elementAt(0);
        if (riders.size() == 1) {
            // Within 50 units horizontally the rider is over the platform: relation 0 when y +
            // radius <= height, 2 otherwise, and 3 when out of range. For example, worldX 100 and
            // rider x 130 gives a gap of 30, which is inside the range.
            if (Math.abs(worldX - r.x) < 50 * 4096) {
                // A seated rider (state 6) that reports landed is released to state 0, and the
                // platform is sent back toward rest.
                if (r.landed && r.state() == 6) {
                    r.setState(0);
                    phase = 3;
                }
                if (r.y + r.radius <= height) r.setLiftRelation(0, worldX);
                else r.setLiftRelation(2, worldX);
            }
            else r.setLiftRelation(3, worldX);

            // Going from relation 0 to 2 with positive velY means the rider passed through the top
            // height on this tick, so it is seated: state 6, relation 1, this liftId, and the
            // boarding wait restarts from zero.
            if (r.getLastRelation() == 0 && r.getLiftRelation() == 2 && (r.velY > 0)) {
                r.setState(6);
                r.setLiftRelation(1, worldX);
                r.setLiftId(liftId);
                phase = 4;
                phaseTicks = 0;
            }

            // start records that a seated rider is present; without it, the phase is forced to 3
            // below.
            if (r.state() == 6) {
                r.seated = true;
                start = true;
            }

        }
        else for (int i = 0; i < riders.size(); i++) {
            // With several riders, each is marked out of range, so none is seated and the platform
            // only returns to rest.
            r = (Rider) riders.elementAt(i);
            r.setLiftRelation(3, worldX);
        }

        // Nothing moves unless the last rider inspected already carries this liftId.
        if (r.getLiftId() != liftId) return;
        // Without a seated rider every phase collapses to 3, so phases 0, 4, 1 and 2 only run
        // while start is true.
        if (!start) phase = 3;

        if (phase == 0) {
            if (riders.size() == 1 && (r = (Rider) riders.elementAt(0)).state() == 6) {
                // The rider is pinned to the platform top, velY is capped at zero, x is pulled
                // halfway toward worldX each call (a gap of 40 becomes 20, then 10), and drift is
                // cleared.
                r.y = height - r.radius;
                if (r.velY > 0) r.velY = 0;
                r.x += (worldX - r.x) / 2;
                r.drift = 0;
                // swing loses a fifth of itself while above 5, and anything at or below 5 becomes
                // 0: 20 goes 16, 13, 11, 9, 8, 7, 6, 5, then 0. Once swing is 0, update returns
                // here.
                if (r.swing != 0) {
                    if (r.swing > 5) r.swing -= r.swing / 5;
                    else r.swing = 0;
                }
                else return;
            }
        }

        if (phase == 4) {
            // phaseTicks sums dt only during this boarding wait, while the rider is held as at
            // rest.
            phaseTicks += dt;
            if (riders.size() == 1 && (r = (Rider) riders.elementAt(0)).state() == 6) {
                r.y = height - r.radius;
                if (r.velY > 0) r.velY = 0;
                r.x += (worldX - r.x) / 2;
                r.drift = 0;
                if (r.swing != 0) {
                    if (r.swing > 5) r.swing -= r.swing / 5;
                    else r.swing = 0;
                }
            }
            // Past 1500 of summed dt the platform starts rising if the rider is still seated; the
            // return leaves the first rise step to the next call, and it also returns when the
            // rider is no longer seated.
            if (phaseTicks > 1500 && riders.size() == 1) {
                if (((Rider) riders.elementAt(0)).state() == 6) phase = 1;
                return;
            }
        }

        if (phase == 1) {
            // Rising moves the top 5 units per call toward endY, independent of dt.
            height -= 5 * 4096;
            if (riders.size() == 1 && (r = (Rider) riders.elementAt(0)).state() == 6) {
                r.y = height - r.radius;
                if (r.velY > 0) r.velY = 0;
                r.x += (worldX - r.x) / 2;
                r.drift = 0;
            }
            // height is not clamped here, so it can end up to 5 units beyond endY when phase 2
            // begins.
            if (height <= endY) { phase = 2; return; }
        }

        if (phase == 3) {
            // Returning is scaled by dt at 300 units per 1000 of dt: dt 50 gives 50 * 300 * 4096 /
            // 1000 = 61440, which is 15 units.
            height += (dt * (300 * 4096)) / 1000;
            if (height >= startY - 50 * 4096) {
                height = startY - 50 * 4096;
                phase = 0;
                return;
            }
        }

        // At the top, the seated rider is held on the platform without swing damping until the
        // landed check above releases it.
        if (phase == 2 && riders.size() == 1 && (r = (Rider) riders.elementAt(0)).state() == 6) {
            r.y = height - r.radius;
            if (r.velY > 0) r.velY = 0;
            r.x += (worldX - r.x) / 2;
            r.drift = 0;
        }
    }

    /**
     * Draws at most once per token, so repeated calls with the same token are ignored. Each point
     * is taken relative to the camera x, y, rotated by cameraAngle and moved to the clip centre; +
     * 2048 rounds the 12-bit product before >> 12.
     */
    public final void paint(Graphics g, int x, int y, int token) {
        if (token == lastDrawn) return;
        lastDrawn = token;
        // span is the pillar length in whole units: the distance risen from startY plus 50. At
        // rest height is startY - 50 units, so span is 100.
        span = (startY - height >> 12) + 50;
        int sinA = Trig.sin(GameScene.cameraAngle);
        int cosA = Trig.cos(GameScene.cameraAngle);
        int cx = (worldX >> 12) - x, 
            cy = (height >> 12) - y;
        int ax, ay, bx, by, cx1, cy1, dx, dy, ex, ey, fx, fy, gx, gy, hx, hy, ix, iy, n = 15;
                    // The first quad runs from cy + 15 down to cy + span, 100 units wide, filled
                    // as two triangles sharing the a-d diagonal.
                    ax = (((cx - 50) * cosA - (cy + n) * sinA + 2048) >> 12) + GameScreen.clipWidth  / 2;
                    ay = (((cx - 50) * sinA + (cy + n) * cosA + 2048) >> 12) + GameScreen.clipHeight / 2;
                    bx = (((cx + 50) * cosA - (cy + n) * sinA + 2048) >> 12) + GameScreen.clipWidth  / 2;
                    by = (((cx + 50) * sinA + (cy + n) * cosA + 2048) >> 12) + GameScreen.clipHeight / 2;
                    cx1= (((cx - 50) * cosA - (cy + span) * sinA + 2048) >> 12) + GameScreen.clipWidth  / 2;
                    cy1= (((cx - 50) * sinA + (cy + span) * cosA + 2048) >> 12) + GameScreen.clipHeight / 2;
                    dx = (((cx + 50) * cosA - (cy + span) * sinA + 2048) >> 12) + GameScreen.clipWidth  / 2;
                    dy = (((cx + 50) * sinA + (cy + span) * cosA + 2048) >> 12) + GameScreen.clipHeight / 2;
                    g.setColor(0x00E51A5A);
                    GameScene.drawTriangle(g, ax, ay, bx, by, dx, dy);
                    GameScene.drawTriangle(g, ax, ay, cx1,cy1,dx, dy);
                    // ax, ay and bx, by are reused as sprite anchors 20 units either side at cy +
                    // 35.
                    n = 35; ax = (((cx - 20) * cosA - (cy + n) * sinA + 2048) >> 12) + GameScreen.clipWidth  / 2;
                          ay = (((cx - 20) * sinA + (cy + n) * cosA + 2048) >> 12) + GameScreen.clipHeight / 2;
                            bx = (((cx + 20) * cosA - (cy + n) * sinA + 2048) >> 12) + GameScreen.clipWidth  / 2;
                            by = (((cx + 20) * sinA + (cy + n) * cosA + 2048) >> 12) + GameScreen.clipHeight / 2;
                    // hx, hy is the centre of the half-disc drawn later.
                    n = 65; hx = ((cx * cosA - (cy + n) * sinA + 2048) >> 12) + GameScreen.clipWidth  / 2;
                            hy = ((cx * sinA + (cy + n) * cosA + 2048) >> 12) + GameScreen.clipHeight / 2;
                    // The second quad runs from a 70-wide edge at cy down to the base corners
                    // computed above.
                    n = 35; ix = (((cx - n) * cosA - cy * sinA + 2048) >> 12) + GameScreen.clipWidth  / 2;
                            iy = (((cx - n) * sinA + cy * cosA + 2048) >> 12) + GameScreen.clipHeight / 2;
                            ex = (((cx + n) * cosA - cy * sinA + 2048) >> 12) + GameScreen.clipWidth  / 2;
                        ey = (((cx + n) * sinA + cy * cosA + 2048) >> 12) + GameScreen.clipHeight / 2;
                    GameScene.drawTriangle(g, ix, iy, ex, ey, dx, dy);
                    GameScene.drawTriangle(g, ix, iy, cx1, cy1, dx, dy);
                    n = 15; 
                        fx = (((cx + 35) * cosA - (cy + n) * sinA + 2048) >> 12) + GameScreen.clipWidth  / 2;
                        fy = (((cx + 35) * sinA + (cy + n) * cosA + 2048) >> 12) + GameScreen.clipHeight / 2;
                        gx = (((cx - 35) * cosA - (cy + n) * sinA + 2048) >> 12) + GameScreen.clipWidth  / 2;
                        gy = (((cx - 35) * sinA + (cy + n) * cosA + 2048) >> 12) + GameScreen.clipHeight / 2;
                        // Pin circles use the quad colour still set on g.
                        g.fillArc(fx - pinRadius, fy - pinRadius, pinRadius << 1, pinRadius << 1, 0, 360);
                        g.fillArc(gx - pinRadius, gy - pinRadius, pinRadius << 1, pinRadius << 1, 0, 360);
                        GameScene.creatureSprites[2].draw(g, ax, ay, 0);
                        GameScene.creatureSprites[2].draw(g, bx, by, 0);
                        GameScene.creatureSprites[3].draw(g, ax, ay, 0);
                        GameScene.creatureSprites[3].draw(g, bx, by, 0);
                        g.setColor(0x00660C00);
                        if (phase != 1) {
                            // begin scales cameraAngle by 360/256 into fillArc degrees, so the
                            // 180-degree ring and the 200-degree glow over it turn with the
                            // camera.
                            int begin = GameScene.cameraAngle * 360 >> 8;
                            g.fillArc(hx - ringRadius, hy - ringRadius, ringRadius << 1, ringRadius << 1, 180 - begin, 180);
                            g.setColor(0x00E51A5A);
                            g.fillArc(hx - glowRadius, hy - glowRadius, glowRadius << 1, glowRadius << 1, 180 - begin - 10, 200);
                        }

                        else {
                                // While rising, the shape replaces the half-disc, anchored 84
                                // units below the top; centerX and centerY equal the clip centre.
                                cy += 84;
                            ax  = ((cx * cosA - cy * sinA) >> 12) + centerX;
                            ay  = ((cx * sinA + cy * cosA) >> 12) + centerY;
                            currentShape = shapePoints;
                            // shapePoints holds 18 triangles as consecutive point triples, so its
                            // length must stay a multiple of 3; cx and cy serve as scratch because
                            // the anchor already sits in ax, ay.
                            for (n = 0; n < currentShape.length; n += 3) {
                                bx = ((currentShape[n    ][0] * cosA - currentShape[n    ][1] * sinA + 2048) >> 12) + ax;
                                by = ((currentShape[n    ][0] * sinA + currentShape[n    ][1] * cosA + 2048) >> 12) + ay;
                                cx = ((currentShape[n + 1][0] * cosA - currentShape[n + 1][1] * sinA + 2048) >> 12) + ax;
                                cy = ((currentShape[n + 1][0] * sinA + currentShape[n + 1][1] * cosA + 2048) >> 12) + ay;
                                dx = ((currentShape[n + 2][0] * cosA - currentShape[n + 2][1] * sinA + 2048) >> 12) + ax;
                                dy = ((currentShape[n + 2][0] * sinA + currentShape[n + 2][1] * cosA + 2048) >> 12) + ay;
                                GameScene.drawTriangle(g, bx, by, cx, cy, dx, dy);
                            }
                        }
    }

    private static Vector riders;
    private static final int centerX = GameScreen.clipWidth >> 1;
    private static final int centerY = GameScreen.clipHeight >> 1;

    private static final int[][] shapePoints = {// triangle list drawn while rising
        { 8, -15},
        {-8, -15},
        { 3, -18},
        { 3, -18},
        {-8, -15},
        {-3, -18}, 
        { 7, -7},
        { 8, -15},
        {13, -8},
        { 8, 19},
        {-8, 19},
        { 3, 22},
        { 3, 22},
        {-8, 19},
        {-3, 22},
        { 6, 10},
        { 8, 19},
        {13, 12},
        {-5, 10},
        {-8, 19},
        {-13,12},
        {-7, -7},
        {-8, -15},
        {-13,-8},
        {-5, -9},
        {-13,-8},
        {-13,12},
        { 5, -9},
        {13, -8},
        {13, 12},
        {13, 12},
        { 6, 14},
        { 7, -11},
        {-13,12},
        {-6, 15},
        {-7, -15},
        {-8, 19},
        { 8, 19},
        { 8, -15},
        { 8, -15},
        {-8, -15},
        {-8, 19},
        {13, -8},
        {15, 4},
        {13, 12},
        {-13, -8},
        {-15, 4},
        {-13, 12},
        {-12,-9},
        {-15, 4},
        {-12, 13},
        { 12,-9},
        {15, 3},
        {12, 13}};
    private int[][] currentShape;

    private static GameScene scene;
    /**
     * All four are 12-bit fixed point; height is the platform top, moving between startY - 50
     * units and endY.
     */
    private int worldX, height, startY, endY;
    /**
     * span is recomputed on every paint, and lastDrawn holds the last token paint accepted.
     */
    private int phase = 0, span, phaseTicks, lastDrawn;
    private int pinRadius = 15, glowRadius = 20, ringRadius = 25;
}
