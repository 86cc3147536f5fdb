import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A single rider dropped onto the lift is seated, raised and flung up, and the lift sinks back; a
 * second ride waits on the lift as the first did, and long frames fling it as fast.
 */
public class LiftTest
{
    @Test
    public void liftSeatsRaisesAndFlings() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Thread.sleep(500);
        // World pixel (2820, 850) drops the rider onto the lift.
        Rider rider = Play.put(scene, 2820, 850);
        Emulator.waitFor("seated", () -> rider.state() == 6 && rider.seated, 2000);
        // A smaller y is higher up: first under 900, then, after the fling, under 500.
        Emulator.waitFor("raised", () -> rider.y >> 12 < 900, 5000);
        Emulator.waitFor("flung", () -> rider.state() == 0 && rider.velY < 0, 5000);
        Emulator.waitFor("high up", () -> rider.y >> 12 < 500, 2000);
        Object lift = Emulator.get(Emulator.get(scene, "level"), "car");
        // Lift state 0 is at rest, 4 holds a seated rider before rising, and 5 is the fling.
        Emulator.waitFor("the lift back at rest", () -> Emulator.getInt(lift, "state") == 0, 3000);
        // falling back onto it, the rider rides again
        Emulator.waitFor("seated again", () -> rider.state() == 6 && rider.seated, 5000);
        Thread.sleep(1000);
        assertEquals("still waiting to rise", 4, Emulator.getInt(lift, "state"));
        // ten frames a second: the fling from 100 to 200 px up takes one frame
        Emulator.set(scene, "minFrameMillis", 100);
        Emulator.waitFor("the fling", () -> Emulator.getInt(lift, "state") == 5, 8000);
        long start = System.currentTimeMillis();
        Emulator.waitFor("the fling over", () -> Emulator.getInt(lift, "state") != 5, 2000);
        long flung = System.currentTimeMillis() - start;
        // The fling must end within 400 ms even with long frames, so its speed does not depend on
        // the frame count.
        assertTrue("flung in " + flung + " ms", flung < 400);
    }
}
