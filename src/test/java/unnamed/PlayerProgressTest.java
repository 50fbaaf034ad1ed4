/*
 * Each test builds a fresh PlayerProgress on one shared MIDlet and clears the MIDlet's finished
 * flag. The tests then check how points are clamped and the best kept for each game, how tokens
 * are given for full mana, and the exact bytes that writeStateOf produces and readStateOf accepts.
 * The token and sound state live partly on the MIDlet, so they are read through GameScreen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** PlayerProgress: points, best scores, tokens and the saved format. */
public class PlayerProgressTest {
    private static final Phone phone = Phone.start();
    private PlayerProgress progress;

    @Before
    public void newProgress() {
        progress = new PlayerProgress(phone.midlet);
        // Token tests set the finished flag, so it is cleared before each test.
        GameScreen.setFinished(phone.midlet, false);
    }

    @AfterClass
    public static void quit() {
        phone.quit();
    }

    private void fullGame(int game) {
        PlayerProgress.setSelectedIndex(progress, game);
        // 100 << 8 = 25600 is full mana for the selected game.
        progress.setPoints(100 << 8);
    }

    @Test
    public void pointsStayWithinZeroAndFullAndTheBestIsKept() {
        // Points never go below 0, so -5 from 0 stays 0.
        progress.addPoints(-5);
        assertEquals(0, progress.getPoints());
        progress.addPoints(3000);
        progress.addPoints(-1000);
        assertEquals(2000, progress.getPoints());
        assertEquals(3000, progress.getMaxPoints());
        assertFalse(progress.isComplete());
        // 2000 + 23700 = 25700 is clamped to 25600; that is full, so the progress is complete.
        progress.addPoints(23700);
        assertEquals(25600, progress.getPoints());
        assertEquals(25600, progress.getMaxPoints());
        assertTrue(progress.isComplete());
        // the best is kept per game
        PlayerProgress.setSelectedIndex(progress, 1);
        // Game 1 has its own best, still 0.
        assertEquals(0, progress.getMaxPoints());
    }

    @Test
    public void fullManaInEveryGameGivesTheHintThenOneTokenAGameUpTo99() {
        fullGame(0);
        fullGame(2);
        assertArrayEquals(new int[] {0, 0, 0, 0}, PlayerProgress.getUnlockCounts(progress));
        fullGame(1);
        // Filling the last of the three games counts once in slot 0 without setting finished.
        assertArrayEquals(new int[] {1, 0, 0, 0}, PlayerProgress.getUnlockCounts(progress));
        assertFalse(GameScreen.isFinished(phone.midlet));

        // A second full game 1 counts in slot 2 (game + 1) and sets finished.
        fullGame(1);
        assertArrayEquals(new int[] {1, 0, 1, 0}, PlayerProgress.getUnlockCounts(progress));
        assertTrue(GameScreen.isFinished(phone.midlet));
        // no second token from the same game until the menu starts another
        progress.addPoints(128);
        assertArrayEquals(new int[] {1, 0, 1, 0}, PlayerProgress.getUnlockCounts(progress));

        PlayerProgress.getUnlockCounts(progress)[3] = 99;
        GameScreen.setFinished(phone.midlet, false);
        // Slot 3 holds game 2's tokens and stops at 99.
        fullGame(2);
        assertEquals(99, PlayerProgress.getUnlockCounts(progress)[3]);
    }

    @Test
    public void savedStateIsTheSoundFlagTheHintAndEachGamesTokensAndBest() throws Exception {
        GameScreen.setSoundOn(phone.midlet, false);
        int[] tokens = PlayerProgress.getUnlockCounts(progress);
        tokens[0] = 1;
        tokens[2] = 7;
        PlayerProgress.setSelectedIndex(progress, 2);
        progress.setPoints(9000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The expected layout is one boolean for sound, then four ints of token counts, then three
        // ints of best points, one per game. That is 1 + 7 * 4 = 29 bytes with nothing after.
        PlayerProgress.writeStateOf(progress, new DataOutputStream(bytes));

        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertFalse(saved.readBoolean());
        int[] values = new int[7];
        for (int i = 0; i < values.length; i++) {
            values[i] = saved.readInt();
        }
        assertArrayEquals(new int[] {1, 0, 0, 7, 0, 0, 9000}, values);
        assertEquals(-1, saved.read());

        // Sound is turned on first, so only the load can turn it off again.
        GameScreen.setSoundOn(phone.midlet, true);
        PlayerProgress loaded = new PlayerProgress(phone.midlet);
        PlayerProgress.readStateOf(loaded, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertFalse(GameScreen.isSoundOn(phone.midlet));
        assertArrayEquals(tokens, PlayerProgress.getUnlockCounts(loaded));
        assertArrayEquals(new int[] {0, 0, 9000}, (int[]) Phone.get(loaded, "maxPoints"));
    }

    @Test
    public void aCutShortSaveLoadsNothingAndFails() {
        int[] tokens = PlayerProgress.getUnlockCounts(progress);
        Arrays.fill(tokens, 5);
        // Nine bytes: the flag, two ints (2 and 3) and one stray byte, far short of 29, so reading
        // runs out with an EOFException.
        byte[] cut = {1, 0, 0, 0, 2, 0, 0, 0, 3};
        try {
            PlayerProgress.readStateOf(progress, new DataInputStream(new ByteArrayInputStream(cut)));
            fail("a cut-short save loads");
        } catch (Exception e) {
            assertTrue(e instanceof EOFException);
        }
        // The test expects every count to read 0 afterwards, neither the 5s set before nor the 2
        // and 3 in the bytes.
        assertArrayEquals(new int[] {0, 0, 0, 0}, tokens);
        assertFalse(GameScreen.isSoundOn(phone.midlet));
    }
}
