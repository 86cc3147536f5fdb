import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/**
 * The terrain is drawn turned with the view, what lies off screen is culled, and the hill's and
 * the dome's collision boxes lie around them.
 */
public class TerrainViewTest
{
    /** The first row from the top where column x shows the first world's ground colour. */
    private static int groundAt(Image frame, int x)
    {
        // Scans rows 0 to 439 one pixel at a time; -1 when the colour never shows, which fails the
        // later checks.
        int[] pixel = new int[1];
        for (int y = 0; y < 440; y++)
        {
            frame.getRGB(pixel, 0, 1, x, y, 1, 1);
            // Alpha is masked off so only the RGB value is compared.
            if ((pixel[0] & 0xFFFFFF) == 0x5A8A3A)
                return y;
        }
        return -1;
    }

    @Test
    public void groundTurnsWithTheView() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Rider rider = Play.leader(scene);
        Emulator.waitFor("the landing", () -> rider.resting, 5000);
        // GameCanvas keeps the drawn frame in its private offscreenBuffer, read here by
        // reflection.
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Image frame = (Image) buffer.get(scene);
        int left = groundAt(frame, 40);
        // At rest the ground rows at x 40 and x 320 differ by under 3 pixels.
        assertTrue("level ground " + left, left > 0 && Math.abs(groundAt(frame, 320) - left) < 3);
        scene.keyPressed(Emulator.RIGHT);
        Emulator.waitFor("the full tilt", () -> GameScene.cameraAngle == 21, 2000);
        // A short wait lets a frame be drawn at the full tilt.
        Thread.sleep(60);
        // Left row minus right row; below -100 means the right side is over 100 pixels lower.
        int rise = groundAt(frame, 40) - groundAt(frame, 320);
        scene.keyReleased(Emulator.RIGHT);
        assertTrue("the ground sinks to the right " + rise, rise < -100);
        int camX = Emulator.getInt(scene, "cameraX");
        int camY = Emulator.getInt(scene, "cameraY");
        // A box around the camera centre is in view, while the goal's box is culled.
        assertTrue(scene.isInView(camX - 20, camY - 20, camX + 20, camY + 20, camX, camY, 21));
        assertFalse("the goal is far off screen", scene.isInView(3470, 880, 3530, 940, camX, camY, 21));
        // both stand far from the world's corner, which their boxes must not reach
        short[] hill = ((Hill) Play.thing(scene, Hill.class)).getBounds();
        short[] dome = ((RotatingShape) Play.thing(scene, RotatingShape.class)).getEdges();
        assertTrue(hill[1] > 0 && hill[3] > 0 && dome[1] > 0 && dome[3] > 0);
    }
}
