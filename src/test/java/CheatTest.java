/*
 * Reaches the main menu with sound off and types 1 then 2. It then writes the whole code into
 * cheatCode, since typing it key by key would be slow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Typed keys are recorded where the loop reads them; the matched code shows its notice in About. */
public class CheatTest
{
    @Test
    public void typedCodeShowsNotice() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.toMainMenu(scene, false);
        Emulator.press(scene, '1');
        Emulator.press(scene, '2');
        // The two keys read back as 0x12 in the low byte, with 2, the later key, in the lowest
        // digit.
        assertEquals(0x12, Emulator.getInt(GameScene.class, "cheatCode") & 0xff);
        assertFalse(GameScene.cheatActive);
        Emulator.set(GameScene.class, "cheatCode", 178354490);
        Emulator.waitFor("the code to be taken", () -> GameScene.cheatActive, 2000);
        // Item 3 opens dialog 3, whose pager lines, joined with spaces, must equal string 101.
        Emulator.choose(scene, 3);
        Emulator.waitDialog(scene, 3);
        TextPager about = (TextPager) Emulator.get(scene.hudPanel, "dialog");
        assertEquals(scene.getString(101), String.join(" ", about.lines));
        assertFalse("the notice shows once", GameScene.cheatActive);
    }
}
