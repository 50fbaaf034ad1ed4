/*
 * The tests check the splash, the menu's wrapping cursor, the token and help panels, the sound
 * toggle, saving across restarts, typed codes and the fps overlay. They do so by painting the
 * canvas into a 128 by 128 bitmap and by reading fields through reflection. Each test begins from
 * a fresh MIDlet on an emptied record store. Menu items 0 to 2 are the three games, 3 and 6 are
 * panels, and 4 and 5 are sound off and sound on; only one of those two can be reached at a time.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the splash, the menu and its panels, through the running MIDlet. */
public class MenuTest {
    /** Colours of the placeholder art in 0.bin. */
    static final int FRAME = 0x1b2a4a, STRIP = 0xf0c020, LOGO = 0xc03020, TOKEN_0 = 0x40c0ff, TOKEN_1 = 0xff60c0;

    /**
     * Not final, because two tests swap in a phone started again from another or the same JAD.
     */
    private Phone phone = Phone.start();

    @After
    public void quit() {
        phone.quit();
    }

    private int selection() {
        // 0 while the splash shows, 1 once the menu does.
        return GameScreen.getSelection(phone.midlet);
    }

    @Test
    public void startShowsTheSplashThenTheMenuLaidOutFromTheConfig() {
        assertEquals(0, selection());
        int[] splash = phone.draw();
        assertEquals(0xFFFFFF, splash[0]);
        assertTrue(Phone.count(splash, LOGO) > 0);

        // Soft key -6 leaves the splash; one frame lets the menu take over.
        phone.press(-6);
        phone.step(1);
        assertEquals(1, selection());
        int[] menu = phone.draw();
        assertEquals(FRAME, menu[0]);
        // MENUBAR_Y=100, MENUBAR_HEIGHT=16 and ITEM_1_WIDTH=60: the item strip, centred
        assertEquals(STRIP, menu[101 * 128 + 34]);
        // The strip runs from column 34 to 93, (128 - 60) / 2 = 34 and 34 + 60 - 1 = 93, and down
        // to at least row 114. Row 100 and columns 33 and 94 keep the frame colour.
        assertEquals(STRIP, menu[114 * 128 + 93]);
        assertEquals(FRAME, menu[100 * 128 + 34]);
        assertEquals(FRAME, menu[101 * 128 + 33]);
        assertEquals(FRAME, menu[101 * 128 + 94]);
        // No white pixel, unlike the splash background checked above.
        assertEquals(0, Phone.count(menu, 0xFFFFFF));
    }

    @Test
    public void splashMovesOnByItselfAfter150Frames() {
        // 140 frames in, the splash is still up; the menu must appear within the next 20.
        phone.step(140);
        assertEquals(0, selection());
        phone.until("the menu", () -> selection() == 1, 20);
    }

    @Test
    public void menuWrapsOverItsItemsAndComesBackToThePlayedGame() {
        phone.toMenu();
        int[] right = new int[8];
        for (int i = 0; i < right.length; i++) {
            phone.press(-4);
            right[i] = phone.cursor();
        }
        // sound is on, so item 4 (sound off) is passed over
        assertArrayEquals(new int[] {1, 2, 3, 5, 6, 7, 0, 1}, right);
        int[] left = new int[8];
        for (int i = 0; i < left.length; i++) {
            phone.press(-3);
            left[i] = phone.cursor();
        }
        // Starting from 1, moving left wraps from 0 to 7 and again skips item 4.
        assertArrayEquals(new int[] {0, 7, 6, 5, 3, 2, 1, 0}, left);

        phone.open(2);
        phone.untilState("state", 2, 100);
        // Holding -7 for a frame leaves the game, and the cursor comes back on the game's own
        // item.
        phone.hold(-7, 1);
        phone.untilMenu(5);
        assertEquals(2, phone.cursor());
    }

    @Test
    public void myTokensShowsTheFourCountsAndTheRightSoftKeyGoesBack() {
        phone.toMenu();
        // The counts are written straight into the array that the panel reads. Slot 2 stays 0 and
        // shows as X0.
        int[] tokens = PlayerProgress.getUnlockCounts(phone.progress());
        tokens[0] = 1;
        tokens[1] = 2;
        tokens[3] = 12;
        phone.open(3);
        phone.step(1);
        String[] lines = (String[]) Phone.get(phone.scene(), "lines");
        // Counts sit on every other line from 4 to 10, each prefixed with X.
        assertEquals("X1", lines[4]);
        assertEquals("X2", lines[6]);
        assertEquals("X0", lines[8]);
        assertEquals("X12", lines[10]);
        int[] drawn = phone.draw();
        assertTrue(Phone.count(drawn, TOKEN_0) > 0);
        assertTrue(Phone.count(drawn, TOKEN_1) > 0);

        phone.hold(-7, 1);
        phone.untilMenu(5);
    }

    @Test
    public void helpShowsTheTutorialAndScrolls() {
        phone.toMenu();
        phone.open(6);
        phone.step(1);
        Scene panel = phone.scene();
        String[] lines = (String[]) Phone.get(panel, "lines");
        assertTrue(lines[1].endsWith("HOW TO PLAY"));
        for (Object picture : (Object[]) Phone.get(panel, "linkedImages")) {
            assertTrue(picture instanceof Bitmap);
        }
        int[] top = phone.draw();

        // Key -2 scrolls down 4 a frame (5 frames give 20). Key -4 jumps 128 at once, to 148. Key
        // -1 moves back 4, to 144.
        phone.hold(-2, 5);
        assertEquals(20, Phone.get(panel, "scrollOffset"));
        phone.hold(-4, 1);
        assertEquals(148, Phone.get(panel, "scrollOffset"));
        phone.hold(-1, 1);
        assertEquals(144, Phone.get(panel, "scrollOffset"));
        assertFalse(java.util.Arrays.equals(top, phone.draw()));
        // Holding -4 for 100 frames stops at maxScroll, not beyond.
        phone.hold(-4, 100);
        assertEquals(Phone.get(panel, "maxScroll"), Phone.get(panel, "scrollOffset"));

        phone.hold(-7, 1);
        phone.untilMenu(5);
    }

    @Test
    public void soundToggleTurnsSoundOffAndOn() {
        phone.toMenu();
        phone.moveTo(5);
        // Selecting sound off moves the cursor to item 4 and clears soundEnabled.
        phone.press(-5);
        assertEquals(4, phone.cursor());
        assertFalse((Boolean) Phone.get(phone.midlet, "soundEnabled"));
        // with sound off, item 5 (sound on) is passed over
        phone.press(-4);
        assertEquals(6, phone.cursor());
        phone.press(-3);
        assertEquals(4, phone.cursor());

        phone.open(0);
        phone.untilState("state", 2, 100);
        // With sound off, starting a game leaves no current sound.
        assertNull(Phone.get(phone.midlet, "currentSound"));
        phone.hold(-7, 1);
        phone.untilMenu(5);

        phone.moveTo(4);
        phone.press(-5);
        assertEquals(5, phone.cursor());
        phone.open(0);
        phone.untilState("state", 2, 100);
        Object played = Phone.get(phone.midlet, "currentSound");
        assertTrue(played instanceof Sound);
        // With sound on again, the game's level sound is the one playing.
        assertSame(Phone.get(phone.loop(), "levelSound"), played);
    }

    @Test
    public void exitSavesAndANewStartReloadsBestScoresTokensAndSound() {
        phone.toMenu();
        phone.moveTo(5);
        phone.press(-5);
        // Typed in the menu, this code makes the paddle game start with 75 << 8 = 19200 points,
        // which becomes its best.
        phone.type("613737");
        phone.open(2);
        phone.untilState("state", 2, 100);
        assertEquals(75 << 8, phone.progress().getMaxPoints());
        PlayerProgress.getUnlockCounts(phone.progress())[2] = 3;
        phone.hold(-7, 1);
        phone.untilMenu(5);
        // Key -7 in the menu exits the MIDlet, which saves first; the game thread is gone and
        // another MIDlet is current.
        phone.press(-7);
        assertNull(Phone.get(phone.midlet, "gameThread"));
        assertNotEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());

        // restart keeps the record store, so the loaded state should be the one just saved.
        phone = Phone.restart("game.jad");
        PlayerProgress progress = phone.progress();
        assertEquals(75 << 8, ((int[]) Phone.get(progress, "maxPoints"))[2]);
        assertEquals(3, PlayerProgress.getUnlockCounts(progress)[2]);
        assertFalse(GameScreen.isSoundOn(phone.midlet));
        assertFalse((Boolean) Phone.get(phone.midlet, "soundEnabled"));
    }

    @Test
    public void aCodeTypedInTheMenuRaisesTheNextGamesStartingMana() {
        phone.toMenu();
        phone.type("722646");
        phone.open(1);
        // State 8 is treated as still loading.
        phone.until("the fox game loaded", () -> (Integer) Phone.get(phone.loop(), "state") != 8, 100);
        // Points of 50 << 8 = 12800 and level 3 follow from the code typed before the game opened.
        assertEquals(50 << 8, phone.progress().getPoints());
        assertEquals(3, Phone.get(phone.loop(), "level"));
    }

    @Test
    public void aWrongDigitStartsTheCodeOver() {
        phone.toMenu();
        // The 9 after 841 breaks the sequence, and the 555 that follow do not complete it; typing
        // 841555 cleanly does.
        phone.type("8419555");
        assertFalse(phone.progress().getUnlocked()[0]);
        phone.type("841555");
        assertTrue(phone.progress().getUnlocked()[0]);
    }

    @Test
    public void fullManaInAllThreeGamesShowsTheHintThenEachFullGameAddsAToken() {
        phone.toMenu();
        int[] before = null;
        // Game 0 is played a second time at the end, after all three are complete.
        for (int game : new int[] {0, 1, 2, 0}) {
            before = phone.draw();
            // This code fills the mana as the next game starts, so each game opens already
            // complete.
            phone.type("185443");
            phone.open(game);
            phone.untilState("state", 2, 200);

            assertTrue(phone.progress().isComplete());
            phone.hold(-7, 1);
            phone.untilMenu(5);
            phone.step(1);
            if (game == 2) {
                // TOKEN_X=56, TOKEN_Y=40
                assertEquals(FRAME, before[40 * 128 + 56]);
                assertEquals(TOKEN_0, phone.draw()[40 * 128 + 56]);
                // Completing all three counts once in slot 0.
                assertArrayEquals(new int[] {1, 0, 0, 0}, PlayerProgress.getUnlockCounts(phone.progress()));
            }
        }
        // After that, each full game counts in slot game + 1, so game 0 adds to slot 1.
        assertArrayEquals(new int[] {1, 1, 0, 0}, PlayerProgress.getUnlockCounts(phone.progress()));
    }

    @Test
    public void fpsOverlayIsDrawnWhenThePropertyEnablesIt() throws InterruptedException {
        phone.quit();
        // fps.jad carries the property that turns on the overlay.
        phone = Phone.start("src/test/resources/fps.jad");
        phone.toMenu();
        // Up to 300 frames, with 5 ms of real time between them, until the overlay text exists.
        for (int i = 0; i < 300 && GameMidlet.getFpsText(phone.midlet) == null; i++) {
            phone.step(1);
            Thread.sleep(5);
        }
        // White is the overlay's colour here, since the plain menu has no white pixel.
        assertTrue(Phone.count(phone.draw(), 0xFFFFFF) > 0);
    }
}
