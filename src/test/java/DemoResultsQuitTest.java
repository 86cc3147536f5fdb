import org.junit.Test;

/** In trial mode, quitting to the menu from the results page's pause menu also ends the demo. */
public class DemoResultsQuitTest
{
    @Test
    public void quitFromResultsEndsTheDemo() throws Exception
    {
        // The cheat property is needed because finishLevel ends the level with the left soft key.
        GameScene scene = Emulator.startDemoLevel("Glu-Cheats-Enable: true");
        Emulator.finishLevel(scene);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.choose(scene, 5);
        Emulator.waitFor("the quit question", () -> Emulator.getBool(scene, "confirmOpen") && Emulator.dialogMode() == 1, 3000);
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitDialog(scene, 21);
    }
}
