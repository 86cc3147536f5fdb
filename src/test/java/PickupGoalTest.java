import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A friend, a medal and, after a fall at full speed onto the thin mushroom top, the bonus there
 * raise their counters once; the goal starts the celebration with the level's fruit total.
 */
public class PickupGoalTest
{
    @Test
    public void pickupsCountOnceAndTheGoalIsReached() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Thread.sleep(500);
        Play.put(scene, 1460, 860);
        Emulator.waitFor("the friend", () -> Emulator.getInt(scene, "friendCount") == 1, 2000);
        Play.put(scene, 1650, 860);
        Emulator.waitFor("the medal", () -> Emulator.getInt(GameScene.class, "medalCount") == 1, 2000);
        // The rider falls from y 100. A velY of 8192 is 2 pixels in the 12-bit fixed point.
        Rider rider = Play.put(scene, 980, 100);
        rider.velY = 8192;
        Emulator.waitFor("the bonus", () -> Emulator.getInt(scene, "bonusCount") == 1, 2000);
        Emulator.waitFor("a rest on the mushroom top at y 790", () -> rider.resting, 3000);
        // The rider comes to rest at y 780.
        assertEquals(780, rider.y >> 12);
        // The medal's spot again: its counter must stay at 1.
        Play.put(scene, 1650, 860);
        Thread.sleep(300);
        assertEquals(1, Emulator.getInt(GameScene.class, "medalCount"));
        Play.put(scene, 3500, 920);
        Emulator.waitFor("the goal", () -> Emulator.getBool(scene, "goalReached"), 2000);
        // The first level's fruit total is 4.
        assertEquals(4, Emulator.getInt(scene, "fruitTotal"));
        Emulator.waitFor("the celebration", () -> Emulator.getInt(scene, "goalStage") == 2, 5000);
    }
}
