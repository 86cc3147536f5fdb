import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A rider: a round body in 20.12 fixed point (radius 40960 is 10 px) that gravity pulls, that
 * rolls and bounces on the level's edges, grows when it absorbs other riders and splits into
 * riders of one member each. Velocities are 20.12 px per millisecond. States: 0 free, 2 singing
 * before it splits, 3 splitting at once, 6 seated on the lift, 8 parked off screen, 9 frozen.
 */
public final class Rider
{
    public static final int KIND_MAIN = 0;
    public static final int KIND_LOOSE = 1;
    private static final int COLOUR = 0xF0C020;
    private static final int MAX_SPEED = 8192;
    private static Vector riders;
    private static int viewAngle;

    public int x, y, radius, velX, velY, swing, drift, count, kind, edge, age, anchorX, anchorY, voiceTimer;
    public boolean grounded, touching, resting, bouncing, scattered, solo, controllable = true, landed, seated,
        detached, released;
    public Layers carrier;
    private final GameScene scene;
    private int[] members;
    private int state;
    private int singTime;
    private int liftRelation;
    private int lastRelation;
    private int liftId;
    private int prevX;
    private int prevY;
    private int dt;

    public Rider(int x, int y, int radius, GameScene scene)
    {
        this(x, y, radius, KIND_MAIN, new int[] {COLOUR}, 0, 0, scene);
    }

    /** members holds the colour of each member; the count follows its length. */
    public Rider(int x, int y, int radius, int kind, int[] members, int velX, int velY, GameScene scene)
    {
        this.x = prevX = x;
        this.y = prevY = y;
        this.radius = radius;
        this.kind = kind;
        this.members = members;
        this.count = members.length;
        this.velX = velX;
        this.velY = velY;
        this.scene = scene;
    }

    /**
     * This must be set before any rider splits, since split() adds the new riders to this list.
     */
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
        singTime = 0;
    }

    /** Where the rider is against a lift: 0 above its deck, 1 seated, 2 below it nearby, 3 away. */
    public final void setLiftRelation(int relation, int liftX)
    {
        lastRelation = liftRelation;
        liftRelation = relation;
    }

    /** The relation before the latest, so a lift tells a rider that came down through its deck. */
    public final int getLastRelation()
    {
        return lastRelation;
    }

    public final int getLiftRelation()
    {
        return liftRelation;
    }

    public final int getLiftId()
    {
        return liftId;
    }

    public final void setLiftId(int liftId)
    {
        this.liftId = liftId;
    }

    /** Gravity and ground drag for this frame; states 8 (parked) and 9 (frozen) stay still. */
    public final void update(int gravityX, int gravityY, int dt)
    {
        this.dt = dt;
        age += dt;
        voiceTimer += dt;
        controllable = true;
        if (state == 8 || state == 9)
            return;
        // State 3 splits at once; state 2 sings first.
        if (state == 3 || state == 2 && (singTime += dt) > 900)
            split();
        // A gravityY of 4096 over a 32 ms frame adds 1024 to velY.
        velX += gravityX * dt >> 7;
        velY += gravityY * dt >> 7;
        if (grounded)
        {
            // Each grounded frame loses dt/256 of the speed, which is an eighth at 32 ms.
            velX -= velX * dt >> 8;
            velY -= velY * dt >> 8;
        }
        velX = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, velX));
        velY = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, velY));
        if (state == 6)
            velX = 0;
    }

    public final void move(int angle)
    {
        // prevX and prevY are taken before the parked check, so collide sees no movement for a
        // rider that stays still.
        prevX = x;
        prevY = y;
        if (state == 8 || state == 9)
            return;
        // Speed in 20.12 px per ms times ms gives 20.12 px, so MAX_SPEED over 20 ms moves 40 px.
        x += velX * dt;
        y += velY * dt;
        // The body turns by the distance rolled over its radius, 41 angle units to the radian.
        swing = (byte) (swing + drift * dt * 41 / (radius + 1));
    }

    public final boolean isCarried()
    {
        return carrier != null;
    }

    public final void stickToCarrier()
    {
        x = carrier.x;
        y = carrier.y;
        velX = velY = 0;
    }

    public final void jump(int charge)
    {
        if (!controllable)
            return;
        if (state == 6)
        {
            setState(0);
            seated = false;
        }
        // Straight up on the screen, against the turned gravity.
        int speed = 2000 + charge / 3;
        velX -= speed * Trig.sin(viewAngle) >> 12;
        velY -= speed * Trig.cos(viewAngle) >> 12;
        grounded = touching = false;
    }

    public final int[] members()
    {
        return members;
    }

    /**
     * Only members grows here; count and radius change through grow().
     */
    public final void absorb(int[] more)
    {
        int[] all = new int[members.length + more.length];
        System.arraycopy(members, 0, all, 0, members.length);
        System.arraycopy(more, 0, all, members.length, more.length);
        members = all;
    }

    public final void grow(int count)
    {
        this.count += count;
        // Radius follows the square root of count, so the area grows with the member count: 4
        // members give 81920, which is 20 px. Math.sqrt of a negative count is NaN, which casts to
        // 0.
        radius = (int) (Math.sqrt(this.count) * 40960);
    }

    /** An enemy takes one member away. */
    public final void detach()
    {
        // The last colour is dropped. With no members left the array stays empty, yet count and
        // radius still fall.
        int[] rest = new int[Math.max(members.length - 1, 0)];
        System.arraycopy(members, 0, rest, 0, rest.length);
        members = rest;
        detached = true;
        grow(-1);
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
        anchorX = x;
        anchorY = y;
    }

    /**
     * Takes the body again along the way move() took it, in steps of at most half its radius (or
     * a pixel), against each edge record and the lift's deck (null when there is none), so no
     * step passes through a thin edge or between two.
     */
    final void collide(Vector records, short[] deck)
    {
        int dx = x - prevX;
        int dy = y - prevY;
        // A step is at most half the radius plus one pixel. A 20 px move (81920) at radius 40960
        // gives 81920 / 24576 = 3, plus 1, so 4 steps of 5 px.
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / ((radius >> 1) + 4096) + 1;
        x = prevX;
        y = prevY;
        for (int i = 1; i <= steps; i++)
        {
            // Each step's own start becomes prevX and prevY, so the edge tests below see only this
            // step's path.
            prevX = x;
            prevY = y;
            // Each step is the difference of two rounded fractions, so the steps add up to exactly
            // dx and dy and nothing is lost to rounding.
            x += dx * i / steps - dx * (i - 1) / steps;
            y += dy * i / steps - dy * (i - 1) / steps;
            for (int k = 0; k < records.size(); k++)
                collide((short[]) records.elementAt(k), true);
            if (deck != null)
                collide(deck, false);
        }
    }

    /**
     * One edge record: a 5-entry header (marker, min x, max x, min y, max y) then 9 entries per
     * edge (x1, y1, x2, y2, min x, max x, min y, max y, flag), whole pixels, solid on the right of
     * the edge's direction. Only a centre that was on the open side is pushed back. terrain marks
     * ground contact for the lift (landed).
     */
    private void collide(short[] e, boolean terrain)
    {
        int left = Math.min(x, prevX) - radius >> 12;
        int right = Math.max(x, prevX) + radius >> 12;
        int top = Math.min(y, prevY) - radius >> 12;
        int bottom = Math.max(y, prevY) + radius >> 12;
        if (right < e[1] || left > e[2] || bottom < e[3] || top > e[4])
            return;
        for (int i = 5; i + 8 < e.length; i += 9)
        {
            if (right < e[i + 4] || left > e[i + 5] || bottom < e[i + 6] || top > e[i + 7])
                continue;
            int ax = e[i] << 12;
            int ay = e[i + 1] << 12;
            int ex = e[i + 2] - e[i];
            int ey = e[i + 3] - e[i + 1];
            int length = Trig.distance(ex, ey);
            if (length == 0)
                continue;
            // signed distances of the old and new centre from the edge line, and the new centre's
            // place along it, all 20.12
            int before = (int) (((long) (prevX - ax) * ey - (long) (prevY - ay) * ex) / length);
            int after = (int) (((long) (x - ax) * ey - (long) (y - ay) * ex) / length);
            // A centre that started on the solid side is left alone, and so is one that ends a
            // radius or more away.
            if (before < 0 || after >= radius)
                continue;
            int along = (int) (((long) (x - ax) * ex + (long) (y - ay) * ey) / length);
            if (along >= 0 && along <= length << 12)
            {
                // The normal is (ey, -ex) over the length, with 4096 = 1. An edge from (0,0) to
                // (10,0) gives (0, -4096), which pushes the body toward smaller y, the side the
                // before test treats as open.
                touch(ey * 4096 / length, -ex * 4096 / length, radius - after, terrain);
            }
            else
            {
                // past an end: round off the corner
                int cx = x - (along < 0 ? ax : e[i + 2] << 12);
                int cy = y - (along < 0 ? ay : e[i + 3] << 12);
                int distance = Trig.distance(cx, cy);
                if (distance > 0 && distance < radius)
                    touch((int) ((long) cx * 4096 / distance), (int) ((long) cy * 4096 / distance),
                        radius - distance, terrain);
            }
        }
    }

    /** Pushes the body out along the unit normal (4096 = 1) and takes the speed into it away. */
    private void touch(int nx, int ny, int depth, boolean terrain)
    {
        x += (int) ((long) depth * nx >> 12);
        y += (int) ((long) depth * ny >> 12);
        int into = velX * nx + velY * ny >> 12;
        if (into < 0)
        {
            // hard hits bounce back a third
            bouncing = into < -2048;
            // -into removes the speed into the surface, and a hard hit also takes off into / 3.
            // With into -3000 the push is 4000, which leaves 1000 moving outward.
            int push = bouncing ? -into - into / 3 : -into;
            velX += push * nx >> 12;
            velY += push * ny >> 12;
        }
        touching = true;
        // landed is only set, never cleared, in this class.
        landed |= terrain;
        // ground is a surface that faces against gravity
        if ((nx * Trig.sin(viewAngle) + ny * Trig.cos(viewAngle) >> 12) < -2048)
        {
            grounded = true;
            scattered = false;
            // drift is the speed along the surface, and move() turns it into swing.
            drift = velY * nx - velX * ny >> 12;
        }
    }

    /** Parts into riders of one member each, spread over the body and moving outward. */
    private void split()
    {
        // New riders sit on a circle whose radius is this radius minus one member's. spread >> 12
        // is whole pixels, and multiplying by the 4096-based cos gives a 20.12 offset.
        int spread = radius - 40960;
        // Member 0 stays with this rider. members must hold at least count colours.
        for (int i = 1; i < count; i++)
        {
            // The 256-unit turn is shared out by count; with 4, the new riders take angles 64, 128
            // and 192.
            int angle = i * 256 / count;
            int sin = Trig.sin(angle);
            int cos = Trig.cos(angle);
            riders.addElement(new Rider(x + (spread >> 12) * cos, y + (spread >> 12) * sin, 40960, KIND_MAIN,
                new int[] {members[i]}, velX + (cos * 600 >> 12), velY + (sin * 600 >> 12) - 1000, scene));
        }
        members = new int[] {members[0]};
        count = 1;
        radius = 40960;
        // state is set directly, so singTime keeps its value until the next setState.
        state = 0;
    }

    public final void draw(Graphics g)
    {
        int sin = Trig.sin(viewAngle);
        int cos = Trig.cos(viewAngle);
        int px = x - anchorX >> 12;
        int py = y - anchorY >> 12;
        // The offset from the camera anchor is turned by the view angle; adding 2048 before the
        // shift rounds to the nearest pixel.
        int sx = (px * cos - py * sin + 2048 >> 12) + GameScreen.clipWidth / 2;
        int sy = (px * sin + py * cos + 2048 >> 12) + GameScreen.clipHeight / 2;
        int r = radius >> 12;
        // A rider with no members left is drawn in the default colour.
        g.setColor(members.length > 0 ? members[0] : COLOUR);
        g.fillArc(sx - r, sy - r, r << 1, r << 1, 0, 360);
        // the face (animation slot 7) turns as the body rolls
        scene.drawSprites(g, GameScene.riderSprites, 7, sx + (r * Trig.sin(swing) >> 13),
            sy - (r * Trig.cos(swing) >> 13), 0);
    }
}
