import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Taps: a list row is chosen by a tap and opened by a second; the soft-key labels act as their
 * keys; the level select's drawn arrows and the play footer's drawn corner buttons answer.
 */
public class TouchTest
{
    @Test
    public void tapRowsSoftKeysArrowsAndButtons() throws Exception
    {
        // A played first level, an unlocked second and progress 1 give the level select two
        // entries.
        GameScene scene = Emulator.start(() -> {
            Emulator.writeRecord(18432, Emulator.PLAYED);
            Emulator.writeRecord(14336, new byte[24]);
            Emulator.writeRecord(13313, new byte[]{1, 0});
        });
        Emulator.toMainMenu(scene, false);
        MenuScreen menu = scene.hudPanel;
        int top = Emulator.getInt(menu, "clipY");
        // Row height is the clip height over the visible rows; half a row below the first row's
        // bottom hits the middle of row 1.
        int rowHeight = Emulator.getInt(menu, "clipHeight") / Emulator.getInt(menu, "visibleRows");
        Emulator.tap(scene, 180, top + rowHeight + rowHeight / 2);
        assertEquals(1, menu.menu.selectedItem);
        // A second tap on the selected row opens it, showing page 3.
        Emulator.tap(scene, 180, top + rowHeight + rowHeight / 2);
        assertEquals(3, menu.menu.getPage());
        // A tap in the bottom-right corner acts as the right soft key and returns to page 1.
        Emulator.tap(scene, GameScreen.screenWidth - 5, GameScreen.screenHeight - 5);
        assertEquals(1, menu.menu.getPage());

        // the level select draws its arrows 138 lower, from the bottom of its background
        Emulator.choose(scene, 5);
        Emulator.waitFor("the level select", () -> Emulator.screen(scene) == 11, 3000);
        Sprite[] sprites = (Sprite[]) Emulator.get(menu, "sprites");
        // Arrow y is 138, plus the background's offset from the bottom, plus 70 * (458 - height) /
        // 190, plus the sprite's centre; a 400-pixel screen adds 70 * 58 / 190 = 21.
        int arrowY = 138 + GameScreen.screenHeight - ((Image) Emulator.get(menu, "backgroundImage")).getHeight()
            + 70 * (458 - GameScreen.screenHeight) / 190 + sprites[15].y + sprites[15].height / 2;
        // Sprite 15 is tapped to go left to entry 0, and sprite 17 to go right back to 1.
        Emulator.tap(scene, sprites[15].x + sprites[15].width / 2, arrowY);
        assertEquals(0, menu.getSelectedIndex());
        Emulator.tap(scene, sprites[17].x + sprites[17].width / 2, arrowY);
        assertEquals(1, menu.getSelectedIndex());
        // The bottom-left corner acts as the left soft key and starts the selected level.
        Emulator.tap(scene, 5, GameScreen.screenHeight - 5);
        Emulator.waitPhase(scene, 2, 15000);

        // the corner buttons stand on the footer, which is drawn at the bottom edge
        Sprite[] footer = (Sprite[]) Emulator.get(scene, "footerSprites");
        // The footer's top is the screen height less footer[1]'s height; footer[2]'s offset and
        // half its height place the button's centre.
        int buttonY = GameScreen.screenHeight - footer[1].height + footer[2].y + footer[2].height / 2;
        // The tilt lasts only while pressed, so each press is held until the full angle is
        // reached.
        scene.pointerPressed(GameScreen.screenWidth - footer[2].width / 2, buttonY);
        Emulator.waitFor("the tilt to the right", () -> GameScene.cameraAngle == 21, 2000);
        scene.pointerReleased(GameScreen.screenWidth - footer[2].width / 2, buttonY);
        scene.pointerPressed(footer[2].width / 2, buttonY);
        Emulator.waitFor("the tilt to the left", () -> GameScene.cameraAngle == -21, 3000);
        scene.pointerReleased(footer[2].width / 2, buttonY);
        // The corner buttons tilt without opening the menu; the bottom-right tap then opens the
        // pause menu.
        assertFalse(Emulator.getBool(scene, "menuOpen"));
        Emulator.tap(scene, GameScreen.screenWidth - 5, GameScreen.screenHeight - 5);
        Emulator.waitFor("the pause menu", () -> Emulator.getBool(scene, "menuOpen"), 1000);
    }
}
