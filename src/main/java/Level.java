import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world of one level, built from its resource. (Skeleton; its behaviour comes with the
 * level.)
 */
public final class Level
{
    private final GameScene scene;
    private final int levelId;
    private final Vector riders;
    public int startX, startY, firstCol, lastCol, firstRow, lastRow, originX, originY, rows = 1, hitPoints;

    public Level(GameScene scene, int levelId, Vector riders, int worldIndex)
    {
        this.scene = scene;
        this.levelId = levelId;
        this.riders = riders;
    }

    public final void loadNext()
    {
    }

    public final int levelId()
    {
        return levelId;
    }

    public final void setCamera(int x, int y)
    {
    }

    public final void animate(int frame)
    {
    }

    public final void update(int dt)
    {
    }

    public final void collide()
    {
    }

    public final void settle()
    {
    }

    public final void release()
    {
    }

    public final boolean checkKey(int id)
    {
        return false;
    }

    public final boolean checkKey(int id, int scale)
    {
        return false;
    }

    public final void bind(Layers layers)
    {
    }

    public final int getAimX()
    {
        return 0;
    }

    public final int getAimY()
    {
        return 0;
    }

    public final void drawFloor(Graphics g, int x, int y, int angle, int frame)
    {
    }

    public final void drawScenery(Graphics g, int x, int y, int angle, int frame)
    {
    }

    public final void drawTrack(Graphics g, int x, int y, int angle, int frame)
    {
    }

    public final void drawShadows(Graphics g, int x, int y, int angle)
    {
    }

    public final void renderModels(WireframeRenderer r, int frame, int x, int y, int angle)
    {
    }

    public final void renderStatic(WireframeRenderer r, int x, int y, int angle)
    {
    }

    public final void renderObjects(WireframeRenderer r, int frame, int x, int y, int angle)
    {
    }

    public final void drawOverlay(Graphics g, int x, int y, int angle, int frame)
    {
    }

    public final void drawMarkers(Graphics g, int x, int y, int angle)
    {
    }

    public final void drawForeground(Graphics g, int x, int y, int angle)
    {
    }

    public final void drawTopLayer(Graphics g, int x, int y, int angle)
    {
    }
}
