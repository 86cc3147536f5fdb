import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A rider that leaves the loaded area, to the right or above, is parked and marked at the screen
 * edge, comes back when it is on screen again, and is dropped once its group has been away 20
 * seconds.
 */
public class GroupTest
{
    @Test
    public void parkReturnAndDrop() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Rider leader = Play.leader(scene);
        Emulator.waitFor("the landing", () -> leader.resting, 5000);
        Level level = (Level) Emulator.get(scene, "level");
        // lastCol * 240 + originX is the last column's start; 280 pixels more puts the rider past
        // the loaded area's right side. The shift by 12 turns pixels into the riders' fixed point.
        Rider right = scene.spawnRider(level.lastCol * 240 + level.originX + 280 << 12, leader.y - (20 << 12), 40960);
        Emulator.waitFor("parked on the right", () -> right.state() == 8, 1000);
        // Edge 2 is the right edge; edgeCounts[2] counts the riders marked there.
        Emulator.waitFor("marked at the right edge", () -> right.edge == 2 && ((int[]) Emulator.get(scene, "edgeCounts"))[2] == 1, 1000);
        // At y 100 the rider is above the loaded area.
        Rider away = scene.spawnRider(leader.x + (20 << 12), 100 << 12, 40960);
        Emulator.waitFor("parked", () -> away.state() == 8, 1000);
        Emulator.waitFor("marked at the top edge", () -> away.edge == 3 && ((int[]) Emulator.get(scene, "edgeCounts"))[3] == 1, 1000);
        away.y = leader.y - (60 << 12);
        Emulator.waitFor("back in play", () -> away.state() == 0, 1000);
        away.y = 100 << 12;
        // With its speed zeroed, the rider stays at y 100 long enough to be parked again.
        away.velX = away.velY = 0;
        Emulator.waitFor("parked again", () -> away.state() == 8, 1000);
        ((int[]) Emulator.get(scene, "groupTimers"))[2] = 19900;
        ((int[]) Emulator.get(scene, "groupTimers"))[3] = 19900;
        // The timers of groups 2 and 3 were set to 19900 ms, 100 ms short of 20 seconds, so both
        // away riders drop and only the leader remains.
        Emulator.waitFor("dropped", () -> Play.riders(scene).size() == 1, 2000);
        assertEquals(leader, Play.leader(scene));
    }
}
