/*
 * Opens the pause menu with the right soft key during the first level. Item 4 toggles sound and
 * item 7 hints, and item 2 shows help text that the right soft key closes back to the menu. Item 3
 * restarts after a confirmation, item 0 resumes, and item 5 quits after a confirmation to phase 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu: sound, the 70/71 setting, help, restart and quit (both confirmed), resume. */
public class PauseMenuTest
{
    @Test
    public void pauseMenuItems() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.toMainMenu(scene, true);
        Emulator.startFirstLevel(scene);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        assertTrue(Emulator.getBool(scene, "menuOpen"));
        Emulator.choose(scene, 4);
        assertFalse(scene.musicOn);
        Emulator.choose(scene, 7);
        assertFalse(GameScene.hintsOn);
        Emulator.choose(scene, 2);
        // The help text counts as open only when textOpen is set and dialogMode is 1, as for both
        // confirmations below.
        Emulator.waitFor("the help text", () -> Emulator.getBool(scene, "textOpen") && Emulator.dialogMode() == 1, 3000);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        assertTrue(Emulator.getBool(scene, "menuOpen"));
        Emulator.choose(scene, 3);
        Emulator.waitFor("the restart question", () -> Emulator.getBool(scene, "confirmOpen") && Emulator.dialogMode() == 1, 3000);
        // The left soft key accepts the confirmation.
        Emulator.press(scene, Emulator.LEFT_SOFT);
        // A confirmed restart passes through phase 6 before play resumes in phase 2.
        Emulator.waitPhase(scene, 6, 3000);
        Emulator.waitPhase(scene, 2, 15000);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.choose(scene, 0);
        // Choosing resume must close the menu with no confirmation.
        assertFalse(Emulator.getBool(scene, "menuOpen"));
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.choose(scene, 5);
        Emulator.waitFor("the quit question", () -> Emulator.getBool(scene, "confirmOpen") && Emulator.dialogMode() == 1, 3000);
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitPhase(scene, 1, 15000);
    }
}
