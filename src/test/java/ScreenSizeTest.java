/*
 * Starts the emulator at 480 by 360, so the game opens in dual mode with its overlay image, then
 * resizes the device display to portrait, where dual mode ends and the menu can be reached, and
 * back to landscape, where dual mode returns and the frame count stops rising.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** A landscape start shows the overlay; the turn to portrait goes on to the menu, and back waits. */
public class ScreenSizeTest
{
    @Test
    public void landscapeStartTurnedToPortraitAndBack() throws Exception
    {
        Emulator.width = "480";
        Emulator.height = "360";
        GameScene scene = Emulator.start();
        assertTrue(Emulator.getBool(scene, "dualMode"));
        assertNotNull(Emulator.get(scene, "dualImage"));
        Emulator.waitFor("the game on screen", scene::isShown, 5000);
        turn(360, 480);
        assertFalse(Emulator.getBool(scene, "dualMode"));
        Emulator.toMainMenu(scene, false);
        turn(480, 360);
        assertTrue(Emulator.getBool(scene, "dualMode"));
        int frames = Emulator.getInt(scene, "frameCount");
        Thread.sleep(300);
        // An unchanged frame count over 300 ms shows the game loop standing still.
        assertTrue("the game waits behind the overlay", Emulator.getInt(scene, "frameCount") == frames);
    }

    /** As the window's Resize does. */
    private static void turn(int width, int height) throws Exception
    {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        // The pause gives the game time to take in the new size before the caller asserts on it.
        Thread.sleep(300);
    }
}
