import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Glu-Locale multi: the six languages are listed, and a choice loads and applies its table. */
public class LanguageChoiceTest
{
    @Test
    public void choiceLoadsItsStringTable() throws Exception
    {
        GameScene scene = Emulator.start("Glu-Locale: multi");
        Emulator.waitFor("the language list", () -> Emulator.screen(scene) == 17, 15000);
        assertEquals(6, scene.hudPanel.menu.itemCount);
        // From the first language, one DOWN picks the second, French.
        Emulator.press(scene, Emulator.DOWN);
        Emulator.press(scene, Emulator.FIRE);
        Emulator.waitFor("the sound question", () -> Emulator.screen(scene) == 10, 8000);
        assertEquals("fr", Emulator.get(GameScene.class, "languageCode"));
        // French loads string table 1047; German gives 1049 in JadPropertiesTest.
        assertEquals(1047, Emulator.getInt(scene, "stringTableId"));
    }
}
