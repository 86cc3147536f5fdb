import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Music: the menu track, the world's track in play, the one-shot track at the goal, none in pause. */
public class MusicTest
{
    @Test
    public void tracksByPhase() throws Exception
    {
        GameScene scene = Emulator.start("Glu-Cheats-Enable: true");
        Emulator.toMainMenu(scene, true);
        assertEquals(0, Emulator.music(scene));
        Emulator.startFirstLevel(scene);
        Emulator.waitFor("the world track", () -> Emulator.music(scene) == 1, 3000);
        // With cheats enabled, holding the left soft key in play reaches the goal.
        scene.keyPressed(Emulator.LEFT_SOFT);
        Emulator.waitFor("the goal track", () -> Emulator.music(scene) == 2, 3000);
        scene.keyReleased(Emulator.LEFT_SOFT);
        Emulator.waitPhase(scene, 9, 5000);
        // The right soft key opens the pause menu from the results.
        Emulator.press(scene, Emulator.RIGHT_SOFT);
        Emulator.waitFor("the pause menu", () -> Emulator.getBool(scene, "menuOpen"), 3000);
        // No track plays while the pause menu is open.
        assertEquals(-1, Emulator.music(scene));
    }
}
