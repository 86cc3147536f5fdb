/*
 * Plays the first level to its goal by placing a rider at (1460, 860) for the friend and then at
 * (3500, 920) for the goal. It then follows the finish through the bursts, the results page and
 * the level select. The results must count one friend and four fruit and flag a new score record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The goal: celebration, results with their records and badges, the next level preselected. */
public class FinishTest
{
    @Test
    public void celebrationResultsNextLevel() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Thread.sleep(500);
        Play.put(scene, 1460, 860);
        Emulator.waitFor("the friend", () -> Emulator.getInt(scene, "friendCount") == 1, 2000);
        Play.put(scene, 3500, 920);
        Emulator.waitFor("the bursts", () -> Emulator.getInt(scene, "goalStage") == 3, 8000);
        // Index 4 of the particle array must hold a burst once goalStage reaches 3.
        assertNotNull(((Object[]) Emulator.get(scene, "particles"))[4]);
        Emulator.waitPhase(scene, 9, 12000);
        assertEquals(1, Emulator.getInt(scene, "resultFriends"));
        assertEquals(4, Emulator.getInt(scene, "resultFruitTotal"));
        assertTrue(Emulator.getBool(scene, "newScoreRecord"));
        assertEquals("Continue", Emulator.softKeys(scene)[0]);
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitFor("the level select", () -> Emulator.screen(scene) == 11, 5000);
        // Continue opens the level select with the next entry, index 1, already selected.
        assertEquals(1, scene.hudPanel.getSelectedIndex());
        assertNotNull(Emulator.readRecord(14336));
    }
}
