/*
 * Models a filled fan fixed at a world point. The constructor places 11 points on an arc of radius
 * 115 around an anchor 100 units from that point and builds an edge table from them once. draw
 * recomputes the arc for the current view angle and fills it as triangles. Positions are stored
 * shifted left by 12 bits and trig values are scaled to match, hence each >> 12. dispose nulls
 * every array, so neither draw nor getEdges is usable afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class RotatingShape
{
  private int worldX;
  private int worldY;
  private int[] localPoints;
  private int[] screenPoints;
  private short[] edges;
  private int color;

  public RotatingShape(int initX, int initY, int color)
  {
    // Pixels become 12-bit fixed point: initX 10 is stored as 40960.
    worldX = (initX << 12);
    worldY = (initY << 12);
    this.color = color;

    this.localPoints = new int[22];
    this.screenPoints = new int[22];
    int s = Trig.sin(192);
    int c = Trig.cos(192);
    // Rotating the vector (100, 0) by angle 192 gives the anchor offset; the 0 terms are its
    // vanishing y part.
    int offX = (100 * c - 0 * s) >> 12;
    int offY = (100 * s + 0 * c) >> 12;

    for (int i = 0; i < 11; i++)
    {
      // Multiplying before dividing gives steps 0, 4, 8, 12, 17, ... 43, spreading 11 points over
      // 43 angle units.
      int pointAngle = 170 + i * 43 / 10 + GameScene.cameraAngle;
      int pointSin = Trig.sin(pointAngle);
      int pointCos = Trig.cos(pointAngle);
      // Adding 2048 before the shift rounds to the nearest pixel instead of down.
      localPoints[i << 1] = ((115 * pointCos - 0 * pointSin + 2048) >> 12) - offX;
      localPoints[(i << 1) + 1] = ((115 * pointSin + 0 * pointCos + 2048) >> 12) - offY;
    }
  
    edges = new short[104];
    buildEdges();
  }

  public final void dispose()
  {
    localPoints = screenPoints = null;
    edges = null;
  }

  public final void draw(Graphics g, int camX, int camY, int angle)
  {
    int s = Trig.sinLookup(angle + 192);
    int c = Trig.cosLookup(angle + 192);
    int offX = (100 * c - 0 * s) >> 12;
    int offY = (100 * s + 0 * c) >> 12;

    for (int i = 0; i < 11; i++)
    {
      int pointAngle = 170 + i * 43 / 10 + angle;
      int pointSin = Trig.sinLookup(pointAngle);
      int pointCos = Trig.cosLookup(pointAngle);
      screenPoints[i << 1] = ((115 * pointCos - 0 * pointSin) >> 12) - offX;
      screenPoints[(i << 1) + 1] = ((115 * pointSin + 0 * pointCos) >> 12) - offY;
    }
  
    g.setColor(color);
    // The world point, rounded to pixels and made camera-relative, is rotated about the centre of
    // the clip area to give the fan's apex.
    int rx = ((worldX + 2048) >> 12) - camX;
    int ry = ((worldY + 2048) >> 12) - camY;
    s = Trig.sinLookup(angle);
    c = Trig.cosLookup(angle);
    int sx = ((rx * c - ry * s) >> 12) + GameScreen.clipWidth / 2;
    int sy = ((rx * s + ry * c) >> 12) + GameScreen.clipHeight / 2;
    // Ten triangles join the apex to each neighbouring pair of the 11 arc points.
    for (int i = 0; i < 10; i++)
    {
      GameScene.drawTriangle(g, sx, sy,
        sx + screenPoints[i << 1], sy + screenPoints[(i << 1) + 1],
        sx + screenPoints[(i << 1) + 2], sy + screenPoints[(i << 1) + 3]);
    }
  }

  /**
   * Returns the internal array, so callers share it and see any change.
   */
  public final short[] getEdges()
  {
    return edges;
  }

  // after a 5-entry header (marker and overall min x, max x, min y, max y),
  // each edge takes 9 entries: x1, y1, x2, y2, min x, max x, min y, max y, 5
  
  private void buildEdges()
  {
    int edgeStart = 5;
    int pixelX = (worldX + 2048) >> 12;
    int pixelY = (worldY + 2048) >> 12;
    // The bound is length - 3 = 19, so i stops at 18, giving 10 edges between consecutive points.
    for (int i = 0; i < localPoints.length - 3; i += 2)
    {
      int x1 = pixelX + localPoints[i];
      int y1 = pixelY + localPoints[i + 1];
      int x2 = pixelX + localPoints[i + 2];
      int y2 = pixelY + localPoints[i + 3];

      // The marker stays -1 while records are written and becomes 5 only once the header bounds
      // are in place.
      edges[0] = -1;
      // Coordinates are cast to short, so they must stay within -32768..32767.
      edges[edgeStart] = (short) x1;
      edges[edgeStart + 1] = (short) y1;
      edges[edgeStart + 2] = (short) x2;
      edges[edgeStart + 3] = (short) y2;
      edges[edgeStart + 8] = 5;

      int minX, maxX, minY, maxY;
      // Per-edge bounds are written only when this angle is positive; otherwise the edge gets an
      // empty box, which no rider overlaps and the header scan below leaves out.
      int edgeAngle = Trig.atan2(y2 - y1, -(x2 - x1));
      if (edgeAngle > 0)
      {
        if (x2 < x1)
        {
          maxX = x1;
          minX = x2;
        }
        else
        {
          maxX = x2;
          minX = x1;
        }

        if (y2 < y1)
        {
          maxY = y1;
          minY = y2;
        }
        else
        {
          maxY = y2;
          minY = y1;
        }

        edges[edgeStart + 4] = (short) minX;
        edges[edgeStart + 5] = (short) maxX;
        edges[edgeStart + 6] = (short) minY;
        edges[edgeStart + 7] = (short) maxY;
      }
      else
      {
        edges[edgeStart + 4] = edges[edgeStart + 6] = Short.MAX_VALUE;
        edges[edgeStart + 5] = edges[edgeStart + 7] = Short.MIN_VALUE;
      }

      edgeStart += 9; // update index
    }

    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
    int j = 5;
    // Only the 10 edges written above count; the last of the (104 - 5) / 9 = 11 slots stays zero.
    int k = (edgeStart - 5) / 9;
    for (; k-- > 0; j += 9)
    {
      // retrieve min. & max.
      minX = Math.min(minX, edges[j + 4]);
      maxX = Math.max(maxX, edges[j + 5]);
      minY = Math.min(minY, edges[j + 6]);
      maxY = Math.max(maxY, edges[j + 7]);
    }

    edges[1] = (short) minX;
    edges[2] = (short) maxX;
    edges[3] = (short) minY;
    edges[4] = (short) maxY;
    edges[0] = 5;
  }
}
