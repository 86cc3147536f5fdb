/*
 * Starts the first level with music on, plays for 600 ms and calls pauseApp. It then checks that
 * the scene is suspended with the pause menu open, the play time banked, the music stopped and the
 * frame count frozen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An interruption in play opens the pause menu, banks the play time and stops the music. */
public class PauseTest
{
    @Test
    public void pauseInPlay() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.toMainMenu(scene, true);
        Emulator.startFirstLevel(scene);
        Emulator.waitFor("the world music", () -> Emulator.music(scene) == 1, 3000);
        // 600 ms of play leaves a margin above the 500 ms that playTimeMillis must reach.
        Thread.sleep(600);
        Emulator.midlet().pauseApp();
        Emulator.waitFor("the suspension", () -> Emulator.getInt(scene, "suspendState") == 1, 3000);
        assertTrue(Emulator.getBool(scene, "menuOpen"));
        assertTrue(GameScene.playTimeMillis >= 500);
        assertEquals(-1, Emulator.music(scene));
        assertFalse(scene.musicOn);
        int frames = Emulator.getInt(scene, "frameCount");
        Thread.sleep(400);
        // Equal frame counts 400 ms apart show that no frames run while suspended.
        assertEquals(frames, Emulator.getInt(scene, "frameCount"));
    }
}
