import org.junit.Test;

/** In trial mode, quitting to the menu from the results page's pause menu also ends the demo. */
public class DemoResultsQuitTest
{
    @Test
    public void quitFromResultsEndsTheDemo() throws Exception
    {
        GameScene scene = Emulator.start("Glu-Wap-Type: 2", "Glu-Demo-Enabled: true",
            "Glu-Demo-URL: http://localhost/buy", "Glu-Cheats-Enable: true");
        Emulator.toMainMenu(scene, false);
        Emulator.choose(scene, 16);
        Emulator.waitDialog(scene, 20);
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitFor("the level select", () -> Emulator.screen(scene) == 11, 3000);
        Emulator.press(scene, Emulator.FIRE);
        Emulator.waitPhase(scene, 3, 8000);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.waitPhase(scene, 2, 15000);
        Emulator.finishLevel(scene);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.choose(scene, 5);
        Emulator.waitFor("the quit question", () -> Emulator.getBool(scene, "confirmOpen") && Emulator.dialogMode() == 1, 3000);
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitDialog(scene, 21);
    }
}
