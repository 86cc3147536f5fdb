import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The JAD properties take effect where the game reads them. */
public class JadPropertiesTest
{
    @Test
    public void propertiesTakeEffect() throws Exception
    {
        GameScene scene = Emulator.start("Glu-Wap-Type: 2", "Glu-Softkey-Reverse: true", "Glu-Upsell-Enabled: TRUE",
            "Glu-Upsell-URL: http://localhost/more", "Glu-Use-Double-Buffer: true", "Glu-Idle-Threshold: 5000",
            "Glu-Left-Key-Code: -21", "Glu-Right-Key-Code: -22", "Glu-Locale: de", "Glu-Cheats-Enable: true",
            "Glu-Ignore-Notify: true");
        Emulator.waitPhase(scene, 1, 15000);
        assertEquals(-22, GameScreen.keyCodeMap[27]);
        assertEquals(-21, GameScreen.keyCodeMap[29]);
        // With the soft keys reversed, "No" is the left label.
        assertEquals("No", Emulator.softKeys(scene)[0]);
        // Glu-Idle-Threshold becomes slowFrameMillis.
        assertEquals(5000, Emulator.getInt(GameScene.class, "slowFrameMillis"));
        // Glu-Use-Double-Buffer creates the buffer image.
        assertNotNull(Emulator.get(GameScene.class, "bufferImage"));
        // Glu-Locale de selects string table 1049; French gives 1047 in LanguageChoiceTest.
        assertEquals(1049, Emulator.getInt(scene, "stringTableId"));
        assertTrue(Emulator.getBool(GameScene.class, "allowQuit"));
        // reversed: the JAD's left key is under the left label, "No", and declines the sound
        Emulator.waitFor("the sound question", () -> Emulator.screen(scene) == 10, 5000);
        // -21 is the JAD's left key code, pressed directly.
        Emulator.press(scene, -21);
        Emulator.waitFor("the intro", () -> Emulator.screen(scene) == 8, 8000);
        assertFalse(scene.musicOn);
        // the upsell link is on the main menu
        while (Emulator.screen(scene) != 2)
            Emulator.press(scene, Emulator.FIRE);
        // With the upsell enabled, "More games" is the second item on the main page.
        assertEquals("More games", scene.hudPanel.menu.getPageItems()[1]);
        // ignored notifications leave the game running
        Emulator.midlet().pauseApp();
        // -1 is the running state, the same value LaunchTest sees after a resume.
        assertEquals(-1, Emulator.getInt(scene, "threadState"));
    }
}
