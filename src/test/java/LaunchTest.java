import static org.junit.Assert.assertEquals;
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
        int frames = Emulator.getInt(scene, "frameCount");
        Thread.sleep(500);
        assertTrue("frames keep coming", Emulator.getInt(scene, "frameCount") > frames);
        // the English table is loaded: the first language name
        assertEquals("English", scene.getString(0));
        // a first start opens the sound question
        assertEquals(10, Emulator.screen(scene));
    }
}
