/*
 * Answers the first-start sound question with the left soft key, then walks intro screens 8, 9 and
 * 18. The first is skipped by a tap, the second by FIRE, and the third is left to time out into
 * the main menu, where track 0 plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound question, then the timed intro screens, skipped by a tap, a key, or their time. */
public class IntroTest
{
    @Test
    public void soundAnswerThenIntroScreens() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.waitFor("the sound question", () -> Emulator.screen(scene) == 10, 15000);
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitFor("the first intro screen", () -> Emulator.screen(scene) == 8, 8000);
        assertTrue(scene.musicOn);
        // The point (180, 240) is the centre of the 360 by 480 frame.
        Emulator.tap(scene, 180, 240);
        Emulator.waitFor("the second intro screen", () -> Emulator.screen(scene) == 9, 3000);
        Emulator.press(scene, Emulator.FIRE);
        Emulator.waitFor("the third intro screen", () -> Emulator.screen(scene) == 18, 3000);
        Emulator.waitFor("the main menu after five seconds", () -> Emulator.screen(scene) == 2, 8000);
        assertEquals(0, Emulator.getInt(scene.audioPlayer, "current"));
    }
}
