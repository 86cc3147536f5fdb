import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * After an interruption the game goes on; the interruption turned the sound setting off, and
 * once the player turns it on in the pause menu and resumes, the world music plays again.
 */
public class ResumeTest
{
    @Test
    public void resumeAfterPause() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.toMainMenu(scene, true);
        Emulator.startFirstLevel(scene);
        // pauseApp and then startApp, as on an interruption; suspendState steps to 1 and then 2.
        Emulator.midlet().pauseApp();
        Emulator.waitFor("the suspension", () -> Emulator.getInt(scene, "suspendState") == 1, 3000);
        Emulator.midlet().startApp();
        Emulator.waitFor("the resume", () -> Emulator.getInt(scene, "suspendState") == 2, 3000);
        // A frame count that rises over 300 ms shows the game loop runs again.
        int frames = Emulator.getInt(scene, "frameCount");
        Thread.sleep(300);
        assertTrue(Emulator.getInt(scene, "frameCount") > frames);
        assertEquals(1, Emulator.getInt(scene, "musicTrack"));
        // The interruption turned sound off; choice 4 turns it on before choice 0 resumes.
        Emulator.choose(scene, 4);
        assertTrue(scene.musicOn);
        Emulator.choose(scene, 0);
        Emulator.waitFor("the world music", () -> Emulator.music(scene) == 1, 3000);
    }
}
