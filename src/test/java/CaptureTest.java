import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A creature grabs a slow rider, rides it three seconds and captures a member; a fast hit then
 * knocks it out and releases the captured member as a new rider.
 */
public class CaptureTest
{
    @Test
    public void grabCaptureAndRelease() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Enemy creature = (Enemy) Play.thing(scene, Enemy.class);
        Rider leader = Play.leader(scene);
        Emulator.waitFor("the landing", () -> leader.resting, 5000);
        Play.put(scene, 560, 826);
        // The rider put near the leader joins it, leaving one rider of two members.
        Emulator.waitFor("two members", () -> leader.count == 2 && Play.riders(scene).size() == 1, 2000);
        // Two pixels below the creature, where it grabs.
        Play.put(scene, creature.x >> 12, (creature.y >> 12) + 2);
        Emulator.waitFor("the grab", () -> creature.getState() == 3 && leader.state() == 9, 2000);
        Emulator.waitFor("the capture", () -> creature.getState() == 4, 4000);
        assertEquals(1, leader.count);
        // Thirty pixels behind at velX 3000 is the fast hit that knocks it out.
        Play.put(scene, (creature.x >> 12) - 30, creature.y >> 12).velX = 3000;
        Emulator.waitFor("the knock-out", () -> creature.getState() == 5, 2000);
        assertEquals(2, Play.riders(scene).size());
    }
}
