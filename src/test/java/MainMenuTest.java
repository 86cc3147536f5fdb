/*
 * Opens the main menu and checks the Select and Quit labels. Item 1 leads to page 3 with a Back
 * label, and the right soft key returns to page 1 with item 1 still selected. Then it checks that
 * the first slot reel animates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu: moving, opening a page, going back, soft-key labels and the moving reels. */
public class MainMenuTest
{
    @Test
    public void moveSelectAndBack() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.toMainMenu(scene, false);
        MenuList menu = scene.hudPanel.menu;
        assertEquals("Select", Emulator.softKeys(scene)[0]);
        assertEquals("Quit", Emulator.softKeys(scene)[1]);
        Emulator.choose(scene, 1);
        assertEquals(3, menu.getPage());
        assertEquals("Back", Emulator.softKeys(scene)[1]);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        assertEquals(1, menu.getPage());
        assertEquals(1, menu.getSelectedId());
        int[] reels = (int[]) Emulator.get(scene.hudPanel, "slotIds");
        short[] anim = (short[]) Emulator.get(scene, "animStates");
        // Each reel's animation state takes eight shorts in animStates, with the frame at offset
        // 2; reel id 15 gives index 15 << 3 + 2 = 122.
        int frame = anim[(reels[0] << 3) + 2];
        Emulator.waitFor("a reel to move on", () -> anim[(reels[0] << 3) + 2] != frame, 3000);
        assertTrue(reels[0] >= 15 && reels[0] <= 25);
    }
}
