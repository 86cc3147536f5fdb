/*
 * Starts with the upsell properties, checks that the menu's second item carries the configured
 * label and that the menu's flicker counter changes, then chooses the link: its confirmation stops
 * the music, and accepting exits after requesting the configured URL, with the music at -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The upsell link: its blinking item, the confirmation, the music stopped, the URL opened, the exit. */
public class UpsellTest
{
    @Test
    public void linkOpensAfterConfirmation() throws Exception
    {
        GameScene scene = Emulator.start("Glu-Wap-Type: 2", "Glu-Upsell-Enabled: true",
            "Glu-Upsell-URL: http://localhost/more", "Glu-Wap-Menu: Games");
        Emulator.toMainMenu(scene, true);
        assertEquals("Games", scene.hudPanel.menu.getPageItems()[1]);
        int blink = Emulator.getInt(MenuScreen.class, "flickerCounter");
        // Any change of the counter within two seconds counts as a blink.
        Emulator.waitFor("the item to blink", () -> Emulator.getInt(MenuScreen.class, "flickerCounter") != blink, 2000);
        Emulator.choose(scene, 13);
        Emulator.waitDialog(scene, 16);
        assertEquals(0, Emulator.music(scene));
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitFor("the exit", () -> scene.exiting, 3000);
        assertEquals("http://localhost/more", Emulator.requestedUrl);
        assertEquals(-1, Emulator.music(scene));
    }
}
