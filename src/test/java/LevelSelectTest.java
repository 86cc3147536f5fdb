/*
 * Seeds three records before the start, then opens the level select from the main menu. It checks
 * the results shown for entry 0 and that the selection stays on that entry after two RIGHT
 * presses. A third RIGHT and FIRE start level 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level select: reached levels with their records; a locked level can't be chosen. */
public class LevelSelectTest
{
    @Test
    public void showsRecordsAndSkipsLockedLevels() throws Exception
    {
        GameScene scene = Emulator.start(() -> {
            Emulator.writeRecord(18432, new byte[]{0, 0, 19, -120, 0, 0, 0, 3, 0, 0, 0, 5, 0, 0, 0, 1, 0, 0, 0, 7, 0, 0, 3, -124});
            Emulator.writeRecord(14336, new byte[24]);
            Emulator.writeRecord(13313, new byte[]{1, 0});
        });
        Emulator.toMainMenu(scene, false);
        // With the seeded progress present, the first main-menu item reads Continue instead of a
        // fresh start.
        assertEquals("Continue", scene.hudPanel.menu.getPageItems()[0]);
        Emulator.choose(scene, 5);
        Emulator.waitFor("the level select", () -> Emulator.screen(scene) == 11, 3000);
        // LEFT lands on index 0, whose stored results then appear in timeText, gems and bestTime.
        Emulator.press(scene, Emulator.LEFT);
        assertEquals(0, scene.hudPanel.getSelectedIndex());
        assertEquals("0:05:00", scene.timeText);
        assertEquals(3, Emulator.getInt(scene.hudPanel, "gems"));
        assertEquals(900, Emulator.getInt(scene.hudPanel, "bestTime"));
        Emulator.press(scene, Emulator.RIGHT);
        Emulator.press(scene, Emulator.RIGHT);
        assertEquals(0, scene.hudPanel.getSelectedIndex());
        Emulator.press(scene, Emulator.RIGHT);
        Emulator.press(scene, Emulator.FIRE);
        // A chosen level passes through phase 6 while it loads.
        Emulator.waitPhase(scene, 6, 5000);
        assertEquals(1, Emulator.getInt(scene, "levelNumber"));
    }
}
