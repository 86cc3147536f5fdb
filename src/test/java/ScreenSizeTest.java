import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Other widths load the overlay image; landscape shows it and portrait resumes the game. */
public class ScreenSizeTest
{
    @Test
    public void overlayForOtherWidthsAndLandscape() throws Exception
    {
        Emulator.width = "640";
        Emulator.height = "360";
        GameScene scene = Emulator.start();
        assertTrue(Emulator.getBool(scene, "dualMode"));
        assertNotNull(Emulator.get(scene, "dualImage"));
        scene.sizeChanged(360, 640);
        assertFalse(Emulator.getBool(scene, "dualMode"));
        Emulator.waitPhase(scene, 1, 15000);
        scene.sizeChanged(640, 360);
        assertTrue(Emulator.getBool(scene, "dualMode"));
        int frames = Emulator.getInt(scene, "frameCount");
        Thread.sleep(300);
        assertTrue("the game waits behind the overlay", Emulator.getInt(scene, "frameCount") == frames);
    }
}
