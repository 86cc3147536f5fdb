/*
 * Starts with record 20 holding 0, so hints begin off. It toggles them from the options page and
 * checks that the byte saved is 1. Then it turns sound off and checks that the audio player stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: sound on and off at once; the 70/71 setting kept in record 20 and read at start. */
public class OptionsTest
{
    @Test
    public void soundAndSavedSetting() throws Exception
    {
        // The writer runs before the game starts, so the stored 0 is what the start reads.
        GameScene scene = Emulator.start(() -> Emulator.writeRecord(20, new byte[]{0}));
        Emulator.toMainMenu(scene, true);
        assertFalse(GameScene.hintsOn);
        Emulator.choose(scene, 1);
        assertEquals(1, scene.hudPanel.menu.getValue(2));
        Emulator.choose(scene, 12);
        assertTrue(GameScene.hintsOn);
        // The toggle is written to record 20 at once, not only at exit.
        assertEquals(1, Emulator.readRecord(20)[0]);
        assertEquals(0, Emulator.getInt(scene.audioPlayer, "current"));
        Emulator.choose(scene, 7);
        assertFalse(scene.musicOn);
        assertEquals(-1, Emulator.getInt(scene.audioPlayer, "current"));
    }
}
