import java.util.Vector;

/** The first level's riders and things, for the play tests. */
final class Play
{
    /** From a first start, with these JAD lines added, to the first level, with the hints on or off. */
    static GameScene firstLevel(boolean hints, String... properties) throws Exception
    {
        // The given JAD lines are added to the start.
        GameScene scene = Emulator.start(properties);
        // hintsOn is static and is set before the menu, so the first level uses it.
        GameScene.hintsOn = hints;
        Emulator.toMainMenu(scene, false);
        Emulator.startFirstLevel(scene);
        return scene;
    }

    static Vector riders(GameScene scene) throws Exception
    {
        return (Vector) Emulator.get(scene, "riders");
    }

    static Rider leader(GameScene scene) throws Exception
    {
        // Element 0 is the leader; GroupTest checks that it survives the other riders being
        // dropped.
        return (Rider) riders(scene).elementAt(0);
    }

    /** Sets the leader still at a world pixel. */
    static Rider put(GameScene scene, int x, int y) throws Exception
    {
        Rider rider = leader(scene);
        // Zeroed velocities make the rider start still at the new spot.
        rider.velX = rider.velY = 0;
        // Pixels shifted by 12 give the fixed point; for example, 1460 becomes 5980160.
        rider.x = x << 12;
        rider.y = y << 12;
        return rider;
    }

    /** The first thing of this class in the level. */
    static Object thing(GameScene scene, Class<?> type) throws Exception
    {
        Vector things = (Vector) Emulator.get(Emulator.get(scene, "level"), "things");
        for (int i = 0; i < things.size(); i++)
        {
            if (type.isInstance(things.elementAt(i)))
                return things.elementAt(i);
        }
        // null when the level has no thing of that class.
        return null;
    }
}
