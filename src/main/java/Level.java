import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world of one level, built from its resource (/res/levelId) in loadNext() slices: the
 * ground, hills, domes, scenery, pickups, hints, creatures and the lift, in whole pixels with y
 * down. It moves the objects, keeps the riders on the terrain and draws it all turned with the
 * view.
 *
 * The resource is big-endian: short fruit total, short start x and y, short width and height,
 * short object count, then per object a kind byte and its shorts:
 * 0 ground: point count, then x, y per point (left to right; the ground is solid below);
 * 1 hill: x, y, bump angle; 2 dome: x, y, int rgb; 3 scenery: x, y, width, height, type, int rgb;
 * 4 ring: x, y, radius, int rgb; 5 pickup: x, y, width, height, id; 6 hint: x, y, width, height,
 * type; 7 creature: x, y; 8 figure: x, y; 9 lift: x, ground y.
 * A missing resource loads as an empty world, so the riders fall out of it.
 */
public final class Level
{
    private static final int FRUIT = 0;
    private static final int HINT = 1;
    private static final int MEDAL = 2;
    private static final int BONUS = 3;
    private static final int FRIEND = 4;
    private static final int GOAL = 5;
    private static final int[] GROUND_COLOURS = {0x5A8A3A, 0x8A6A40, 0x4A7A9A, 0x6A5A8A, 0x9A7A3A};
    private static final int FRUIT_COLOUR = 0xF06080;
    private final GameScene scene;
    private final int levelId;
    private final Vector riders;
    private final int groundColour;
    public int startX, startY, firstCol, lastCol, firstRow, lastRow, originX, originY, rows = 1, cols = 1, hitPoints;
    private int worldHeight;
    private int objectsLeft = -1;
    private DataInputStream in;
    /** Every object with its world box {left, top, right, bottom} (null where it culls itself). */
    private final Vector things = new Vector();
    private final Vector boxes = new Vector();
    /** Edge records the riders collide with: the ground's, the hills' and the domes'. */
    private final Vector edges = new Vector();
    /** Per ground line a triangle strip: x, y on the line, then x and the fill bottom, per point. */
    private final Vector strips = new Vector();
    private final short[] deck = {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private Car car;
    private int aimX;
    private int aimY;
    private int screenX;
    private int screenY;

    public Level(GameScene scene, int levelId, Vector riders, int worldIndex)
    {
        this.scene = scene;
        this.levelId = levelId;
        this.riders = riders;
        // worldIndex picks the ground colour and must be 0 to 4.
        groundColour = GROUND_COLOURS[worldIndex];
        in = SpriteLoader.openRecord(levelId);
    }

    /** The header on the first call, then up to eight objects per call. */
    public final void loadNext()
    {
        if (in == null)
            return;
        try
        {
            // The header call reads no objects, so N objects take one call plus N / 8 rounded up;
            // 20 objects take four calls.
            if (objectsLeft < 0)
            {
                hitPoints = in.readShort();
                // Start point into 20.12 fixed point, the format of the riders' positions.
                startX = in.readShort() << 12;
                startY = in.readShort() << 12;
                // width / 240 + 1 columns: a width of 480 gives 3, a width of 479 gives 2.
                cols = in.readShort() / 240 + 1;
                worldHeight = in.readShort();
                rows = worldHeight / 240 + 1;
                objectsLeft = in.readShort();
                return;
            }
            for (int n = 0; n < 8 && objectsLeft > 0; n++, objectsLeft--)
                readObject();
        }
        catch (IOException e)
        {
            // A short or broken resource ends loading with whatever was read so far.
            objectsLeft = 0;
        }
        // From here on loadNext returns at once.
        if (objectsLeft == 0)
            in = null;
    }

    private void readObject() throws IOException
    {
        int kind = in.readByte();
        if (kind == 0)
        {
            // The count is of points, and each point is two shorts.
            short[] line = new short[in.readShort() * 2];
            for (int i = 0; i < line.length; i++)
                line[i] = in.readShort();
            addGround(line);
            return;
        }
        int x = in.readShort();
        int y = in.readShort();
        switch (kind)
        {
            case 1:
                Hill hill = new Hill(x, y, in.readShort());
                hill.build();
                edges.addElement(hill.getBounds());
                add(hill, new int[] {x - 90, y - 90, x + 90, y + 90});
                break;
            case 2:
                RotatingShape dome = new RotatingShape(x, y, in.readInt());
                edges.addElement(dome.getEdges());
                add(dome, new int[] {x - 60, y - 16, x + 60, y + 2});
                break;
            case 3:
            {
                int width = in.readShort();
                int height = in.readShort();
                int type = in.readShort();
                Scenery scenery = new Scenery(scene, x, y, width, height, in.readInt(), type);
                scenery.computeBounds();
                add(scenery, null);
                break;
            }
            case 4:
            {
                int radius = in.readShort();
                add(new FadingRing(x, y, radius, in.readInt(), false),
                    new int[] {x - radius, y - radius, x + radius, y + radius});
                break;
            }
            case 5:
            case 6:
            {
                int width = in.readShort();
                int height = in.readShort();
                int id = in.readShort();
                add(kind == 5 ? new Hotspot(x, y, width, height, id) : new NamedHotspot(x, y, width, height, id),
                    new int[] {x, y, x + width, y + height});
                // The goal's foot is the middle of its bottom edge: x 100, y 200, width 40 and
                // height 60 give (120, 260).
                if (kind == 5 && id == GOAL)
                {
                    aimX = x + width / 2;
                    aimY = y + height;
                }
                break;
            }
            case 7:
                // the creature's animations: patrol, chase (two), hold, unused, fall
                for (int i = 0; i < 6; i++)
                    scene.startAnim(i, 2048, i + 2);
                add(new Enemy(x, y, GameScene.creatureSprites), null);
                break;
            case 8:
                add(new Swinger(x, y), null);
                break;
            case 9:
                car = new Car(x, y);
                add(car, new int[] {x - 60, y - 330, x + 60, y + 130});
                break;
            default:
                break;
        }
    }

    /**
     * things and boxes stay index-parallel: inView and project read box k for thing k, so both
     * must grow together.
     */
    private void add(Object thing, int[] box)
    {
        things.addElement(thing);
        boxes.addElement(box);
    }

    /** The line's edge record for collisions and its strip, filled down to a screen below the world. */
    private void addGround(short[] line)
    {
        // A line needs at least one point. With none, the record size is negative and the
        // allocation throws, which is outside the IOException handler in loadNext.
        int n = line.length / 2;
        // Record: [0] 5, then [1..4] the line's min x, max x, min y and max y, then nine shorts
        // per segment: x0, y0, x1, y1, min x, max x, min y, max y and one left at 0. Three points
        // give 5 + 18 = 23 shorts.
        short[] record = new short[5 + 9 * (n - 1)];
        short[] strip = new short[4 * n];
        record[0] = 5;
        // The bounds start inverted so the first segment sets them; a one-point line keeps them
        // inverted.
        record[1] = record[3] = Short.MAX_VALUE;
        record[2] = record[4] = Short.MIN_VALUE;
        for (int i = 0; i < n; i++)
        {
            strip[4 * i] = strip[4 * i + 2] = line[2 * i];
            strip[4 * i + 1] = line[2 * i + 1];
            // Fills down to the same depth below which collide drops riders.
            strip[4 * i + 3] = (short) (worldHeight + 480);
            // The last point has no segment of its own.
            if (i == n - 1)
                break;
            int e = 5 + 9 * i;
            System.arraycopy(line, 2 * i, record, e, 4);
            record[e + 4] = (short) Math.min(line[2 * i], line[2 * i + 2]);
            record[e + 5] = (short) Math.max(line[2 * i], line[2 * i + 2]);
            record[e + 6] = (short) Math.min(line[2 * i + 1], line[2 * i + 3]);
            record[e + 7] = (short) Math.max(line[2 * i + 1], line[2 * i + 3]);
            record[1] = (short) Math.min(record[1], record[e + 4]);
            record[2] = (short) Math.max(record[2], record[e + 5]);
            record[3] = (short) Math.min(record[3], record[e + 6]);
            record[4] = (short) Math.max(record[4], record[e + 7]);
        }
        edges.addElement(record);
        strips.addElement(strip);
    }

    public final int levelId()
    {
        return levelId;
    }

    /** The tile window: two tiles of 240 around the camera each way, within the world. */
    public final void setCamera(int x, int y)
    {
        // Camera x 1000 with origin 0 is column 4, so the window is columns 2 to 6, cut to the
        // world's columns.
        firstCol = Math.max(0, (x - originX) / 240 - 2);
        lastCol = Math.min(cols - 1, (x - originX) / 240 + 2);
        firstRow = Math.max(0, (y - originY) / 240 - 2);
        lastRow = Math.min(rows - 1, (y - originY) / 240 + 2);
    }

    /** Things move by time in update; nothing here runs by frame count. */
    public final void animate(int frame)
    {
    }

    /**
     * Moves the lift and the creatures, wakes a creature (chase, state 2) or a figure (jump, state
     * 1) when a rider comes within its reach, and hands out what the riders touch.
     */
    public final void update(int dt)
    {
        scene.updateAnim(7, dt);
        if (car != null)
            car.update(dt, 0);
        for (int k = 0; k < things.size(); k++)
        {
            Object thing = things.elementAt(k);
            if (thing instanceof Actor)
            {
                Actor actor = (Actor) thing;
                actor.update(dt);
                // A creature wakes to state 2 and anything else to 1; an actor already at that
                // state is not checked again.
                int wake = thing instanceof Enemy ? 2 : 1;
                int[] reach = actor.getBounds();
                for (int i = 0; i < riders.size() && actor.getState() < wake; i++)
                {
                    Rider rider = (Rider) riders.elementAt(i);
                    // Rider positions are 20.12 while reach is in whole pixels, so the rider's
                    // values are shifted down first.
                    int distance = Trig.distance((rider.x >> 12) - reach[0], (rider.y >> 12) - reach[1]);
                    if (distance < reach[2] + (rider.radius >> 12))
                        actor.setState(wake);
                }
            }
            else if (thing instanceof Hotspot && !((Hotspot) thing).isVisited())
            {
                pick((Hotspot) thing);
            }
        }
    }

    private void pick(Hotspot spot)
    {
        int id = spot.getId();
        for (int i = 0; i < riders.size(); i++)
        {
            Rider rider = (Rider) riders.elementAt(i);
            // pickups are touched, the goal and the hints are entered
            if (rider.kind == Rider.KIND_LOOSE || rider.state() >= 8
                || !spot.hitTest(rider, id == HINT || id == GOAL ? 0 : 1))
                continue;
            // a hint is marked visited once it has been read
            if (id == HINT)
            {
                scene.attachController((NamedHotspot) spot);
                return;
            }
            // Marked before the reward, so update skips it from now on and the reward is not
            // handed out twice.
            spot.markVisited();
            // Ids 0 to 4 have their own handling; any other id, the goal included, finishes the
            // level.
            if (id == FRUIT)
            {
                // the fruit becomes a loose rider that the one who took it soon takes in
                scene.addFruit();
                // A radius of 40960 is 10 px in 20.12; the loose rider starts with the taker's
                // position and speed.
                scene.addRider(rider.x, rider.y, 40960, Rider.KIND_LOOSE, new int[] {FRUIT_COLOUR}, rider.velX,
                    rider.velY);
            }
            else if (id == MEDAL)
                GameScene.addMedal();
            else if (id == BONUS)
                scene.addBonus();
            else if (id == FRIEND)
                scene.addFriend();
            else
                scene.finishLevel(true);
            // Only the first rider that qualifies takes the spot.
            return;
        }
    }

    /** Riders against the terrain and the lift's deck; riders below the world are lost. */
    public final void collide()
    {
        // The deck is a one-segment edge record in addGround's layout, 100 px wide: [1], [5] and
        // [9] hold the left end, [2], [7] and [10] the right end, and the rest hold the height.
        if (car != null)
        {
            // the deck lies 2 px under the lift's top, so a rider landing on it crosses the top
            deck[1] = deck[5] = deck[9] = (short) ((car.x >> 12) - 50);
            deck[2] = deck[7] = deck[10] = (short) ((car.x >> 12) + 50);
            deck[3] = deck[4] = deck[6] = deck[8] = deck[11] = deck[12] = (short) ((car.y >> 12) + 2);
        }
        // Backwards, so that removing a rider does not skip the next one.
        for (int i = riders.size() - 1; i >= 0; i--)
        {
            Rider rider = (Rider) riders.elementAt(i);
            if (rider.y >> 12 > worldHeight + 480)
            {
                riders.removeElementAt(i);
                continue;
            }
            // Riders in state 8 or 9 and carried riders keep their contact flags from before.
            if (rider.state() == 8 || rider.state() == 9 || rider.isCarried())
                continue;
            // Cleared every frame so that collide sets them for this frame only.
            rider.touching = rider.grounded = rider.landed = false;
            rider.collide(edges, car != null ? deck : null);
        }
    }

    /**
     * Main riders push each other apart by half their overlap a frame, so they stack and roll
     * together but can still meet to merge; loose riders pass through until they are taken in.
     */
    public final void settle()
    {
        for (int i = 0; i < riders.size(); i++)
        {
            Rider a = (Rider) riders.elementAt(i);
            for (int j = i + 1; j < riders.size() && free(a); j++)
            {
                Rider b = (Rider) riders.elementAt(j);
                int dx = b.x - a.x;
                int dy = b.y - a.y;
                int distance = Trig.distance(dx, dy);
                // The shift binds after the subtraction, so each rider moves a quarter of the
                // overlap and both together move half. Radii of 10 px at a distance of 16 px
                // overlap by 4 px, which moves each rider 1 px.
                int push = a.radius + b.radius - distance >> 2;
                if (!free(b) || push <= 0 || distance == 0)
                    continue;
                // Unit normal from a to b with a 12-bit fraction; the distance == 0 check above
                // keeps this from dividing by zero.
                int nx = (int) ((long) dx * 4096 / distance);
                int ny = (int) ((long) dy * 4096 / distance);
                a.x -= push * nx >> 12;
                a.y -= push * ny >> 12;
                b.x += push * nx >> 12;
                b.y += push * ny >> 12;
                // closing speeds are shared
                int closing = (b.velX - a.velX) * nx + (b.velY - a.velY) * ny >> 12;
                // Only when they approach: each takes half the closing speed along the normal (the
                // >> 13), so afterwards their speeds along it match.
                if (closing < 0)
                {
                    a.velX += closing * nx >> 13;
                    a.velY += closing * ny >> 13;
                    b.velX -= closing * nx >> 13;
                    b.velY -= closing * ny >> 13;
                }
                a.touching = b.touching = true;
            }
            // Set for every rider, free or not, once its pairs are done.
            a.resting = a.grounded && Trig.distance(a.velX, a.velY) < 150;
        }
    }

    private static boolean free(Rider rider)
    {
        return rider.kind == Rider.KIND_MAIN && rider.state() < 6 && rider.carrier == null;
    }

    public final void release()
    {
        for (int k = 0; k < things.size(); k++)
        {
            Object thing = things.elementAt(k);
            if (thing instanceof Hill)
                ((Hill) thing).clear();
            else if (thing instanceof RotatingShape)
                ((RotatingShape) thing).dispose();
            else if (thing instanceof Actor)
                ((Actor) thing).release();
        }
        // The lists are cleared only after each thing has let go of its own resources.
        things.removeAllElements();
        boxes.removeAllElements();
        edges.removeAllElements();
        strips.removeAllElements();
        car = null;
        in = null;
    }

    /** The level reacts to no keys of its own. */
    public final boolean checkKey(int id)
    {
        return false;
    }

    public final boolean checkKey(int id, int scale)
    {
        return false;
    }

    /** Carriers move by themselves; the level keeps none. */
    public final void bind(Layers layers)
    {
    }

    /** The foot of the goal, in world pixels. */
    public final int getAimX()
    {
        return aimX;
    }

    public final int getAimY()
    {
        return aimY;
    }

    private boolean inView(int k, int x, int y, int angle)
    {
        int[] box = (int[]) boxes.elementAt(k);
        return scene.isInView(box[0], box[1], box[2], box[3], x, y, angle);
    }

    /** The screen point of the middle of thing k's box, into screenX and screenY. */
    private void project(int k, int x, int y, int angle)
    {
        int[] box = (int[]) boxes.elementAt(k);
        int px = (box[0] + box[2]) / 2 - x;
        int py = (box[1] + box[3]) / 2 - y;
        int sin = Trig.sin(angle);
        int cos = Trig.cos(angle);
        // Turns the offset by the view angle about the screen centre; + 2048 rounds off the 12-bit
        // fraction.
        screenX = (px * cos - py * sin + 2048 >> 12) + GameScreen.clipWidth / 2;
        screenY = (px * sin + py * cos + 2048 >> 12) + GameScreen.clipHeight / 2;
    }

    /** The rings in the background. */
    public final void drawFloor(Graphics g, int x, int y, int angle, int frame)
    {
        for (int k = 0; k < things.size(); k++)
        {
            if (things.elementAt(k) instanceof FadingRing && inView(k, x, y, angle))
                ((FadingRing) things.elementAt(k)).draw(g, x, y, angle, frame, false);
        }
    }

    /** The line-art scenery, which culls itself. */
    public final void drawScenery(Graphics g, int x, int y, int angle, int frame)
    {
        for (int k = 0; k < things.size(); k++)
        {
            if (things.elementAt(k) instanceof Scenery)
                ((Scenery) things.elementAt(k)).draw(g, x, y, angle, frame);
        }
    }

    /** The hills, the domes and the lift. */
    public final void drawTrack(Graphics g, int x, int y, int angle, int frame)
    {
        for (int k = 0; k < things.size(); k++)
        {
            Object thing = things.elementAt(k);
            if (thing instanceof Hill && inView(k, x, y, angle))
                ((Hill) thing).draw(g, x, y, angle);
            else if (thing instanceof RotatingShape && inView(k, x, y, angle))
                ((RotatingShape) thing).draw(g, x, y, angle);
            else if (thing instanceof Car && inView(k, x, y, angle))
                car.draw(g, x, y);
        }
    }

    public final void drawShadows(Graphics g, int x, int y, int angle)
    {
    }

    public final void renderModels(WireframeRenderer r, int frame, int x, int y, int angle)
    {
    }

    /** The ground, one strip segment at a time. */
    public final void renderStatic(WireframeRenderer r, int x, int y, int angle)
    {
        r.setColor(groundColour);
        for (int k = 0; k < strips.size(); k++)
        {
            short[] s = (short[]) strips.elementAt(k);
            for (int i = 0; i + 4 < s.length; i += 4)
            {
                // Each pair of points is two triangles from the line down to the fill bottom. The
                // box spans from the higher of the two points down to that bottom.
                if (r.isVisible(Math.min(s[i], s[i + 4]), Math.min(s[i + 1], s[i + 5]), Math.max(s[i], s[i + 4]),
                    s[i + 3]))
                    r.drawTriangleStrip(s, i, 2);
            }
        }
    }

    /** The goal: a pole with a flag that waves. */
    public final void renderObjects(WireframeRenderer r, int frame, int x, int y, int angle)
    {
        // aimY of 0 means no goal was read, so a goal whose foot sits at y 0 is never drawn.
        if (aimY == 0 || !r.isVisible(aimX - 3, aimY - 90, aimX + 44, aimY))
            return;
        r.setColor(0x604020);
        r.drawTriangle(aimX - 2, aimY, aimX + 2, aimY, aimX + 2, aimY - 90);
        r.drawTriangle(aimX - 2, aimY, aimX - 2, aimY - 90, aimX + 2, aimY - 90);
        r.setColor(0xE02020);
        // The flag tip swings 6 px either way.
        r.drawTriangle(aimX + 2, aimY - 90, aimX + 2, aimY - 60, aimX + 36 + (Trig.sin(frame << 4) * 6 >> 12),
            aimY - 75);
    }

    /** The pickups, bobbing, and the creatures and figures. */
    public final void drawOverlay(Graphics g, int x, int y, int angle, int frame)
    {
        for (int k = 0; k < things.size(); k++)
        {
            Object thing = things.elementAt(k);
            if (thing instanceof Actor)
            {
                ((Actor) thing).draw(g, x, y, angle);
            }
            else if (thing instanceof Hotspot && !(thing instanceof NamedHotspot))
            {
                Hotspot spot = (Hotspot) thing;
                // The goal is drawn by renderObjects instead.
                if (spot.isVisited() || spot.getId() == GOAL)
                    continue;
                project(k, x, y, angle);
                // Other ids index fruitSprites, so each pickup id drawn here needs a sprite there.
                Sprite sprite = spot.getId() == FRIEND ? GameScene.creatureSprites[6]
                    : GameScene.fruitSprites[spot.getId()];
                // Bobs 3 px up and down.
                sprite.draw(g, screenX, screenY + (Trig.sin(frame << 3) * 3 >> 12), 0);
            }
        }
    }

    /** A sign at each hint not yet read. */
    public final void drawMarkers(Graphics g, int x, int y, int angle)
    {
        for (int k = 0; k < things.size(); k++)
        {
            if (things.elementAt(k) instanceof NamedHotspot && !((Hotspot) things.elementAt(k)).isVisited())
            {
                project(k, x, y, angle);
                GameScene.fruitSprites[HINT].draw(g, screenX, screenY, 0);
            }
        }
    }

    /** What the creatures and figures draw in front of the riders. */
    public final void drawForeground(Graphics g, int x, int y, int angle)
    {
        for (int k = 0; k < things.size(); k++)
        {
            if (things.elementAt(k) instanceof Actor)
                ((Actor) things.elementAt(k)).drawOverlay(g, x, y, angle);
        }
    }

    public final void drawTopLayer(Graphics g, int x, int y, int angle)
    {
    }
}
