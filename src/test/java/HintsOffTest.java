import static org.junit.Assert.assertNull;

import org.junit.Test;

/** With hints off, passing a hint spot opens nothing. */
public class HintsOffTest
{
    @Test
    public void hintsStayClosed() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Rider leader = Play.leader(scene);
        Emulator.waitFor("the landing in the first hint's spot", () -> leader.resting, 5000);
        // After the landing, 300 ms is left for a hint to open, and none may.
        Thread.sleep(300);
        assertNull(Emulator.get(scene, "hint"));
    }
}
