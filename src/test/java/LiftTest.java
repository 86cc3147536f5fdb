import org.junit.Test;

/** A single rider dropped onto the lift is seated, raised and flung up, and the lift sinks back. */
public class LiftTest
{
    @Test
    public void liftSeatsRaisesAndFlings() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Thread.sleep(500);
        Rider rider = Play.put(scene, 2820, 850);
        Emulator.waitFor("seated", () -> rider.state() == 6 && rider.seated, 2000);
        Emulator.waitFor("raised", () -> rider.y >> 12 < 900, 5000);
        Emulator.waitFor("flung", () -> rider.state() == 0 && rider.velY < 0, 5000);
        Emulator.waitFor("high up", () -> rider.y >> 12 < 500, 2000);
        Object lift = Emulator.get(Emulator.get(scene, "level"), "car");
        Emulator.waitFor("the lift back at rest", () -> Emulator.getInt(lift, "state") == 0, 3000);
    }
}
