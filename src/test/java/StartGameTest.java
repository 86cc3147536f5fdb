/*
 * Presses fire on the main menu to start, waits for phase 3 with a cutscene loaded, skips it with
 * the right soft key and waits for phase 2, where level 18432 is loaded with a single rider.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Start: the first level plays the opening cutscene, then loads and plays. */
public class StartGameTest
{
    @Test
    public void firstLevelAfterTheCutscene() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.toMainMenu(scene, false);
        Emulator.press(scene, Emulator.FIRE);
        Emulator.waitPhase(scene, 3, 8000);
        assertNotNull(Emulator.get(scene, "cutscene"));
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.waitPhase(scene, 2, 15000);
        assertEquals(18432, ((Level) Emulator.get(scene, "level")).levelId());
        assertEquals(1, ((java.util.Vector) Emulator.get(scene, "riders")).size());
    }
}
