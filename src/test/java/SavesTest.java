/*
 * Plays the first level for a second with cheats enabled, finishes it and reads its record as six
 * big-endian ints, checking the time against the game's play clock and the last int against the
 * score formula. It then checks the progress bytes and the second level's 24-byte record, finishes
 * that level without waiting and expects its stored time to be its own, shorter one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Finishing a level saves its record (six ints), raises the progress and unlocks the next level,
 * whose time is its own.
 */
public class SavesTest
{
    @Test
    public void finishSavesRecordAndProgress() throws Exception
    {
        GameScene scene = Emulator.start("Glu-Cheats-Enable: true");
        Emulator.toMainMenu(scene, false);
        Emulator.startFirstLevel(scene);
        // The wait keeps this level's time above the second level's, which is finished at once, so
        // the last assertion can tell the two apart.
        Thread.sleep(1000);
        Emulator.finishLevel(scene);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(Emulator.readRecord(18432)));
        int time = record.readInt();
        assertEquals((int) GameScene.playTimeMillis, time);
        record.readInt();
        record.readInt();
        record.readInt();
        assertEquals(1, record.readInt());
        // For 2500 ms and 3 fruit: 600 - 2 + 300 + 30 = 928.
        assertEquals(600 - time / 1000 + 300 + Emulator.getInt(scene, "resultFruit") * 10, record.readInt());
        assertArrayEquals(new byte[]{1, 0}, Emulator.readRecord(13313));
        assertEquals(24, Emulator.readRecord(14336).length);
        assertEquals(0, Emulator.readRecord(14336)[3]);
        Emulator.press(scene, Emulator.LEFT_SOFT);
        Emulator.waitFor("the level select", () -> Emulator.screen(scene) == 11, 5000);
        Emulator.press(scene, Emulator.FIRE);
        Emulator.waitPhase(scene, 2, 15000);
        Emulator.finishLevel(scene);
        int secondTime = new DataInputStream(new ByteArrayInputStream(Emulator.readRecord(14336))).readInt();
        assertEquals(Emulator.getInt(scene, "resultTime"), secondTime);
        assertTrue(secondTime < time);
    }
}
