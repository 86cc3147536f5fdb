import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Taps: a list row is chosen by a tap and opened by a second; the soft-key corners act as keys. */
public class TouchTest
{
    @Test
    public void tapRowsAndSoftKeys() throws Exception
    {
        GameScene scene = Emulator.start();
        Emulator.toMainMenu(scene, false);
        MenuScreen menu = scene.hudPanel;
        int top = Emulator.getInt(menu, "clipY");
        int rowHeight = Emulator.getInt(menu, "clipHeight") / Emulator.getInt(menu, "visibleRows");
        Emulator.tap(scene, 180, top + rowHeight + rowHeight / 2);
        assertEquals(1, menu.menu.selectedItem);
        Emulator.tap(scene, 180, top + rowHeight + rowHeight / 2);
        assertEquals(3, menu.menu.getPage());
        Emulator.tap(scene, GameScreen.screenWidth - 5, GameScreen.screenHeight - 5);
        assertEquals(1, menu.menu.getPage());
    }
}
