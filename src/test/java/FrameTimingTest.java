import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Frames take at least the minimum time and at most the maximum; a slow frame signals the host. */
public class FrameTimingTest
{
    @Test
    public void frameTimesAndSlowFrameSignal() throws Exception
    {
        // The idle threshold becomes slowFrameMillis, so at 1 ms every frame counts as slow and
        // must move lastTickMillis.
        GameScene scene = Emulator.start("Glu-Idle-Threshold: 1");
        Emulator.waitPhase(scene, 1, 15000);
        for (int i = 0; i < 10; i++)
        {
            int dt = Emulator.getInt(scene, "frameDeltaMillis");
            // Each frame delta lies between 35 and 1000 ms.
            assertTrue("dt " + dt, dt >= 35 && dt <= 1000);
            Thread.sleep(37);
        }
        long tick = (Long) Emulator.get(scene, "lastTickMillis");
        Emulator.waitFor("a slow frame to be signalled", () -> (Long) Emulator.get(scene, "lastTickMillis") != tick, 3000);
    }
}
