/*
 * Seeds six level records as played and progress 5 before the game starts, checks that the main
 * menu reads the save state back as 5 and the level select opens at index 5, then plays the level
 * left of it and checks that finishing it leaves progress unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Progress is read back at start, so finishing an earlier level does not move it back. */
public class ProgressKeptTest
{
    @Test
    public void earlierLevelKeepsProgress() throws Exception
    {
        GameScene scene = Emulator.start(() -> {
            for (int i = 0; i < 6; i++)
                Emulator.writeRecord(GameScene.LEVEL_RECORD_IDS[i], Emulator.PLAYED);
            // The same two bytes are expected back at the end, so finishing a lower level must not
            // rewrite them.
            Emulator.writeRecord(13313, new byte[]{5, 0});
        }, "Glu-Cheats-Enable: true");
        Emulator.toMainMenu(scene, false);
        assertEquals(5, scene.saveState);
        Emulator.choose(scene, 5);
        Emulator.waitFor("the level select", () -> Emulator.screen(scene) == 11, 3000);
        assertEquals(5, scene.hudPanel.getSelectedIndex());
        Emulator.press(scene, Emulator.LEFT);
        Emulator.press(scene, Emulator.FIRE);
        Emulator.waitPhase(scene, 2, 15000);
        assertEquals(4, Emulator.getInt(scene, "levelNumber"));
        Emulator.finishLevel(scene);
        assertArrayEquals(new byte[]{5, 0}, Emulator.readRecord(13313));
    }
}
