/*
 * Checks what a Reel scores when its fox is stopped or let go, according to the outcome forced on
 * it. Before each test a fresh PlayerProgress starts at 2560 points and a new FoxGameScene is
 * built on it, while one Phone serves the whole class. showing() drives a reel into its waiting
 * state with a chosen outcome, and letGo() runs frames until the fox is down, summing what advance
 * reports. Point gains of 64 and 128 and a cost of 256 show up as exact differences from 2560.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** Reel: what stopping a fox, or letting it go, scores. */
public class ReelTest {
    /**
     * WIN, LOSS and JACKPOT are compared with the reel's outcome field, while WAIT and FADE_OUT
     * are compared with its state field.
     */
    private static final int WIN = 0, LOSS = 1, JACKPOT = 2, WAIT = 4, FADE_OUT = 3;
    private static final Phone phone = Phone.start();
    private PlayerProgress progress;
    private FoxGameScene scene;

    @Before
    public void newGame() throws Exception {
        progress = new PlayerProgress(phone.midlet);
        PlayerProgress.setSelectedIndex(progress, 1);
        progress.setPoints(2560);
        scene = new FoxGameScene(progress);
    }

    @AfterClass
    public static void quit() {
        phone.quit();
    }

    /** A reel whose fox of the outcome has come up and waits to be stopped. */
    private Reel showing(int outcome) {
        Reel reel = new Reel(scene, null, null, null, null, 0, 0);
        reel.start(0, 0, 1);
        reel.clearTimer();
        reel.advance(progress, 1);
        Phone.set(reel, "outcome", outcome);
        for (int i = 0; i < 15; i++) {
            reel.advance(progress, 1);
        }
        assertEquals(WAIT, Phone.get(reel, "state"));
        return reel;
    }

    /** Advances until the fox has gone down again; returns what advance reported on the way. */
    private int letGo(Reel reel) {
        int reported = 0;
        // Eighty frames are taken as enough for the fox to come down, and every return of advance
        // is summed.
        for (int i = 0; i < 80; i++) {
            reported += reel.advance(progress, 1);
        }
        return reported;
    }

    @Test
    public void stoppingABadFoxScoresAndItsJackpotOnceMore() {
        Reel reel = showing(LOSS);
        // Stopping a LOSS fox returns 0, adds 64 points and raises the scene's combo to 1.
        assertEquals(0, reel.checkStop(progress));
        assertEquals(2560 + 64, progress.getPoints());
        assertEquals(1, Phone.get(scene, "combo"));
        // Six frames after the stop the reel is fading out, and its outcome has turned into
        // JACKPOT.
        for (int i = 0; i < 6; i++) {
            reel.advance(progress, 1);
        }
        assertEquals(FADE_OUT, Phone.get(reel, "state"));
        assertEquals(JACKPOT, Phone.get(reel, "outcome"));
        // Stopping the jackpot adds another 64, which brings the total gain to 128.
        assertEquals(0, reel.checkStop(progress));
        assertEquals(2560 + 128, progress.getPoints());
        // a further stop of the same jackpot earns nothing
        assertEquals(0, reel.checkStop(progress));
        assertEquals(2560 + 128, progress.getPoints());
        // Letting the reel go after both stops reports 0 and leaves the points unchanged.
        assertEquals(0, letGo(reel));
        assertEquals(2560 + 128, progress.getPoints());
    }

    @Test
    public void stoppingAGoodFoxIsAHitThatCostsAndEarnsNoJackpot() {
        Reel reel = showing(WIN);
        // Stopping a WIN fox returns 1 and costs 256 points.
        assertEquals(1, reel.checkStop(progress));
        assertEquals(2560 - 256, progress.getPoints());
        for (int i = 0; i < 6; i++) {
            reel.advance(progress, 1);
        }
        // No jackpot follows a WIN, so a later stop returns 0, changes no points and leaves the
        // combo at 0.
        assertEquals(0, reel.checkStop(progress));
        assertEquals(2560 - 256, progress.getPoints());
        assertEquals(0, Phone.get(scene, "combo"));
    }

    @Test
    public void lettingFoxesGoMissesTheBadAndScoresTheGood() {
        // Both reels share one progress, so points carry over: a LOSS let go reports 1 and costs
        // 256, then a WIN let go reports -1 and adds 64.
        assertEquals(1, letGo(showing(LOSS)));
        assertEquals(2560 - 256, progress.getPoints());
        assertEquals(-1, letGo(showing(WIN)));
        assertEquals(2560 - 256 + 64, progress.getPoints());
    }

    @Test
    public void aFoxThatIsNotUpCannotBeStopped() {
        Reel reel = new Reel(scene, null, null, null, null, 0, 0);
        reel.start(0, 0, 1);
        // Right after start the fox is not up, so a stop returns 0 and the points stay at 2560.
        assertEquals(0, reel.checkStop(progress));
        assertEquals(2560, progress.getPoints());
    }
}
