import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The figure jumps away when a rider touches it; the creature chases a rider that comes near and
 * is knocked out by one rolling fast into it, even far from where it set off, which gives a medal.
 */
public class ActorsTest
{
    @Test
    public void figureJumpsCreatureKnockedOut() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Swinger figure = (Swinger) Play.thing(scene, Swinger.class);
        Enemy creature = (Enemy) Play.thing(scene, Enemy.class);
        // Lets the level run before the figure's idle state is checked.
        Thread.sleep(500);
        assertEquals(0, figure.getState());
        Play.put(scene, 2550, 990);
        Emulator.waitFor("the jump", () -> figure.getState() == 1, 1000);
        Emulator.waitFor("gone", () -> figure.getState() == 2, 2000);
        assertEquals(1, creature.getState());
        Play.put(scene, 1800, 900).velX = 3000;
        scene.keyPressed(Emulator.RIGHT);
        Emulator.waitFor("the chase", () -> creature.getState() == 2, 2000);
        // knocked out 250 px from where it set off, it falls all the same
        int far = (Emulator.getInt(creature, "startX") >> 12) + 250;
        Play.put(scene, far, creature.y >> 12).velX = 3000;
        // The creature is moved as well, so the fast rider meets it at that far spot.
        creature.x = far << 12;
        Emulator.waitFor("the fall", () -> creature.getState() == 5, 2000);
        // RIGHT stays held from the chase until the creature is down.
        scene.keyReleased(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt(GameScene.class, "medalCount"));
    }
}
