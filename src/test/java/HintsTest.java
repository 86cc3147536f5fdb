/*
 * Starts the first level with hints on and waits for hintStage 3, the open hint. It scrolls the
 * pager one line with DOWN and closes it with FIRE, after which the hint field clears and the
 * named hotspot reports itself visited.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first level's hint opens when reached, scrolls and closes. */
public class HintsTest
{
    @Test
    public void hintOpensScrollsCloses() throws Exception
    {
        GameScene scene = Play.firstLevel(true);
        Emulator.waitFor("the open hint", () -> Emulator.getInt(scene, "hintStage") == 3, 5000);
        TextPager page = (TextPager) Emulator.get(scene, "hintPager");
        // The text must have more lines than fit, or DOWN would have nothing to scroll.
        assertTrue(page.lines.length > page.visibleLines);
        Emulator.press(scene, Emulator.DOWN);
        assertEquals(1, page.scrollOffset);
        Emulator.press(scene, Emulator.FIRE);
        Emulator.waitFor("closed", () -> Emulator.get(scene, "hint") == null, 2000);
        assertTrue(((Hotspot) Play.thing(scene, NamedHotspot.class)).isVisited());
    }
}
