import javax.microedition.lcdui.Graphics;

public final class RotatingShape
{
  private int worldX;
  private int worldY;
  private int[] localPoints;
  private int[] screenPoints;
  private short[] scanlineData;
  private int color;

  public RotatingShape(int initX, int initY, int color)
  {
    // Positions are kept in 20.12 fixed point; the constructor arguments are whole pixels.
    worldX = (initX << 12);
    worldY = (initY << 12);
    this.color = color;

    this.localPoints = new int[22];
    this.screenPoints = new int[22];
    int s = Trig.sin(192);
    int c = Trig.cos(192);
    int offX = (100 * c - 0 * s) >> 12;
    int offY = (100 * s + 0 * c) >> 12;

    for (int i = 0; i < 11; i++)
    {
      // Eleven points spaced 43/10 angle units apart build a ten-segment arc of radius 115,
      // shifted by the radius-100 offset at angle 192.
      int j = 170 + i * 43 / 10 + GameScene.cameraAngle;
      int s2 = Trig.sin(j);
      int c2 = Trig.cos(j);
      // Adding 2048 before the shift rounds to the nearest pixel instead of truncating.
      localPoints[i << 1] = ((115 * c2 - 0 * s2 + 2048) >> 12) - offX;
      localPoints[(i << 1) + 1] = ((115 * s2 + 0 * c2 + 2048) >> 12) - offY;
    }
  
    scanlineData = new short[104];
    buildScanlineData();
  }

  public final void dispose()
  {
    localPoints = screenPoints = null;
    scanlineData = null;
  }

  public final void draw(Graphics g, int camX, int camY, int angle)
  {
    int s = Trig.sinLookup(angle + 192);
    int c = Trig.cosLookup(angle + 192);
    int offX = (100 * c - 0 * s) >> 12;
    int offY = (100 * s + 0 * c) >> 12;

    for (int i = 0; i < 11; i++)
    {
      int j = 170 + i * 43 / 10 + angle;
      int s2 = Trig.sinLookup(j);
      int c2 = Trig.cosLookup(j);
      screenPoints[i << 1] = ((115 * c2 - 0 * s2) >> 12) - offX;
      screenPoints[(i << 1) + 1] = ((115 * s2 + 0 * c2) >> 12) - offY;
    }
  
    g.setColor(color);
    // Rounds the world position to pixels relative to the camera, then rotates it about the screen
    // centre.
    int rx = ((worldX + 2048) >> 12) - camX;
    int ry = ((worldY + 2048) >> 12) - camY;
    s = Trig.sinLookup(angle);
    c = Trig.cosLookup(angle);
    int sx = ((rx * c - ry * s) >> 12) + GameScreen.clipWidth / 2;
    int sy = ((rx * s + ry * c) >> 12) + GameScreen.clipHeight / 2;
    // Ten triangles fan out from the shape centre, each spanning two adjacent arc points.
    for (int i = 0; i < 10; i++)
    {
      GameScene.drawTriangle(g, sx, sy,
        sx + screenPoints[i << 1], sy + screenPoints[(i << 1) + 1],
        sx + screenPoints[(i << 1) + 2], sy + screenPoints[(i << 1) + 3]);
    }
  }

  public final short[] getScanlineData()
  {
    return scanlineData;
  }

  // after a 5-entry header (marker and overall min x, max x, min y, max y),
  // each edge takes 9 entries: x1, y1, x2, y2, min x, max x, min y, max y, 5
  
  private void buildScanlineData()
  {
    int n = 5;
    int dx = (worldX + 2048) >> 12;
    int dy = (worldY + 2048) >> 12;
    for (int i = 0; i < localPoints.length - 3; i += 2)
    {
      int x1 = dx + localPoints[i];
      int y1 = dy + localPoints[i + 1];
      int x2 = dx + localPoints[i + 2];
      int y2 = dy + localPoints[i + 3];

      // Index 0 holds -1 while the edges are being written and becomes 5 only once the header is
      // complete.
      scanlineData[0] = -1;
      scanlineData[n] = (short) x1;
      scanlineData[n + 1] = (short) y1;
      scanlineData[n + 2] = (short) x2;
      scanlineData[n + 3] = (short) y2;
      scanlineData[n + 8] = (short) 5;

      int minX, maxX, minY, maxY;
      // Per-edge bounds are written only when this angle is positive; otherwise the edge gets an
      // empty box, which no rider overlaps and the header scan below leaves out.
      int i0Deg = Trig.atan2(y2 - y1, -(x2 - x1));
      if (i0Deg > 0)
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

        scanlineData[n + 4] = (short) minX;
        scanlineData[n + 5] = (short) maxX;
        scanlineData[n + 6] = (short) minY;
        scanlineData[n + 7] = (short) maxY;
      }
      else
      {
        scanlineData[n + 4] = scanlineData[n + 6] = Short.MAX_VALUE;
        scanlineData[n + 5] = scanlineData[n + 7] = Short.MIN_VALUE;
      }

      n += 9; // update index
    }

    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    int minMaxY = Integer.MIN_VALUE;
    int j = 5;
    // Only the 10 edges written above count; the last of the (104 - 5) / 9 = 11 slots stays zero.
    int k = (n - 5) / 9;
    for (; k-- > 0; j += 9)
    {
      // retrieve min. & max.
      minX = Math.min(minX, scanlineData[j + 4]);
      maxX = Math.max(maxX, scanlineData[j + 5]);
      minY = Math.min(minY, scanlineData[j + 6]);
      minMaxY = Math.max(minMaxY, scanlineData[j + 7]);
    }

    scanlineData[1] = (short) minX;
    scanlineData[2] = (short) maxX;
    scanlineData[3] = (short) minY;
    scanlineData[4] = (short) minMaxY;
    scanlineData[0] = (short) 5;
  }
}
