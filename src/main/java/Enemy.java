/*
 * Drives one enemy through patrolling, chasing, riding, capturing, falling and dead states against
 * the first Rider in the static targets vector, keeping its position in fixed point with 12
 * fractional bits. The static engine and targets must be set before update or draw. update moves
 * the enemy according to its state and calls setState, which runs the entry work for a state
 * (resetting the timer, detaching the rider, clearing the trail). draw projects the position
 * through the camera offset and rotation about the clip centre; while falling it also draws the
 * trail and marks the enemy dead once it leaves the clip. getBounds reports the pixel position
 * together with waitTime.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Enemy implements Actor
{


    /**
     * World position scaled by 4096; the constructor shifts the pixel arguments left by 12.
     */
    int x;
    int y;

    /**
     * Fixed-point x drift added on every falling update, from -10 to 10 pixels.
     */
    private int jitter;
    /**
     * Count of trail points ever written; it is reduced modulo 20 only where the trail array is
     * indexed.
     */
    private int trailIndex;
    private int trailCount;
    /**
     * Spawn point in fixed point; it anchors the patrol swing and the 200-pixel chase leash.
     */
    private int startX;
    private int startY;
    static GameScene engine;

    private Sprite[] sprites;
    int state;
    /**
     * Milliseconds spent in the timed states; update clears it at its end only on the paths that
     * break out of the switch.
     */
    private int stateTime;
    private int direction = -1;
    /**
     * Set to 125 at creation and on each patrol turn and to 20 when a chase gives up; it is only
     * read by getBounds.
     */
    private int waitTime;
    /**
     * x before the latest chase step, so draw can tell which way the enemy last moved.
     */
    private int homeX;
    // ring buffer of 20 x/y pairs
    private int[] trail;
    /**
     * Reused by getBounds, so each call overwrites what the previous call returned.
     */
    private int[] positionBuffer = new int[3];

    static Vector targets;

    private static final int RIDING = 3;
    private static final int CAPTURED = 4;
    private static final int FALLING = 5;
    private static final int DEAD = 6;

    private static final int SPRITE_ENEMY = 0;
    private static final int SPRITE_FISH = 3;
    private static final int SPRITE_EYE = 4;

    // state for actor
    private static final int PATROLLING = 1;
    private static final int CHASING = 2;

    public Enemy(int x, int y, Sprite[] sprites)
    {
        this.startX = this.x = x << 12;
        this.startY = this.y = y << 12;
        this.state = PATROLLING;
        this.waitTime = 125;
        this.sprites = sprites;
    }

    public final void release()
    {
    }

    public final int[] getBounds()
    {
        // Position is returned in whole pixels, dropping the 12 fractional bits.
        positionBuffer[0] = x >> 12;
        positionBuffer[1] = y >> 12;
        positionBuffer[2] = waitTime;
        return positionBuffer;
    }

    public final void draw(Graphics g, int cameraX, int cameraY, int angle)
    {
        if (state == DEAD)
        {
            return;
        }

        final int rx = (x >> 12);
        final int ry = (y >> 12);
        final int px = rx - cameraX;
        final int py = ry - cameraY;
        final int sin = Trig.sin(angle);
        final int cos = Trig.cos(angle);

        // The sin and cos products are shifted right by 12, so the code treats both as values
        // scaled by 4096.
        final int rotX = ((px * cos) - (py * sin)) >> 12;
        final int rotY = ((px * sin) + (py * cos)) >> 12;

        final int dx = rotX + (GameScreen.clipWidth >> 1);
        final int dy = rotY + (GameScreen.clipHeight >> 1);

        if (state == FALLING)
        {
            // The test uses the rotated screen position, and a point lying exactly on a clip edge
            // already counts as outside.
            if (dx <= 0 || dx >= GameScreen.clipWidth || dy <= 0 || dy >= GameScreen.clipHeight)
            {
                state = DEAD;
            }
        }

        int spriteFrame = SPRITE_ENEMY;

        switch (state)
        {
            case PATROLLING:
                spriteFrame = SPRITE_ENEMY;
                break;
            case CHASING:
                // face the direction of movement
                if (homeX - x > 0)
                {
                    spriteFrame = SPRITE_ENEMY + 1;
                }
                else
                {
                    spriteFrame = SPRITE_ENEMY + 2;
                }
                break;
            case RIDING:
                spriteFrame = SPRITE_FISH;
                break;
            case CAPTURED:
                spriteFrame = SPRITE_FISH;
                break;
            case FALLING:
                spriteFrame = SPRITE_EYE + 1;

                // draw trail
                for (int i = 0; i < trailCount; i++)
                {
                    int tx, ty;
                    // Walks the ring from the oldest of the trailCount recorded slots to the
                    // newest.
                    final int index = (trailIndex - trailCount + i + 20) % 20;
                    tx = trail[index << 1] - cameraX;
                    ty = trail[(index << 1) + 1] - cameraY;
                    // Puts the 20 possible trail points into three size steps: i from 0 to 6 gives
                    // 0, 7 to 13 gives 1 and 14 to 19 gives 2, picking Burst sprite 4, 9 or 14;
                    // for example i = 10 gives 30 / 20 = 1 and sprite 9.
                    final int sizeStep = (i * 3) / 20;
                    Burst.sprites[4 + (sizeStep * 5)].draw(g, ((tx * cos) - (ty * sin) >> 12)
                        + (GameScreen.clipWidth >> 1), (((tx * sin) + (ty * cos)) >> 12)
                        + (GameScreen.clipHeight >> 1), 0);
                }

                break;
        }

        engine.drawSprites(g, sprites, spriteFrame, dx, dy, 0);
    }

    public final void drawOverlay(Graphics g, int x, int y, int angle)
    {
    }

    public final void update(int dt)
    {
        // Only the first element of targets is read, as a Rider.
        if (targets.size() == 0 || state == DEAD)
        {
            return;
        }

        final Rider target = (Rider) targets.elementAt(0);

        int dx = 0, dy = 0;
        switch (state)
        {
            case PATROLLING://patrolling
            {
                engine.updateAnim(0, dt);

                // 307200 is 75 << 12, so the enemy patrols at 75 pixels per 1000 dt; a dt of 40
                // moves it 12288, exactly 3 pixels.
                x += direction * dt * 307200 / 1000;

                // y is pulled back toward startY by a step proportional to the pixel gap: 50
                // pixels off with dt 40 gives (50 * 40 << 12) / 1000 = 8192, which is 2 pixels.
                y += (((startY - y) >> 12) * dt << 12) / 1000;

                // The patrol swings up to 200 pixels either side of startX before turning.
                if (direction == -1 && ((startX - x) >> 12) > 200)
                {
                    direction = 1;
                    waitTime = 125;
                }
                if (direction == 1 && (((x - startX) >> 12) > 200))
                {
                    direction = -1;
                    waitTime = 125;
                    return;
                }
                return;
            }
            case CHASING://chasing
            {
                engine.updateAnim(1, dt);
                engine.updateAnim(2, dt);

                dx = ((target.x - x) >> 12);
                dy = ((target.y - y) >> 12);

                // A zero gap is bumped to 1 pixel so each update still moves the enemy and the
                // distance check never sees zero on that axis.
                if (dx == 0)
                {
                    dx = 1;
                }
                if (dy == 0)
                {
                    dy = 1;
                }

                homeX = x;
                // Each update covers the fraction dt / 1000 of the remaining gap, so the enemy
                // closes on the target quickly when far and slowly when near.
                x += (dx * dt << 12) / 1000;
                y += (dy * dt << 12) / 1000;

                // Contact is anything within 10 pixels plus the target's radius. A fast target
                // (speed above 1024) knocks the enemy down, but only while it is the sole target;
                // a slow one is grabbed instead.
                if (Trig.distance(dx, dy) < 10 + (target.radius >> 12))
                {
                    if (Trig.distance(target.velX, target.velY) > 1024)
                    {
                        if (targets.size() == 1)
                        {
                            setState(FALLING);//fall
                            // The time modulo 21, minus 10, gives a drift of -10 to 10 pixels per
                            // update.
                            jitter = (int) (((System.currentTimeMillis() % 21) - 10) << 12);
                            GameScene.addMedal();

                            target.velX = 0;
                            target.velY = 0;
                        }
                    }
                    else
                    {
                        setState(RIDING);//ride
                        target.setState(9);
                    }
                }

                // Gives up a chase still on beyond 200 pixels from the start point, and waitTime
                // drops to 20 instead of 125.
                if (state == CHASING && Trig.distance((x - startX) >> 12,
                    (y - startY) >> 12) > 200)
                {
                    setState(PATROLLING);
                    waitTime = 20;
                    return;
                }
                return;
            }
            case RIDING://riding
            {
                engine.updateAnim(3, dt);

                stateTime += dt;

                // Each update pulls the rider's x halfway toward the enemy's.
                target.x += (x - target.x) / 2;

                // After 3000 of carrying, the rider is released to state 0 and the enemy enters
                // CAPTURED, where setState detaches the rider and restarts the timer.
                if (stateTime > 3000)
                {
                    setState(CAPTURED);
                    target.setState(0);
                }
                return;
            }
            case CAPTURED://captured
            {
                engine.updateAnim(3, dt);

                stateTime += dt;

                // After 5000 the enemy returns to patrolling but still finishes this update's
                // checks below.
                if (stateTime > 5000)
                {
                    setState(PATROLLING);
                }

                dx = ((target.x - x) >> 12);
                dy = ((target.y - y) >> 12);

                if (dx == 0)
                {
                    dx = 1;
                }

                if (dy == 0)
                {
                    dy = 1;
                }

                target.controllable = false;

                // kill person
                if (targets.size() == 1 && Trig.distance(dx, dy) < 10 + (target.radius >> 12)
                    && Trig.distance(target.velX, target.velY) > 2048)
                {
                    setState(FALLING);//set falling
                    GameScene.addMedal();
                    target.velX = 0;
                    target.velY = 0;
                    final Rider freed = engine.spawnRider(x, y, 40960);
                    freed.velY = -1024;
                    // Break, not return, so stateTime is cleared at the end of update.
                    break;
                }
                return;
            }
            case FALLING://falling
            {
                engine.updateAnim(5, dt);

                // dt << 10 is dt / 4 pixels, so the enemy falls 250 pixels per 1000 dt.
                y += dt << 10;

                x += jitter;

                stateTime += dt;

                // Every time more than 50 dt has built up, two trail points are written and the
                // break clears the timer.
                if (stateTime > 50)
                {
                    final int now = (int) System.currentTimeMillis();
                    // Each offset is a time remainder modulo 21 minus 11, a scatter of -11 to 9
                    // pixels around the enemy.
                    trail[((trailIndex % 20) << 1)] = (x >> 12) +
                        ((now % 383) % 21 - 11);
                    trail[((trailIndex % 20) << 1) + 1] = (y >> 12) +
                        ((now % 827) % 21 - 11);
                    trailIndex++;
                    trail[((trailIndex % 20) << 1)] = (x >> 12) +
                        ((now % 733) % 21 - 11);
                    trail[((trailIndex % 20) << 1) + 1] = (y >> 12) +
                        ((now % 531) % 21 - 11);
                    trailIndex++;
                    // trailCount grows two at a time and stops at 20, the size of the ring, while
                    // older slots keep being overwritten.
                    if (trailCount < 20)
                    {
                        trailCount += 2;
                    }
                    break;
                }
                return;
            }
            default:
                return;
        }
        stateTime = 0;
    }

    public final int getState()
    {
        return state;
    }

    public final void setState(int state)
    {
        // A chase is never started from more than 200 pixels away from the start point; the
        // request turns into patrolling.
        if (state == CHASING)
        {
            // check if too far from start
            if (Trig.distance((x - startX) >> 12,
                (y - startY) >> 12) > 200)
            {
                state = PATROLLING;
            }
        }

        if (state == RIDING)
        {
            stateTime = 0;
        }

        if (state == CAPTURED)
        {
            final Rider target = (Rider) targets.elementAt(0);
            target.detach();
            stateTime = 0;
        }

        if (state == FALLING)
        {
            trailIndex = trailCount = 0;
            // 40 ints hold the 20 x,y pairs of the trail ring.
            trail = new int[40];
        }

        this.state = state;
    }

}
