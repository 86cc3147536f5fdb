/*
 * Opens the quit confirmation twice from the main menu: declined with the right soft key it
 * returns to the menu without exiting, accepted with the left soft key it sets the exit flag and
 * ends the MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit: declining returns to the menu, accepting ends the MIDlet. */
public class QuitTest
{
    @Test
    public void quitAfterConfirmation() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.toMainMenu(scene, true);
        Emulator.choose(scene, 4);
        Emulator.waitDialog(scene, 14);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu", () -> Emulator.screen(scene) == 2, 3000);
        assertFalse(scene.exiting);
        Emulator.choose(scene, 4);
        Emulator.waitDialog(scene, 14);
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitFor("the exit", () -> scene.exiting, 3000);
        // The exit also stops the audio, leaving the player's current track at -1.
        assertTrue(Emulator.getInt(scene.audioPlayer, "current") == -1);
        assertNotSame(GameScene.gameMidlet, MIDletBridge.getCurrentMIDlet());
    }
}
