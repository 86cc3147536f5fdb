/*
 * Puts the leader still on flat ground, holds right until the camera angle reaches 21 and checks
 * that the rider rolls right and the camera passes x 200; on release the angle swings back to 0,
 * and a left tilt reaches -21.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Holding a tilt key turns the world, the camera and gravity; let go, the world swings back. */
public class TiltTest
{
    @Test
    public void tiltTurnsViewAndGravity() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Thread.sleep(500);
        Rider rider = Play.put(scene, 200, 790);
        scene.keyPressed(Emulator.RIGHT);
        Emulator.waitFor("the full tilt", () -> GameScene.cameraAngle == 21, 2000);
        assertTrue("rolling right on flat ground", rider.velX > 0);
        assertTrue(Emulator.getInt(scene, "cameraX") > 200);
        scene.keyReleased(Emulator.RIGHT);
        Emulator.waitFor("level again", () -> GameScene.cameraAngle == 0, 3000);
        scene.keyPressed(Emulator.LEFT);
        Emulator.waitFor("the tilt the other way", () -> GameScene.cameraAngle == -21, 2000);
        scene.keyReleased(Emulator.LEFT);
        // Right after release the angle still reads -21, so the swing back is not instant.
        assertEquals(-21, GameScene.cameraAngle);
    }
}
