import org.junit.Test;

/** A level whose resource is missing loads as an empty world: the riders fall out and the level fails. */
public class MissingLevelTest
{
    @Test
    public void missingLevelFailsCleanly() throws Exception
    {
        // Id 1 names no level, so the first level loads as an empty world.
        GameScene.LEVEL_RECORD_IDS[0] = 1;
        GameScene scene = Play.firstLevel(false);
        Emulator.waitPhase(scene, 10, 5000);
    }
}
