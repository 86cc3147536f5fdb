/*
 * Starts the first level with hints off and watches the per-slot bytes in lastButtonStates while
 * keys and a tap come in. Slot 22 follows RIGHT, slot 21 the '5' key, and slot 8 a tap on the play
 * area.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Keys reach their slots pressed, held and released; a tap's slot 8 is not wiped. */
public class KeysTest
{
    @Test
    public void keyStatesByFrame() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.toMainMenu(scene, false);
        // the first level's opening hint would hold the tilt
        GameScene.hintsOn = false;
        Emulator.startFirstLevel(scene);
        byte[] keys = (byte[]) Emulator.get(scene, "lastButtonStates");
        scene.keyPressed(Emulator.RIGHT);
        // Bit 64 marks a key being held.
        Emulator.waitFor("the tilt key held", () -> (keys[22] & 64) != 0, 1000);
        Emulator.waitFor("the tilt", () -> GameScene.cameraAngle > 0, 2000);
        scene.keyReleased(Emulator.RIGHT);
        // The sign bit, tested with -128, marks the release; the whole byte returns to 0 once the
        // key is quiet.
        Emulator.waitFor("the release", () -> (keys[22] & -128) != 0, 1000);
        Emulator.waitFor("a quiet key", () -> keys[22] == 0, 1000);
        scene.keyPressed('5');
        // A press shows in the low six bits, mask 63.
        Emulator.waitFor("the fire key", () -> (keys[21] & 63) != 0, 1000);
        scene.keyReleased('5');
        scene.pointerPressed(180, 200);
        Emulator.waitFor("the tap on the play area", () -> (keys[8] & 64) != 0, 1000);
        scene.pointerReleased(180, 200);
        // The tap must leave play in phase 2 rather than open anything.
        assertTrue(Emulator.phase(scene) == 2);
    }
}
