/*
 * Reaches the main menu with music on, then calls destroyApp and checks the exit: the scene's
 * exiting flag is set, track -1 plays, the MIDlet bridge no longer holds this MIDlet, and the game
 * thread ends within a second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** destroyApp exits once: the exiting flag, the music stopped, the MIDlet destroyed, the game thread ended. */
public class ExitTest
{
    @Test
    public void destroyExitsOnce() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.toMainMenu(scene, true);
        assertEquals(0, Emulator.music(scene));
        Emulator.midlet().destroyApp(true);
        assertTrue(scene.exiting);
        assertEquals(-1, Emulator.music(scene));
        assertNotSame(Emulator.midlet(), MIDletBridge.getCurrentMIDlet());
        Emulator.waitFor("the game thread's end", () -> !GameScene.gameThread.isAlive(), 1000);
        // Commands posted after the thread has ended must leave threadState at -1, so the exit
        // runs only once.
        scene.postCommand(2);
        scene.postCommand(3);
        assertEquals(-1, Emulator.getInt(scene, "threadState"));
    }
}
