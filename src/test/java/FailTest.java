import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Losing the riders opens the level-failed page: the left soft key retries, the right one leaves
 * for the menu, from which the next level plays with the pause menu closed.
 */
public class FailTest
{
    @Test
    public void failThenRetryThenLeave() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Thread.sleep(500);
        // World pixel (200, 3000) is where the leader is lost, so phase 10, the failed page,
        // follows.
        Play.put(scene, 200, 3000);
        Emulator.waitPhase(scene, 10, 3000);
        Emulator.press(scene, Emulator.LEFT_SOFT);
        // The left soft key retries: play, phase 2, comes back.
        Emulator.waitPhase(scene, 2, 15000);
        Thread.sleep(500);
        Play.put(scene, 200, 3000);
        Emulator.waitPhase(scene, 10, 3000);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.waitPhase(scene, 1, 15000);
        Emulator.waitFor("the main menu", () -> Emulator.screen(scene) == 2, 3000);
        // A level started after leaving must not open with the pause menu still set.
        Emulator.startFirstLevel(scene);
        assertFalse(Emulator.getBool(scene, "menuOpen"));
    }
}
