import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help pages scroll and close; About shows MIDlet-Version from the JAD; long words wrap. */
public class HelpAboutTest
{
    @Test
    public void helpScrollsAboutShowsVersion() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.toMainMenu(scene, false);
        Emulator.choose(scene, 2);
        Emulator.choose(scene, 8);
        Emulator.waitDialog(scene, 4);
        TextPager help = (TextPager) Emulator.get(scene.hudPanel, "dialog");
        // The help lines joined by single spaces rebuild string 19; the doubled spaces left by
        // wrapping are collapsed.
        assertEquals(scene.getString(19), String.join(" ", help.lines).replace("  ", " "));
        Emulator.press(scene, Emulator.DOWN);
        // One DOWN press scrolls one line.
        assertEquals(1, help.scrollOffset);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.waitFor("the help page", () -> Emulator.screen(scene) == 2, 3000);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.choose(scene, 3);
        Emulator.waitDialog(scene, 3);
        TextPager about = (TextPager) Emulator.get(scene.hudPanel, "dialog");
        // The version text comes from MIDlet-Version in the JAD.
        assertTrue(String.join(" ", about.lines).contains("Version 1.0.0"));
        // a word wider than the box is cut where it overflows, and no line runs past the box
        String text = "See www.example.com/abcdefghijklmnopqrstuvwxyz for more";
        // A 100-pixel-wide box: no line may be wider, even with a word longer than the box.
        TextPager pager = new TextPager(scene, GameScene.textFont, text, 0, 0, 100, 200, 3);
        for (String line : pager.lines)
            assertTrue(line, scene.stringWidth(line) <= 100);
        // Compared without spaces, the lines must hold every character of the text in order, with
        // none lost or added at the cuts.
        assertEquals(text.replace(" ", ""), String.join("", pager.lines).replace(" ", ""));
    }
}
