/*
 * Seeds storage so every level record holds PLAYED and record 13313 starts with 19. With cheats
 * on, it picks the level select, plays the preselected last level and finishes it. It then follows
 * the ending through phase 4 back to phase 1.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Finishing the last level marks everything cleared and plays the ending cutscene. */
public class LastLevelTest
{
    @Test
    public void lastLevelPlaysTheEnding() throws Exception
    {
        GameScene scene = Emulator.start(() -> {
            for (int i = 0; i < 20; i++)
                Emulator.writeRecord(GameScene.LEVEL_RECORD_IDS[i], Emulator.PLAYED);
            // The first byte, 19, is the index the level select must open on.
            Emulator.writeRecord(13313, new byte[]{19, 0});
        }, "Glu-Cheats-Enable: true");
        Emulator.toMainMenu(scene, false);
        Emulator.choose(scene, 5);
        Emulator.waitFor("the level select at the last level", () -> scene.hudPanel.getSelectedIndex() == 19, 3000);
        Emulator.press(scene, Emulator.FIRE);
        Emulator.waitPhase(scene, 2, 15000);
        Emulator.finishLevel(scene);
        // Finishing turns the second byte of record 13313 from 0 to 1, while the first stays 19.
        assertArrayEquals(new byte[]{19, 1}, Emulator.readRecord(13313));
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitPhase(scene, 4, 8000);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.waitPhase(scene, 1, 15000);
    }
}
