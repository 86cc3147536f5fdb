import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** With the control property off, holding both tilt keys charges a jump and letting both go throws it. */
public class BothKeysJumpTest
{
    @Test
    public void bothTiltKeysJump() throws Exception
    {
        // The extra JAD line turns the control property off, which the next line checks.
        GameScene scene = Play.firstLevel(false, "LocoRoco-Control: false");
        assertFalse(GameScene.boostEnabled);
        Rider rider = Play.leader(scene);
        Emulator.waitFor("the landing", () -> rider.resting, 5000);
        scene.keyPressed(Emulator.LEFT);
        scene.keyPressed(Emulator.RIGHT);
        Emulator.waitFor("a charge", () -> Emulator.getInt(scene, "jumpCharge") > 0, 2000);
        scene.keyReleased(Emulator.LEFT);
        scene.keyReleased(Emulator.RIGHT);
        // Negative velY is upward; below -2000 means the jump was thrown.
        Emulator.waitFor("the jump", () -> rider.velY < -2000, 1000);
    }
}
