import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rider drops onto the ground, the first hint opens, it jumps, rolls left against the wall
 * and stops there, then rolls right down the slope on its surface.
 */
public class RollTest
{
    @Test
    public void dropJumpRollOnTheEdges() throws Exception
    {
        GameScene scene = Play.firstLevel(true);
        Rider rider = Play.leader(scene);
        Emulator.waitFor("the first hint", () -> Emulator.getInt(scene, "hintStage") == 3, 5000);
        assertEquals(scene.getString(48), ((NamedHotspot) Emulator.get(scene, "hint")).getLabel());
        assertTrue(rider.grounded);
        // Positions carry 12 fraction bits, so a shift by 12 gives world units; the ground is at
        // 790.
        assertEquals(790, rider.y >> 12);
        Emulator.press(scene, Emulator.FIRE);
        Emulator.waitFor("the hint closed", () -> Emulator.get(scene, "hint") == null, 3000);
        // Key '2' jumps; the rider must rise above 780 and then land.
        scene.keyPressed('2');
        scene.keyReleased('2');
        Emulator.waitFor("the jump", () -> rider.y >> 12 < 780, 1000);
        Emulator.waitFor("the landing", () -> rider.grounded, 2000);
        Emulator.hold(scene, Emulator.LEFT, 2000);
        // Against the wall at x 0 the centre stops one radius off it: 10, within 1.
        assertEquals("stopped one radius off the wall at x 0", 10, rider.x >> 12, 1);
        scene.keyPressed(Emulator.RIGHT);
        Emulator.waitFor("the slope from (420, 800) to (800, 900)", () -> rider.x >> 12 > 520, 5000);
        int x = rider.x >> 12;
        int y = rider.y >> 12;
        scene.keyReleased(Emulator.RIGHT);
        // Slope height is 800 plus a rise of 100 per 380 from x 420, less the radius; at x 610,
        // 800 + 50 - 10 = 840.
        assertEquals("on the surface", 800 + (x - 420) * 100 / 380 - rider.radius / 4096, y, 3);
    }
}
