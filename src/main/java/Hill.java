/*
 * Builds a tilted hill in world coordinates and draws it through a camera. The constructor only
 * picks the tilt. build() fills three arrays: shapes (an elliptical ring of triangles plus a
 * smaller fan), outline (a narrow stem under the ring) and bounds (two collision edges with their
 * boxes), all rotated about the origin. draw() copies each stored triangle into the shared six-int
 * scratch buffer, offsets it by the camera, rotates it by the camera angle and moves it to the
 * clip center. build() must run before draw(), and again after clear(), because draw() reads all
 * three arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class Hill
{
    // --- Center of screen used as rotation center for rendering ---
    private static final int centerX = GameScreen.clipWidth >> 1;
    private static final int centerY = GameScreen.clipHeight >> 1;
    
    // --- Position of the hill (world coords) ---
    private int originX;  // Center X of the hill (world space)
    private int originY;  // Center Y of the hill (world space)

    // --- Rotation of the hill ---
    private int angle;     // Hill's rotation angle
    /**
     * The constructor fills these from Trig.sin/cos, but build() replaces them with
     * Trig.sinDegrees/cosDegrees of angle, and only those later values rotate the collision edges.
     */
    private int sinAngle;  // Cached sin(angle) for rotation math
    private int cosAngle;  // Cached cos(angle) for rotation math

    // --- Size of the hill ---
    private int halfWidth  = 40; // Half-width of the hill base (pixels)
    /**
     * build() puts the ring center halfHeight above originY, so the rotation pivot sits 50 px
     * below the ring on the stem.
     */
    private int halfHeight = 50; // Height of the hill (pixels)

    // --- Temporary buffer ---
    private int[] scratch;

    // --- Collision bounds ---
    private short[] bounds;

    // --- Visual shapes ---
    private int[][] shapes;  // Terrain triangles (local, rotated later)
    /**
     * Flat list of twelve ints, two triangles of three x,y pairs; draw() reads it six ints at a
     * time.
     */
    private int[] outline;   // Outline triangles (local, rotated later)

    // -------------------------------------------------
    // Constructor
    // -------------------------------------------------
    public Hill(int originX, int originY, int bumpAngle)
    {
        this.originX = originX;
        this.originY = originY;

        // Decide hill rotation
        if (bumpAngle > +13)      this.angle = -32;
        else if (bumpAngle < -13) this.angle = +32;
        else                             this.angle = 0;

        // The tilt opposes the bump: bumpAngle 20 gives -32, -20 gives +32, and anything in
        // -13..13 stays flat.
        this.sinAngle = Trig.sin(this.angle); // cache
        this.cosAngle = Trig.cos(this.angle); // cache
    }

    // -------------------------------------------------
    // Cleanup
    // -------------------------------------------------
    public final void clear()
    {
        // After this, draw() throws on the null arrays and getBounds() returns null until build()
        // runs again.
        shapes = null;
        outline = null;
        scratch = null;
        bounds  = null;
    }

    // -------------------------------------------------
    // Getter for collision bounds
    // -------------------------------------------------
    public final short[] getBounds()
    {
        // Returns the live array. [0] is -1 and [1..4] are the overall minX, maxX, minY, maxY. Two
        // 9-slot edge records start at 5 and 14, each holding x1, y1, x2, y2, then the box minX,
        // maxX, minY, maxY, then 1.
        return bounds;
    }

    // -------------------------------------------------
    // --- Draw hill to screen ---
    // -------------------------------------------------
    public final void draw(Graphics g, int camX, int camY, int cameraAngle)
    {
        // The sine and cosine are 12-bit fixed point, hence the >>12 after each rotated product.
        int s = Trig.sin(cameraAngle);
        int c = Trig.cos(cameraAngle);

        // -------------------------------------------------
        // --- Draw outline triangles ---
        // -------------------------------------------------
        g.setColor(0x1E3016);
        // Pass t copies ints t*6..t*6+5, so the outline keeps its world coordinates between frames
        // and only scratch is overwritten.
        for(int t = 0; t < 2; t++)
        {
            // Copy outline geometry
            for(int i = 0; i < scratch.length; i++)
                scratch[i] = outline[t * scratch.length + i];

            // Transform points relative to camera and offset to screen center
            for(int u = 0; u < scratch.length; u += 2)
            {
                scratch[u]   -= camX;
                scratch[u+1] -= camY;

                int rotX = (scratch[u] * c - scratch[u+1] * s) >> 12;
                int rotY = (scratch[u] * s + scratch[u+1] * c) >> 12;

                scratch[u]   = rotX + centerX;
                scratch[u+1] = rotY + centerY;
            }

            // Draw triangle
            GameScene.drawTriangle(g, scratch[0], scratch[1], scratch[2], scratch[3], scratch[4], scratch[5]);
        }

        // -------------------------------------------------
        // --- Draw terrain triangles ---
        // -------------------------------------------------
        g.setColor(0xB57EB8);
        // shapes.length - 17 = 38 rows, which are the 19 ring steps times two triangles written
        // first by build().
        for(int i = 0; i < shapes.length - 17; i++)
        {
            // Copy triangle
            for(int j = 0; j < scratch.length; j++)
                scratch[j] = shapes[i][j];

            // Transform like the outline
            for(int k = 0; k < scratch.length; k += 2)
            {
                scratch[k]   -= camX;
                scratch[k+1] -= camY;

                int rotX = (scratch[k] * c - scratch[k+1] * s) >> 12;
                int rotY = (scratch[k] * s + scratch[k+1] * c) >> 12;

                scratch[k]   = rotX + centerX;
                scratch[k+1] = rotY + centerY;
            }

            GameScene.drawTriangle(g, scratch[0], scratch[1], scratch[2], scratch[3], scratch[4], scratch[5]);
        }

        // -------------------------------------------------
        // --- Draw side triangles ---
        // -------------------------------------------------
        g.setColor(0x7A277F);
        // Rows 38 to 52 hold the fan triangles; the last two of the 55 rows are not drawn.
        for(int i = shapes.length - 17; i < shapes.length - 2; i++)
        {
            // Copy triangle
            for(int j = 0; j < scratch.length; j++)
                scratch[j] = shapes[i][j];

            // Transform like the outline
            for(int k = 0; k < scratch.length; k += 2)
            {
                scratch[k]   -= camX;
                scratch[k+1] -= camY;

                int rotX = (scratch[k] * c - scratch[k+1] * s) >> 12;
                int rotY = (scratch[k] * s + scratch[k+1] * c) >> 12;

                scratch[k]   = rotX + centerX;
                scratch[k+1] = rotY + centerY;
            }

            GameScene.drawTriangle(g, scratch[0], scratch[1], scratch[2], scratch[3], scratch[4], scratch[5]);
        }
    }

    // -------------------------------------------------
    // --- Build hill geometry and collision bounds ---
    // -------------------------------------------------
    public final void build()
    {
        // -------------------------------------------------
        // --- Build hill geometry ---
        // -------------------------------------------------
        int leftX  = originX - halfWidth;
        // With halfWidth 40 and halfHeight 50, the ring center is (originX, originY - 50). midX
        // equals originX because the sum is 2 * originX.
        int baseY  = originY - halfHeight;
        int midX   = (leftX + (originX + halfWidth)) >> 1;

        // slopeXBase is 40 and slopeYBase is 40 / 3 = 13, so the ring is an ellipse reaching 40 px
        // sideways and 13 px vertically from its center.
        int slopeXBase = midX - leftX;
        int slopeYBase = slopeXBase / 3;

        int prevDx = 0;
        int prevDy = 0;
        int idx    = 0;

        shapes = new int[55][6]; // 19 steps * 2 triangles, then side triangles
        // 0..360 in steps of 20 runs 19 times. On the first pass prev is (0, 0) and the rim point
        // is (midX, baseY + 13), so both triangles collapse onto the center line.
        for(int degrees = 0; degrees <= 360; degrees += 20)
        {
            int currDx = (slopeXBase * Trig.sinDegrees(degrees)) >> 12;
            int currDy = ((slopeYBase) * Trig.cosDegrees(degrees)) >> 12;

            // Triangle 1
            shapes[idx][0] = midX + currDx;
            shapes[idx][1] = baseY + currDy;
            shapes[idx][2] = midX + prevDx;
            shapes[idx][3] = baseY + prevDy;
            shapes[idx][4] = midX + prevDx;
            shapes[idx][5] = baseY;
            // Triangle 1 joins the current rim point, the previous rim point and the point on
            // baseY below the previous one; triangle 2 closes that quad at baseY below the current
            // one. Steps up to 180 have dx >= 0 and are moved 1 px down.
            if(degrees <= 180) // front face offset
            {
                shapes[idx][1]++;
                shapes[idx][3]++;
                shapes[idx][5]++;
            }
            idx++;

            // Triangle 2
            shapes[idx][0] = midX + currDx;
            shapes[idx][1] = baseY + currDy;
            shapes[idx][2] = midX + prevDx;
            shapes[idx][3] = baseY;
            shapes[idx][4] = midX + currDx;
            shapes[idx][5] = baseY;
            if(degrees <= 180)
            {
                shapes[idx][1]++;
                shapes[idx][3]++;
                shapes[idx][5]++;
            }
            idx++;

            prevDx = currDx;
            prevDy = currDy;
        }

        // Side triangles
        int wideSlopeX = (slopeXBase * 3) >> 1;
        int wideSlopeY = (slopeYBase * 3) >> 1;

        // Angles 9, 28, ..., 256 step by 19; the modulo test keeps every other one (9, 47, 85,
        // ...), so each kept triangle spans two steps back to degrees - 19. That fills at most 7 of
        // the 17 rows reserved, and the rest stay all zero.
        for(int degrees = 9; degrees < 256; degrees += 19)
        {
            int dx = (wideSlopeX * Trig.sinDegrees(degrees)) >> 12;
            int dy = (wideSlopeY * Trig.cosDegrees(degrees)) >> 12;

            if(degrees % 38 == 9)
            {
                shapes[idx][0] = midX;
                shapes[idx][1] = baseY;
                shapes[idx][2] = midX + dx;
                shapes[idx][3] = baseY + dy;
                // The third vertex is recomputed for degrees - 19 because the skipped step in
                // between stores nothing.
                shapes[idx][4] = midX + ((wideSlopeX * Trig.sinDegrees(degrees - 19)) >> 12);
                shapes[idx][5] = baseY + ((wideSlopeY * Trig.cosDegrees(degrees - 19)) >> 12);
                idx++;
            }
        }

        // Outline triangles
        outline = new int[]{midX+2, baseY, midX-2, baseY, midX+6, baseY+110, midX-2, baseY, midX+2, baseY+110, midX+6, baseY+110};

        // Holds one triangle as three x,y pairs; its length 6 sets every copy loop in draw().
        scratch = new int[6];

        // Rotate outline
        int s = Trig.sinDegrees(angle);
        // Both the outline and shapes rotate about (originX, originY), not the ring center, so a
        // tilt swings the ring sideways above the stem.
        int c = Trig.cosDegrees(angle);
        for(int i = 0; i < outline.length; i += 2)
        {
            int rotX = ((outline[i]   - originX) * c - (outline[i+1] - originY) * s) >> 12;
            int rotY = ((outline[i]   - originX) * s + (outline[i+1] - originY) * c) >> 12;
            outline[i]   = rotX + originX;
            outline[i+1] = rotY + originY;
        }

        // Rotate hill geometry
        for(int row = 0; row < shapes.length; row++)
        {
            // shapes[0].length is 6 for every row. All 55 rows are rotated, including the ones
            // build() left unfilled.
            for(int col = 0; col < shapes[0].length; col += 2)
            {
                int rotX = ((shapes[row][col]   - originX) * c - (shapes[row][col+1] - originY) * s) >> 12;
                int rotY = ((shapes[row][col]   - originX) * s + (shapes[row][col+1] - originY) * c) >> 12;
                shapes[row][col]   = rotX + originX;
                shapes[row][col+1] = rotY + originY;
            }
        }

        sinAngle = Trig.sinDegrees(angle);
        cosAngle = Trig.cosDegrees(angle);

        // -------------------------------------------------
        // --- Build collision bounds ---
        // -------------------------------------------------
        bounds = new short[23];

        // Slope end points
        int endX1, endY1, endX2, endY2;
        int edgeAngle1, edgeAngle2;

        // --- First edge (left to right) ---
        int rotL1X = ((originX - halfWidth) - originX) * cosAngle - ((originY - halfHeight) - originY) * sinAngle >> 12;
        int rotL1Y = ((originX - halfWidth) - originX) * sinAngle + ((originY - halfHeight) - originY) * cosAngle >> 12;
        endX1 = originX + rotL1X;
        endY1 = originY + rotL1Y;

        int rotL2X = ((originX + halfWidth) - originX) * cosAngle - ((originY - halfHeight) - originY) * sinAngle >> 12;
        int rotL2Y = ((originX + halfWidth) - originX) * sinAngle + ((originY - halfHeight) - originY) * cosAngle >> 12;
        endX2 = originX + rotL2X;
        endY2 = originY + rotL2Y;

        bounds[0] = -1;
        bounds[5] = (short)endX1;
        bounds[6] = (short)endY1;
        bounds[7] = (short)endX2;
        bounds[8] = (short)endY2;
        bounds[13] = 1;

        // atan2 takes the edge's dy and its negated dx, so the result depends on the direction
        // from the first point to the second.
        edgeAngle1 = Trig.atan2(endY2 - endY1, -(endX2 - endX1));
        // The per-edge box is written only for a positive atan2 result; otherwise the box is
        // empty, so no rider overlaps it and the overall box below leaves it out.
        if(edgeAngle1 > 0)
        {
            // The box is sorted so that [9] <= [10] and [11] <= [12], whichever way the rotated
            // edge points.
            if(endX2 < endX1) { bounds[9]=(short)endX2; bounds[10]=(short)endX1; }
            else              { bounds[10]=(short)endX2; bounds[9]=(short)endX1; }
            if(endY2 < endY1) { bounds[11]=(short)endY2; bounds[12]=(short)endY1; }
            else              { bounds[12]=(short)endY2; bounds[11]=(short)endY1; }
        }
        else { bounds[9] = bounds[11] = Short.MAX_VALUE; bounds[10] = bounds[12] = Short.MIN_VALUE; }

        // --- Second edge (right to left, 2 px lower) ---
        int rotR1X = ((originX + halfWidth) - originX) * cosAngle - ((originY - halfHeight + 2) - originY) * sinAngle >> 12;
        int rotR1Y = ((originX + halfWidth) - originX) * sinAngle + ((originY - halfHeight + 2) - originY) * cosAngle >> 12;
        endX1 = originX + rotR1X;
        endY1 = originY + rotR1Y;

        int rotR2X = ((originX - halfWidth) - originX) * cosAngle - ((originY - halfHeight + 2) - originY) * sinAngle >> 12;
        int rotR2Y = ((originX - halfWidth) - originX) * sinAngle + ((originY - halfHeight + 2) - originY) * cosAngle >> 12;
        endX2 = originX + rotR2X;
        endY2 = originY + rotR2Y;

        bounds[14] = (short)endX1;
        bounds[15] = (short)endY1;
        bounds[16] = (short)endX2;
        bounds[17] = (short)endY2;
        bounds[22] = 1;

        edgeAngle2 = Trig.atan2(endY2 - endY1, -(endX2 - endX1));
        if(edgeAngle2 > 0)
        {
            if(endX2 < endX1) { bounds[18]=(short)endX2; bounds[19]=(short)endX1; }
            else              { bounds[19]=(short)endX2; bounds[18]=(short)endX1; }
            if(endY2 < endY1) { bounds[20]=(short)endY2; bounds[21]=(short)endY1; }
            else              { bounds[21]=(short)endY2; bounds[20]=(short)endY1; }
        }
        else { bounds[18] = bounds[20] = Short.MAX_VALUE; bounds[19] = bounds[21] = Short.MIN_VALUE; }

        // --- Compute overall bounding box ---
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int edgeStart = 5;
        // (23 - 5) / 9 = 2 edge records; the loop reads each record's box at offsets 4 to 7.
        int count = (bounds.length - 5) / 9;
        while(count-- > 0)
        {
            minX = Math.min(minX, bounds[edgeStart+4]);
            maxX = Math.max(maxX, bounds[edgeStart+5]);
            minY = Math.min(minY, bounds[edgeStart+6]);
            maxY = Math.max(maxY, bounds[edgeStart+7]);
            edgeStart += 9;
        }

        // If both edge boxes are empty, the mins stay Short.MAX_VALUE and the maxes stay
        // Short.MIN_VALUE, so the overall box is empty too. Every coordinate is cast to short, so
        // values outside -32768..32767 wrap.
        bounds[1] = (short)minX;
        bounds[2] = (short)maxX;
        bounds[3] = (short)minY;
        bounds[4] = (short)maxY;
    }
}
