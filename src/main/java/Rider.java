import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A rider: a round body in 20.12 fixed point. (Skeleton; its behaviour comes with the level.)
 */
public final class Rider
{
    public static final int KIND_MAIN = 0;
    public static final int KIND_LOOSE = 1;
    private static Vector riders;
    private static int viewAngle;

    public int x, y, radius, velX, velY, swing, drift, count = 1, kind, edge, age, anchorX, anchorY, voiceTimer;
    public boolean grounded, touching, resting, bouncing, scattered, solo, controllable = true, landed, seated,
        detached, released;
    public Layers carrier;
    private int state;
    private int liftRelation;
    private int liftX;
    private int liftId;
    private int cameraX;
    private int cameraY;

    public Rider(int x, int y, int radius, GameScene scene)
    {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public Rider(int x, int y, int radius, int kind, int[] members, int cols, int rows, GameScene scene)
    {
        this(x, y, radius, scene);
        this.kind = kind;
    }

    public static void init(Vector list)
    {
        riders = list;
    }

    public static void setAngle(int angle)
    {
        viewAngle = angle;
    }

    public final int state()
    {
        return state;
    }

    public final void setState(int state)
    {
        this.state = state;
    }

    public final void setState(int relation, int liftX)
    {
        this.liftRelation = relation;
        this.liftX = liftX;
    }

    public final int getStatus()
    {
        return state;
    }

    public final int getKind()
    {
        return liftRelation;
    }

    public final int getPhase()
    {
        return liftId;
    }

    public final void update(int liftId)
    {
        this.liftId = liftId;
    }

    public final void update(int gravityX, int gravityY, int dt)
    {
    }

    public final void move(int angle)
    {
    }

    public final boolean isCarried()
    {
        return carrier != null;
    }

    public final void stickToCarrier()
    {
    }

    public final void jump(int charge)
    {
    }

    public final int[] members()
    {
        return new int[0];
    }

    public final void absorb(int[] members)
    {
    }

    public final void grow(int count)
    {
        this.count += count;
    }

    public final void detach()
    {
    }

    public final void bind(Layers layers)
    {
        carrier = layers;
    }

    public final void moveTo(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void setCameraOffset(int x, int y)
    {
        cameraX = x;
        cameraY = y;
    }

    public final void draw(Graphics g)
    {
    }
}
