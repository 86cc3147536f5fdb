import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in headless MicroEmulator, its game thread runs frames and boots to the menu. */
public class LaunchTest
{
    @Test
    public void gameThreadRunsFramesToTheMenu() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.waitPhase(scene, 1, 15000);
        // The game draws a 360 by 480 frame.
        assertEquals(360, Emulator.getInt(scene, "frameWidth"));
        assertEquals(480, Emulator.getInt(scene, "frameHeight"));
        // A frameCount that grows over half a second shows the game thread is running frames.
        int frames = Emulator.getInt(scene, "frameCount");
        Thread.sleep(500);
        assertTrue("frames keep coming", Emulator.getInt(scene, "frameCount") > frames);
        // the English table is loaded: the first language name
        assertEquals("English", scene.getString(0));
        // a first start opens the sound question
        assertEquals(10, Emulator.screen(scene));
        // a second startApp only resumes the same scene and thread
        Thread thread = GameScene.gameThread;
        Emulator.midlet().startApp();
        // startApp on a running MIDlet sets threadState to 2 only until the thread resumes at -1.
        assertEquals(2, Emulator.getInt(scene, "threadState"));
        Emulator.waitFor("the resume", () -> Emulator.getInt(scene, "threadState") == -1, 3000);
        // A resume must reuse the thread and the scene, not start new ones.
        assertSame(thread, GameScene.gameThread);
        assertSame(scene, GameScene.getInstance());
        frames = Emulator.getInt(scene, "frameCount");
        Thread.sleep(500);
        assertTrue("frames go on", Emulator.getInt(scene, "frameCount") > frames);
    }
}
