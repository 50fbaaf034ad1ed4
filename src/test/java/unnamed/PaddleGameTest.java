/*
 * A PaddleGameScene is built straight on the MIDlet of one shared phone, with its own progress for
 * game 2 on a 128 by 128 screen. One tick is run, and state 2 is forced. Each test places the ball
 * by reflection, runs single frames through isDone(), and reads the angle, position, scores,
 * points and state. Positions are in 1/256 pixel and angles in degrees: 0 moves right, 180 left,
 * and 90 up, since y grows downward.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** PaddleGameScene, the paddle game: bounces, paddle hits, goals and the end of the mana. */
public class PaddleGameTest {
    /**
     * One MIDlet serves every test and is quit once after the class.
     */
    private static final Phone phone = Phone.start();
    private PlayerProgress progress;
    private PaddleGameScene game;
    private int[] lanes;

    @Before
    public void newGame() throws Exception {
        progress = new PlayerProgress(phone.midlet);
        PlayerProgress.setSelectedIndex(progress, 2);
        PlayerProgress.setWidth(progress, 128);
        PlayerProgress.setHeight(progress, 128);
        PlayerProgress.setUnlocked(progress, new boolean[4]);
        game = new PaddleGameScene(progress);
        // One tick sets the scene up, and state 2 then makes isDone() run play frames.
        game.tick();
        Phone.set(game, "state", 2);
        // The live array, so a write moves a paddle.
        lanes = (int[]) Phone.get(game, "laneY");
    }

    @AfterClass
    public static void quit() {
        phone.quit();
    }

    /** Puts the ball at x (in the game's units, 256 a pixel) and row y, moving at the angle. */
    private void ball(int x, int y, int angle) {
        int[] sin = (int[]) Phone.get(game, "sinTable");
        Phone.set(game, "ballX", x);
        Phone.set(game, "ballY", y << 8);
        Phone.set(game, "angle", angle);
        // velX is three times sin at angle + 90, a cosine; velY is negated, because rows grow
        // downward.
        Phone.set(game, "velX", sin[(angle + 90) % 360] * 3);
        Phone.set(game, "velY", -sin[angle] * 3);
    }

    private int angleAfterAFrame(int x, int y, int angle) {
        ball(x, y, angle);
        // isDone() runs one frame.
        game.isDone();
        return (Integer) Phone.get(game, "angle");
    }

    private int field(String name) {
        return (Integer) Phone.get(game, name);
    }

    @Test
    public void theBallBouncesOffTheWallsOutsideTheGoals() {
        // At row 9 moving at 45, the ball meets the top wall, leaves at 315 and is put back at
        // 2048 = row 8.
        assertEquals(315, angleAfterAFrame(60 << 8, 9, 45));
        assertEquals(2048, field("ballY"));
        assertEquals(45, angleAfterAFrame(60 << 8, 82, 315));
        // At pixel 10 moving at 135, it meets the left wall, leaves at 45 and is put at x 2048 =
        // pixel 8.
        assertEquals(45, angleAfterAFrame(10 << 8, 75, 135));
        assertEquals(2048, field("ballX"));
        assertEquals(315, angleAfterAFrame(10 << 8, 75, 225));
        assertEquals(135, angleAfterAFrame(112 << 8, 75, 45));
        assertEquals(225, angleAfterAFrame(112 << 8, 75, 315));
        // a bounce close to upright is turned 10 degrees further off it
        assertEquals(75, angleAfterAFrame(2100, 75, 95));
        // Rows 75, 82 and 9 are outside the goals, so no bounce scores.
        assertEquals(2, field("state"));
    }

    @Test
    public void aPaddleTurnsTheBallByWhereItStrikes() {
        // struck at its middle, the ball leaves close to the mirror of its angle
        lanes[1] = 40;
        // Lane 1 at row 40 is struck at row 44, and the ball moving at 0 leaves at 178 instead of
        // 180.
        assertEquals(178, angleAfterAFrame(68 << 8, 44, 0));
        assertEquals(1, ((int[]) Phone.get(game, "hits"))[1]);
        assertTrue(field("velX") < 0);
    }

    @Test
    public void goalsScoreForAndAgainstAndAnEmptyBarEndsTheGame() {
        // Paddles 0 and 3 move to row 26, out of the ball's path at row 50.
        lanes[0] = lanes[3] = 26;
        angleAfterAFrame(110 << 8, 50, 0);
        assertEquals(3, field("state"));
        assertEquals(1, field("playerScore"));
        // Points start at 2560 and a goal for the player adds 2560.
        assertEquals(2560 + 2560, progress.getPoints());

        Phone.set(game, "state", 2);
        angleAfterAFrame(10 << 8, 50, 180);
        assertEquals(3, field("state"));
        assertEquals(1, field("enemyScore"));
        // A goal against costs 1024.
        assertEquals(2560 + 2560 - 1024, progress.getPoints());

        // halfway through the pause after a goal the ball is served again, or the game ends
        Phone.set(game, "timer", 16);
        game.isDone();
        // 15488 is pixel 60.5, where the ball is served again; the state stays 3 while the pause
        // runs on.
        assertEquals(15488, field("ballX"));
        assertEquals(3, field("state"));
        progress.setPoints(0);
        Phone.set(game, "timer", 16);
        game.isDone();
        // With points at 0, the same halfway frame ends the game with state 4.
        assertEquals(4, field("state"));
    }

    @Test
    public void thePlayersPaddlesStopAtTheirBounds() {
        ball(60 << 8, 40, 0);
        // With velX at 0, the ball stays put and cannot interfere while the paddles move.
        Phone.set(game, "velX", 0);
        game.onKeyPress('2');
        for (int i = 0; i < 40; i++) {
            game.isDone();
        }
        // After 40 frames of '2', lane 0 stops at 26 and lane 1 at 8; under key -2 they stop at 51
        // and 71.
        assertEquals(26, lanes[0]);
        assertEquals(8, lanes[1]);
        game.onKeyRelease('2');
        game.onKeyPress(-2);
        for (int i = 0; i < 40; i++) {
            game.isDone();
        }
        assertEquals(51, lanes[0]);
        assertEquals(71, lanes[1]);
    }
}
