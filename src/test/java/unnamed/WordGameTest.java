/*
 * Checks how Letter moves along the byte paths loaded from the archive's map entries, and how
 * WordGame matches a typed letter. A letter's mode field changes at arrow tiles and drops to 0 at
 * the end tile, which costs 256 points and sets the screen's hurt flag. A match is accepted only
 * for the letter that was placed on the path first: a wrong guess costs 64 and a right one earns
 * 128. Each test begins with 2560 points and level 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** Letter's moves along the letter paths, and WordGame's matching of the typed letter. */
public class WordGameTest {
    private static final Phone phone = Phone.start();
    private PlayerProgress progress;
    private WordGameScene screen;

    @Before
    public void newGame() throws Exception {
        progress = new PlayerProgress(phone.midlet);
        progress.setPoints(2560);
        screen = new WordGameScene(progress);
        Phone.set(screen, "level", 1);
    }

    @AfterClass
    public static void quit() {
        phone.quit();
    }

    private static byte[] path(int level) throws Exception {
        // The level chooses the map name, so level 1 reads "24.map" and level 4 reads "27.map".
        return (byte[]) GameMidlet.loadResources("/0.bin", new String[] {"2" + (level + 3) + ".map"})[0];
    }

    private static int mode(Letter letter) {
        return (Integer) Phone.get(letter, "mode");
    }

    @Test
    public void aLetterFallsTurnsOnArrowTilesAndCostsManaAtTheEnd() throws Exception {
        Letter letter = new Letter(progress, null, path(1), screen, 0, 0);
        // A free letter accepts a character, but one that already holds a letter refuses another.
        assertTrue(letter.setLetter('Q'));
        assertFalse(letter.setLetter('R'));
        assertEquals(8, Phone.get(letter, "posX"));
        List<Integer> modes = new ArrayList<>();
        modes.add(mode(letter));
        // The loop is capped at 1000 updates so that a path which never ends fails the assertion
        // instead of hanging.
        for (int i = 0; i < 1000 && mode(letter) != 0; i++) {
            assertTrue(letter.update());
            if (mode(letter) != modes.get(modes.size() - 1)) {
                modes.add(mode(letter));
            }
        }
        // falls, right on a 2, falls, left on a 1, falls, right on a 2, to the end tile 4
        assertEquals("[2, 1, 2, 3, 2, 1, 0]", modes.toString());
        // Reaching the end tile costs 256 points and sets hurt; afterwards update returns false
        // and the letter accepts a new character.
        assertEquals(2560 - 256, progress.getPoints());
        assertTrue((Boolean) Phone.get(screen, "hurt"));
        assertFalse(letter.update());
        assertTrue(letter.setLetter('R'));
    }

    @Test
    public void everyLevelsPathTakesALetterToItsEnd() throws Exception {
        // Each of the four levels must bring a letter to mode 0 with more than one mode change on
        // the way, and each arrival costs 256.
        for (int level = 1; level <= 4; level++) {
            Letter letter = new Letter(progress, null, path(level), screen, 0, 0);
            letter.setLetter('A');
            int turns = 0;
            for (int i = 0; i < 1000 && mode(letter) != 0; i++) {
                int before = mode(letter);
                letter.update();
                turns += mode(letter) != before ? 1 : 0;
            }
            assertEquals(0, mode(letter));
            assertTrue(turns > 1);
        }
        assertEquals(2560 - 4 * 256, progress.getPoints());
    }

    @Test
    public void aMatchedLetterVanishesThenFrees() throws Exception {
        Letter letter = new Letter(progress, null, path(1), screen, 0, 0);
        letter.setLetter('A');
        // After reset the letter stays in mode 4 for five updates, each returning true, and then
        // frees itself to mode 0.
        letter.reset();
        for (int i = 0; i < 5; i++) {
            assertEquals(4, mode(letter));
            assertTrue(letter.update());
        }
        assertEquals(0, mode(letter));
        // The typed letter has no progress or path and, unlike a path letter, accepts a new
        // character while holding one; only reset makes its update return false.
        Letter typed = new Letter(null, null, null, screen, 58, 0);
        typed.setLetter('A');
        assertTrue(typed.update());
        assertTrue(typed.setLetter('B'));
        typed.reset();
        assertFalse(typed.update());
    }

    @Test
    public void theTypedLetterMatchesOnlyTheOldestLetterOnThePath() throws Exception {
        WordGame game = new WordGame(progress, null, path(1), screen, 0, 0);
        game.update();
        // With no letter on the path, a guess returns 0 and costs nothing.
        assertEquals(0, game.matchLetter('A'));
        assertEquals(2560, progress.getPoints());

        // spawnDelay is set to 1000 before the letters are placed by hand.
        Phone.set(game, "spawnDelay", 1000);
        Letter[] letters = (Letter[]) Phone.get(game, "letters");
        // letters[3] receives 'A' two updates before letters[1] receives 'B', so 'A' is the older
        // letter even though its slot is higher.
        letters[3].setLetter('A');
        game.update();
        game.update();
        letters[1].setLetter('B');
        game.update();
        game.update();
        // 'B' is not the oldest letter, so guessing it returns 0 and costs 64.
        assertEquals(0, game.matchLetter('B'));
        assertEquals(2560 - 64, progress.getPoints());
        // Matching 'A' returns 1, adds 128, puts that letter into mode 4 and sets casting on the
        // screen.
        assertEquals(1, game.matchLetter('A'));
        assertEquals(2560 - 64 + 128, progress.getPoints());
        assertEquals(4, mode(letters[3]));
        assertTrue((Boolean) Phone.get(screen, "casting"));
    }
}
