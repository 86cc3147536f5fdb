import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In trial mode, quitting a level opens the demo-over dialog, whose accept opens the buy link. */
public class DemoOverTest
{
    @Test
    public void quittingALevelEndsTheDemo() throws Exception
    {
        GameScene scene = Emulator.startDemoLevel();
        // The right soft key opens the pause menu, whose item 5 quits.
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.choose(scene, 5);
        Emulator.waitFor("the confirmation", () -> Emulator.getBool(scene, "confirmOpen") && Emulator.dialogMode() == 1, 3000);
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitDialog(scene, 21);
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitFor("the exit", () -> scene.exiting, 3000);
        // The proxied platformRequest records the URL instead of opening it.
        assertEquals("http://localhost/buy", Emulator.requestedUrl);
    }
}
