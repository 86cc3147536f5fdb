import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Each fruit on the slope becomes a loose rider that the leader takes in; fire splits it into
 * riders of one member each, and holding the left soft key gathers them into one again.
 */
public class SplitMergeTest
{
    @Test
    public void fruitMergesFireSplitsHoldGathers() throws Exception
    {
        GameScene scene = Play.firstLevel(false);
        Rider leader = Play.leader(scene);
        Thread.sleep(500);
        // A loose rider put on the slope at (560, 826) is taken in by the leader, raising its
        // count to 2.
        Play.put(scene, 560, 826);
        Emulator.waitFor("the first fruit taken in", () -> leader.count == 2, 2000);
        Play.put(scene, 700, 863);
        Emulator.waitFor("the second", () -> leader.count == 3 && Play.riders(scene).size() == 1, 2000);
        assertEquals(2, Emulator.getInt(scene, "fruitCount"));
        // The split is pressed once the leader rests; state 2 is read at once, and the three
        // riders appear later.
        Emulator.waitFor("a rest", () -> leader.resting, 5000);
        Emulator.press(scene, Emulator.FIRE);
        assertEquals(2, leader.state());
        Emulator.waitFor("the split", () -> Play.riders(scene).size() == 3, 3000);
        for (int i = 0; i < 3; i++)
            assertEquals(40960, ((Rider) Play.riders(scene).elementAt(i)).radius);
        Emulator.hold(scene, Emulator.LEFT_SOFT, 3000);
        Emulator.waitFor("gathered", () -> Play.riders(scene).size() == 1, 3000);
        assertEquals(3, leader.count);
    }
}
