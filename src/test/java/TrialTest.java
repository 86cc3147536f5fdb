/*
 * Starts in trial mode with three level records marked played and a game limit of 0, and checks
 * that the demo allows two levels, the main menu shows the demo items, the demo text names two
 * levels, the level select holds two items, and the buy choice exits after requesting the
 * configured URL.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Trial mode: Buy and Play demo, the demo text, the capped level select and the buy link. */
public class TrialTest
{
    @Test
    public void demoMenuTextCapAndBuy() throws Exception
    {
        // Three played records are seeded, yet the level select must still hold only two items.
        GameScene scene = Emulator.start(() -> {
            Emulator.writeRecord(18432, Emulator.PLAYED);
            Emulator.writeRecord(14336, Emulator.PLAYED);
            Emulator.writeRecord(26624, Emulator.PLAYED);
        }, "Glu-Wap-Type: 2", "Glu-Demo-Enabled: true", "Glu-Demo-URL: http://localhost/buy", "Glu-Demo-Game-Limit: 0");
        Emulator.toMainMenu(scene, false);
        assertEquals(2, GameScene.demoLevelCount);
        assertArrayEquals(new Object[]{"Buy full game", "Play demo", "Options", "Help", "About", "Quit"},
            scene.hudPanel.menu.getPageItems());
        Emulator.choose(scene, 16);
        Emulator.waitDialog(scene, 20);
        TextPager text = (TextPager) Emulator.get(scene.hudPanel, "dialog");
        assertEquals("This demo lets you play 2 levels.", String.join(" ", text.lines));
        // The left soft key on the demo text goes on to the level select.
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitFor("the level select", () -> Emulator.screen(scene) == 11, 3000);
        assertEquals(2, Emulator.getInt(scene.hudPanel, "itemCount"));
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu", () -> Emulator.screen(scene) == 2, 3000);
        Emulator.choose(scene, 15);
        Emulator.waitFor("the exit", () -> scene.exiting, 3000);
        assertEquals("http://localhost/buy", Emulator.requestedUrl);
    }
}
