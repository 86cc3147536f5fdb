import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With no room to save, the storage check at start opens the save-error page; its only action exits. */
public class SaveErrorTest
{
    @Test
    public void failedSaveShowsErrorPageThenExits() throws Exception
    {
        // Storage is full before start, so the startup storage check fails into phase 11.
        GameScene scene = Emulator.start(Emulator::fullStorage);
        Emulator.waitPhase(scene, 11, 15000);
        TextPager page = (TextPager) Emulator.get(scene, "hintPager");
        assertEquals(scene.getString(76), String.join(" ", page.lines));
        // The left soft key has no label; FIRE must leave the page open, and right soft exits.
        assertNull(Emulator.softKeys(scene)[0]);
        assertEquals("OK", Emulator.softKeys(scene)[1]);
        Emulator.press(scene, Emulator.FIRE);
        assertEquals(11, Emulator.phase(scene));
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        assertTrue(scene.exiting);
    }
}
