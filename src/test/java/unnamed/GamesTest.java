/*
 * Each test drives the real MIDlet through Phone: it leaves the splash, opens one of the three
 * games by its menu item, and then either steps frames or presses keys. It reads and writes the
 * game loop's private fields by reflection to check points, score and state. Points count mana in
 * units of 256 a step, and 100 << 8 = 25600 is full. The tests treat state 2 as play, 6 as the
 * game's own pause and 4 as the end before the menu comes back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The jobs of the three games and of pausing, through the running MIDlet. */
public class GamesTest {
    /**
     * Index is the key's digit. A letter's position in the string, plus one, is how many presses
     * multi-tap needs for it.
     */
    private static final String[] KEYPAD = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};

    /**
     * JUnit builds a new instance for each test method, so each test gets its own MIDlet on a
     * record store that Phone.start has emptied.
     */
    private final Phone phone = Phone.start();

    @After
    public void quit() {
        // Ends the MIDlet without saving and wakes the frame lock, so the game thread does not
        // stay parked between tests.
        phone.quit();
    }

    private int points() {
        // Mana in 1/256 units, so 128 is half a step and 25600 is full.
        return phone.progress().getPoints();
    }

    private int field(String name) {
        return (Integer) Phone.get(phone.loop(), name);
    }

    /** The oldest letter still on its way, or null. */
    private Letter oldestLetter(WordGame game) {
        // Reads the index into the game's letters array; a negative index means no letter is
        // tracked.
        int oldest = (Integer) Phone.get(game, "oldest");
        Letter letter = oldest < 0 ? null : ((Letter[]) Phone.get(game, "letters"))[oldest];
        // A letter whose mode is 4 is treated as no longer on its way, so it also yields null.
        return letter != null && (Integer) Phone.get(letter, "mode") != 4 ? letter : null;
    }

    /** Multi-tap: the key that holds the letter, pressed once for each place it stands at. */
    private void typeLetter(char letter) {
        for (int key = 0; key < KEYPAD.length; key++) {
            // indexOf gives -1 on keys without the letter, so their inner loop runs zero times.
            // Only the one key holding the letter is pressed; for example 'B' in "ABC2" has index
            // 1, so key 2 is pressed twice.
            for (int i = 0; i <= KEYPAD[key].indexOf(letter); i++) {
                // '0' + key is the character code of the digit key, as the canvas receives it.
                phone.press('0' + key);
            }
        }
    }

    @Test
    public void wordGameScoresTypedLettersAndLosesManaToMissesAndLostLetters() {
        phone.toMenu();
        phone.open(0);
        phone.untilState("state", 2, 100);
        WordGame game = (WordGame) Phone.get(phone.loop(), "wordGame");
        phone.until("a letter", () -> oldestLetter(game) != null, 100);
        Letter first = oldestLetter(game);
        // Kept as a string so that it can be compared with the position after five frames, which
        // must differ because the letter moves.
        String at = Phone.get(first, "posX") + "," + Phone.get(first, "posY");
        phone.step(5);
        assertNotEquals(at, Phone.get(first, "posX") + "," + Phone.get(first, "posY"));

        int before = points();
        typeLetter(first.getLetter());
        // Ten frames give the game time to act on the presses before the points are read.
        phone.step(10);
        assertEquals(before + 128, points());
        assertEquals(1, field("score"));

        phone.until("a letter", () -> oldestLetter(game) != null, 100);
        before = points();
        // Picks a letter other than the oldest one ('B' if it is 'A'); the test expects this to
        // count as a miss costing 64.
        typeLetter(oldestLetter(game).getLetter() == 'A' ? 'B' : 'A');
        phone.step(10);
        assertEquals(before - 64, points());

        // Copied into a local that is never reassigned, so the lambda below can use it. The only
        // loss left is a letter running out, which costs 256.
        int left = points();
        phone.until("a letter at the end of its path", () -> points() < left, 400);
        assertEquals(left - 256, points());
    }

    @Test
    public void wordGameRisesALevelWithTheManaAndEndsWithoutIt() throws Exception {
        phone.toMenu();
        phone.open(0);
        phone.untilState("state", 2, 100);
        // At most 5000 frames. While playing with a letter on its way, the test types it and waits
        // ten frames; otherwise it steps a single frame.
        for (int frame = 0; frame < 5000 && field("level") == 1; frame++) {
            Letter letter = oldestLetter((WordGame) Phone.get(phone.loop(), "wordGame"));
            if (field("state") == 2 && letter != null) {
                typeLetter(letter.getLetter());
                phone.step(10);
            } else {
                phone.step(1);
            }
        }
        assertEquals(2, field("level"));
        // 25 << 8 = 6400, a quarter of the full 25600.
        assertTrue(points() >= 25 << 8);
        // where the two levels' maps differ, the background holds the new map alone
        phone.untilState("state", 3, 1);
        // 20.map is compared with 21.map, the map of the next level, both taken from the same
        // resource pack.
        Object[] maps = GameMidlet.loadResources("/0.bin", new String[] {"20.map", "21.map"});
        byte[] last = (byte[]) maps[0], next = (byte[]) maps[1];
        Bitmap alone = Bitmap.createBlank(128, 120);
        // The first three map bytes are skipped. The cells are 16 by 15 tiles of 8 by 8 pixels,
        // which fills the 128 by 120 bitmap.
        TileMap.drawTileMap(alone.getPainter(), 0, 0, 128, 120, 0, 0, Arrays.copyOfRange(next, 3, next.length), 16, 15,
                (Bitmap) Phone.get(phone.loop(), "tileImage"), 8, 8);
        int[] expected = Phone.pixels(alone);
        int[] background = Phone.pixels((Bitmap) Phone.get(phone.loop(), "background"));
        for (int cell = 0; cell < 16 * 15; cell++) {
            // The centre pixel of the cell: row cell / 16 * 8 + 4, column cell % 16 * 8 + 4. Cell
            // 17 gives row 12 and column 12, so index 12 * 128 + 12 = 1548.
            int pixel = (cell / 16 * 8 + 4) * 128 + cell % 16 * 8 + 4;
            // Only cells that differ between the maps are checked, since any others look the same
            // whichever map is drawn.
            if (last[cell + 3] != next[cell + 3]) {
                assertEquals("cell " + cell, expected[pixel], background[pixel]);
            }
        }

        // With no more typing the mana runs out, and the test expects state 4 with zero points.
        phone.until("game over", () -> field("state") == 4, 4000);
        assertEquals(0, points());
        phone.untilMenu(40);
        assertEquals(0, phone.cursor());
    }

    /** A fox waiting to be stopped. */
    private static boolean up(Reel fox) {
        // State 4 is when a key stops this fox; the tests press only then.
        return (Integer) Phone.get(fox, "state") == 4;
    }

    /** A good fox: stopping it is a hit. */
    private static boolean good(Reel fox) {
        return (Integer) Phone.get(fox, "outcome") == 0;
    }

    @Test
    public void foxGameStopsFoxesWithKeys1To9AndEndsAfterThreeHits() {
        phone.toMenu();
        phone.open(1);
        phone.untilState("state", 2, 100);
        Reel[] foxes = (Reel[]) Phone.get(phone.loop(), "foxes");
        int badStopped = 0;
        for (int frame = 0; frame < 20000 && field("state") == 2; frame++) {
            for (int i = 0; i < foxes.length; i++) {
                boolean good = good(foxes[i]);
                // good foxes are let go until a bad one has been stopped
                if (up(foxes[i]) && (badStopped > 0 || !good)) {
                    int before = points();
                    int hits = field("hits");
                    // Fox i answers to key '1' + i, so foxes[0] is key 1.
                    phone.press('1' + i);
                    // Stopping a good fox costs 256 and counts a hit; stopping a bad one gains 64.
                    assertEquals(before + (good ? -256 : 64), points());
                    assertEquals(hits + (good ? 1 : 0), field("hits"));
                    badStopped += good ? 0 : 1;
                }
            }
            phone.step(1);
        }
        assertTrue(badStopped > 0);
        assertEquals(3, field("hits"));
        assertEquals(0, field("misses"));
        phone.untilMenu(100);
        assertEquals(1, phone.cursor());
    }

    /**
     * No key is pressed, so every bad fox goes unstopped until the third miss; no good fox is
     * stopped, so hits stays 0.
     */
    @Test
    public void foxGameEndsAfterThreeMissedBadFoxes() {
        phone.toMenu();
        phone.open(1);
        phone.untilState("state", 2, 100);
        phone.until("three misses", () -> field("misses") == 3, 20000);
        assertEquals(0, field("hits"));
        phone.untilMenu(100);
    }

    @Test
    public void foxGameEndsWhenTwoGoodFoxesStoppedInOneFrameTakeTheHitsPastThree() {
        phone.toMenu();
        phone.open(1);
        phone.untilState("state", 2, 100);
        Reel[] foxes = (Reel[]) Phone.get(phone.loop(), "foxes");
        int stopped = 0;
        for (int frame = 0; frame < 20000 && field("hits") < 3; frame++) {
            int goodUp = 0;
            for (Reel fox : foxes) {
                goodUp += up(fox) && good(fox) ? 1 : 0;
            }
            // bad foxes are stopped so that none is missed; good ones alone up to two hits, then
            // two or more in the same frame
            boolean stopGood = field("hits") < 2 ? goodUp == 1 : goodUp >= 2;
            for (int i = 0; i < foxes.length; i++) {
                if (up(foxes[i]) && (!good(foxes[i]) || stopGood)) {
                    phone.press('1' + i);
                }
            }
            // Read right after the presses and before the frame runs; the frame then brings the
            // field back to 3.
            stopped = field("hits");
            phone.step(1);
        }
        assertTrue(stopped > 3);
        // the life strip shows three hits
        assertEquals(3, field("hits"));
        // untilState with one frame checks now and after at most one step, so state 7 must follow
        // the presses at once.
        phone.untilState("state", 7, 1);
        phone.untilState("state", 4, 40);
        phone.untilMenu(100);
        assertEquals(1, phone.cursor());
    }

    /** Sends the ball straight into the right goal (for the player) or the left one. */
    private void shoot(boolean right) {
        PaddleGameScene game = (PaddleGameScene) phone.loop();
        int[] lanes = (int[]) Phone.get(game, "laneY");
        // Moves paddles 0 and 3 to row 51, leaving open the ball's path at row 30.
        lanes[0] = lanes[3] = 51;
        // Positions are in 1/256 pixel, so 105 << 8 = 26880 is pixel 105. The speed of 768 is
        // three pixels a frame.
        Phone.set(game, "ballX", (right ? 105 : 20) << 8);
        Phone.set(game, "ballY", 30 << 8);
        Phone.set(game, "angle", right ? 0 : 180);
        Phone.set(game, "velX", right ? 768 : -768);
        Phone.set(game, "velY", 0);
        phone.untilState("state", 3, 10);
    }

    @Test
    public void paddleGameMovesThePlayersPaddlesScoresGoalsAndEndsWithoutMana() {
        phone.toMenu();
        phone.open(2);
        phone.untilState("state", 2, 100);
        int[] lanes = (int[]) Phone.get(phone.loop(), "laneY");
        phone.hold('8', 3);
        // Both player lanes move together under one key.
        assertEquals(46, lanes[0]);
        assertEquals(46, lanes[1]);
        phone.hold(-1, 2);
        // Two frames of key -1 bring both lanes back four rows, two a frame.
        assertEquals(42, lanes[0]);
        assertEquals(42, lanes[1]);

        shoot(true);
        assertEquals(1, field("playerScore"));
        // A goal for the player puts points at 20 << 8 = 5120.
        assertEquals(20 << 8, points());
        phone.untilState("state", 2, 50);
        shoot(false);
        assertEquals(1, field("enemyScore"));
        // A goal against puts points at 16 << 8, so it costs 4 << 8 = 1024.
        assertEquals(16 << 8, points());

        // Four more goals against take 4096 down by 1024 each, reaching 0, which ends the game.
        for (int goals = 0; goals < 4; goals++) {
            phone.untilState("state", 2, 50);
            shoot(false);
        }
        phone.untilState("state", 4, 20);
        assertEquals(0, points());
        phone.untilMenu(40);
        assertEquals(2, phone.cursor());
    }

    @Test
    public void hashPausesAGameAndHidingTheCanvasPausesTheApp() throws InterruptedException {
        phone.toMenu();
        phone.open(2);
        phone.untilState("state", 2, 100);
        phone.press('#');
        phone.step(5);
        // '#' puts the game in state 6, and '5' below brings it back to 2.
        assertEquals(6, field("state"));
        phone.press('5');
        phone.step(1);
        assertEquals(2, field("state"));

        Display display = Display.getDisplay(phone.midlet);
        // Showing a Form hides the canvas. Each wait polls up to 200 times, 10 ms apart.
        display.setCurrent(new Form("call"));
        for (int i = 0; i < 200 && !GameMidlet.isPaused(phone.midlet); i++) {
            Thread.sleep(10);
        }
        assertTrue(GameMidlet.isPaused(phone.midlet));
        display.setCurrent(phone.canvas);
        for (int i = 0; i < 200 && GameMidlet.isPaused(phone.midlet); i++) {
            Thread.sleep(10);
        }
        assertFalse(GameMidlet.isPaused(phone.midlet));
        phone.step(5);
        // After the app resumes, the game itself is still in its pause state and waits for a key.
        assertEquals(6, field("state"));
        // The key code -5 resumes it as '5' did.
        phone.press(-5);
        phone.step(1);
        assertEquals(2, field("state"));
    }
}
