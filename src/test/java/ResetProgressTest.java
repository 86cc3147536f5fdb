/*
 * Seeds a level record and the progress record, opens the reset from the options, declines once
 * and checks that the level record is still there, then accepts and checks that both records are
 * deleted and the save state drops to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Reset: declining the confirmation keeps the progress, accepting deletes it. */
public class ResetProgressTest
{
    @Test
    public void resetAfterConfirmation() throws Exception
    {
        GameScene scene = Emulator.start(() -> {
            // Only the presence of this record is checked, never its contents.
            Emulator.writeRecord(18432, new byte[]{0, 0, 19, -120, 0, 0, 0, 3, 0, 0, 0, 5, 0, 0, 0, 1, 0, 0, 0, 7, 0, 0, 3, -124});
            Emulator.writeRecord(13313, new byte[]{1, 0});
        });
        Emulator.toMainMenu(scene, false);
        Emulator.choose(scene, 1);
        Emulator.choose(scene, 11);
        Emulator.waitDialog(scene, 13);
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        // Declining must bring screen 2 back before the reset is chosen a second time.
        Emulator.waitFor("the options again", () -> Emulator.screen(scene) == 2, 3000);
        assertNotNull(Emulator.readRecord(18432));
        Emulator.choose(scene, 11);
        Emulator.waitDialog(scene, 13);
        Emulator.press(scene, Emulator.LEFT_SOFT);
        assertNull(Emulator.readRecord(18432));
        assertNull(Emulator.readRecord(13313));
        assertEquals(0, scene.saveState);
    }
}
