/*
 * Starts the first level and waits for the leader to rest. Then it holds key 2 until the scene's
 * jumpCharge reads 8704, releases it, and watches the charge drop to 0 before sampling the rider's
 * height.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Holding the jump key charges it: the release throws the riders higher than a tap does. */
public class ChargedJumpTest
{
    @Test
    public void holdingChargesTheJump() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Rider rider = Play.leader(scene);
        Emulator.waitFor("the landing", () -> rider.resting, 5000);
        scene.keyPressed('2');
        Emulator.waitFor("a full charge", () -> Emulator.getInt(scene, "jumpCharge") == 8704, 2000);
        scene.keyReleased('2');
        Emulator.waitFor("the jump", () -> rider.velY < -3000, 1000);
        Emulator.waitFor("the charge spent", () -> Emulator.getInt(scene, "jumpCharge") == 0, 1000);
        // Keeps the smallest y over 40 samples 20 ms apart, since y falls as the rider rises; y >>
        // 12 gives pixels.
        int lowest = rider.y;
        for (int i = 0; i < 40; i++, Thread.sleep(20))
            lowest = Math.min(lowest, rider.y);
        assertTrue("higher than a tap's 2000 can go", 790 - (lowest >> 12) > 60);
    }
}
