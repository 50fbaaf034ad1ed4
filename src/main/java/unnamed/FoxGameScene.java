/*
 * Runs one round of a nine-slot fox game as a state machine that moves on one frame at a time. The
 * constructor shows a blinking splash. tick picks the starting level from the player's points and
 * loads the nine Reel objects, sprites and sounds. After that, each isDone call advances one frame
 * and draw paints the matching screen. Each level loads a tile background and plays an intro with
 * a rising explosion strip, then lets the player press keys '1' to '9' against the slots until
 * three hits or three misses end the game. PlayerProgress is shared with every Reel and holds the
 * points, the unlocked flags and the running flag that drives pausing.
 */
package unnamed;

public final class FoxGameScene extends GameLoop {

    public FoxGameScene(PlayerProgress progress) throws Exception {
        super(progress);
        // There is one layout per level, indexed by level minus one, and each layout holds nine x,
        // y offsets from the centred 128 by 128 play area, one per fox slot.
        foxSlots = new int[][][]{{{8, 25}, {48, 25}, {88, 25}, {8, 65}, {48, 65}, {88, 65}, {8, 105}, {48, 105}, {88, 105}}, {{8, 33}, {48, 25}, {88, 33}, {8, 58}, {48, 65}, {88, 73}, {8, 97}, {48, 105}, {88, 97}}, {{16, 41}, {48, 25}, {80, 41}, {48, 49}, {48, 65}, {48, 81}, {8, 97}, {48, 105}, {88, 97}}, {{48, 17}, {48, 33}, {48, 49}, {0, 65}, {48, 65}, {96, 65}, {48, 81}, {48, 97}, {48, 113}}};
        // The scene stays on the splash until tick runs, because isDone does nothing in this state
        // and the loading case needs the foxes and buffer that tick creates.
        state = STATE_SPLASH;
        font = new FontRenderer();
    }
    /**
     * Counts positively scored events, capped at 999 so it fits the three digits draw gives it.
     */
    private int combo;
    private int[] scores;
    private int level;
    private boolean finished;
    private int frameCount;
    private int width;
    private int height;
    private Bitmap background;
    private Reel[] foxes;
    private int[][][] foxSlots;
    private GraphicsContext buffer;
    private Bitmap lifeIcon;
    private Bitmap explosion;
    private int originX;
    private int originY;
    private int misses;
    private int hits;
    private FontRenderer font;
    private int state;
    private int previousState;
    private int timer;
    private boolean blink;
    private int animOffset;
    private boolean allLit;
    private Object levelSound;
    private Object hitSound;
    private Object missSound;
    private static final int STATE_LOADING = 1;
    private static final int STATE_INTERMISSION = 2;
    private static final int STATE_LEVEL_START = 3;
    private static final int STATE_GAME_OVER = 4;
    private static final int STATE_FINISH_LEVEL = 5;
    private static final int STATE_PAUSE = 6;
    private static final int STATE_PREPAUSE = 7;
    private static final int STATE_SPLASH = 8;

    public final void tick() throws Exception {
        PlayerProgress progress = getProgress();
        boolean[] unlocked = progress.getUnlocked();
        // Later writes replace earlier ones, so the highest unlocked index decides. With none
        // unlocked, points stay 2560; with only index 1 unlocked they become (1 + 1) * 25 << 8 =
        // 12800.
        progress.setPoints(2560);
        // each unlocked entry raises the starting points
        for (int j = 0; j < 4; j++) {
            if (unlocked[j]) {
                progress.setPoints((j + 1) * 25 << 8);
            }

        }

        // On a first call level is 0, so every threshold is open, and 12800 points yields level 3.
        level = levelFor(progress.getPoints());
        animOffset = 0;
        combo = 0;
        hits = misses = 0;
        width = progress.getWidth();
        height = progress.getHeight();
        // Centres a 128 by 128 area: a width of 176 gives (176 - 128) >> 1 = 24, since subtraction
        // binds before the shift.
        originX = width - 128 >> 1;
        originY = height - 128 >> 1;
        Object oa[] = GameMidlet.loadResources("/0.bin", new String[]{"31.png", "32.png", "33.png", "38.png", "28.png", "02.ott", "04.ott", "0b.ott"});
        lifeIcon = (Bitmap) oa[3];
        foxes = new Reel[9];
        for (int k = 0; k < 9; k++) {
            foxes[k] = new Reel(this, (Bitmap) oa[2], (Bitmap) oa[1], lifeIcon, (Bitmap) oa[0], originX, originY);
        }

        hitSound = oa[5];
        levelSound = oa[6];
        missSound = oa[7];
        oa[7] = null;
        oa[6] = null;
        oa[5] = null;
        explosion = (Bitmap) oa[4];
        oa = null;
        // The background is 8 px shorter than the screen, matching the tile map height drawn in
        // isDone and the y of the life icons in draw.
        background = Bitmap.createBlank(width, height - 8);
        buffer = background.getPainter();
        state = STATE_LOADING;
    }

    /**
     * Releases every bitmap, sound and reel, and the font, so they can be collected once the scene
     * ends.
     */
    public final void stop() {
        scores = null;
        foxes = null;
        explosion = null;
        background = null;
        lifeIcon = null;
        font = null;
        buffer = null;
        levelSound = null;
        hitSound = null;
        missSound = null;
    }

    /**
     * Returns a level only when it is above the current one, and otherwise 1. With level 1 and
     * 6400 points it returns 2, but with level 3 and 12800 points every test fails and 1 comes
     * back, so callers compare the result with level.
     */
    private final int levelFor(int k) {
        if (level < 4 && k >= 19200)
            return 4;
        if (level < 3 && k >= 12800)
            return 3;
        if (level < 2 && k >= 6400)
            return 2;
        return 1;
    }

    public final boolean isDone() {
        PlayerProgress progress = getProgress();
        // If the running flag is set outside the pause state, the game is forced into a pause and
        // remembers the state to resume.
        if (state != STATE_PAUSE && progress.isRunning()) {
            previousState = state;
            state = STATE_PAUSE;
        }
        switch (state) {
            case STATE_LOADING:
                try {
                    timer = 30;
                    // The map name is built from level, so each level loads its own background;
                    // level 1 loads "34.map".
                    Object[] resources = GameMidlet.loadResources("/0.bin", new String[]{"3" + (level + 3) + ".map", "30.png"});
                    byte[] mapData = (byte[]) resources[0];
                    // Byte 1 holds the column count and byte 2 the row count, and the tiles follow
                    // from byte 3, one byte each; byte 0 is not read.
                    byte columns = mapData[1];
                    byte rows = mapData[2];
                    int count = columns * rows;
                    byte[] tileData = new byte[count];
                    for (int index = 0; index < count; index++) {
                        tileData[index] = mapData[index + 3];
                    }

                    // The tiles are baked into the background once per level, so each frame only
                    // blits one bitmap.
                    TileMap.drawTileMap(buffer, 0, 0, width, height - 8, 0, 0,
                            tileData, columns, rows, (Bitmap) resources[1], 8, 8);
                    mapData = null;
                    tileData = null;
                    resources = null;
                    // Each reel restarts at its slot from the new level's layout.
                    for (int j1 = 0; j1 < 9; j1++) {
                        foxes[j1].start(foxSlots[level - 1][j1][0], foxSlots[level - 1][j1][1], 1);
                    }

                    GameMidlet.playSound(levelSound, 1);
                    state = STATE_LEVEL_START;
                } catch (Exception exception) {
                    // state stays STATE_LOADING, so loading is retried next frame
                }
                break;
            case STATE_INTERMISSION:
                int k = progress.getPoints();
                allLit = true;
                // The result exceeds level only once points cross the next threshold, and then the
                // game goes back to loading a new map instead of updating the reels this frame.
                int i = levelFor(k);
                if (i > level) {
                    level = i;
                    state = STATE_LOADING;
                } else {
                    for (int l1 = 0; l1 < 9; l1++) {
                        // The floor stops a negative return from advance from pushing misses below
                        // zero.
                        misses += foxes[l1].advance(progress, level);
                        if (misses < 0) {
                            misses = 0;
                        }
                        if (!foxes[l1].isReady()) {
                            allLit = false;
                        }
                    }

                    if (allLit) {
                        // When every reel reports ready, one reel chosen at random from the nine
                        // has its timer cleared.
                        foxes[GameMidlet.nextRandom(9)].clearTimer();
                    }
                    // Three hits or three misses end the game, first through a blinking pre-pause
                    // of 30 frames; a count that passed three in one frame is kept at three, the
                    // last cell its strip shows.
                    if (hits >= 3 || misses >= 3) {
                        hits = Math.min(hits, 3);
                        misses = Math.min(misses, 3);
                        // With 60 frames, the pre-pause runs down to 30, then game over uses the
                        // remaining 30 before finishing.
                        timer = 60;
                        state = STATE_PREPAUSE;
                    }
                }
                break;
            case STATE_LEVEL_START:
                blink = true;
                // Shows the level banner for 30 frames, then hands over to the explosion intro for
                // another 30.
                if (--timer <= 0) {
                    timer = 30;
                    state = STATE_FINISH_LEVEL;
                }
                break;
            case STATE_GAME_OVER:
                // timer carries over from the pre-pause, so the game-over text stays up for 30
                // frames before isDone returns false.
                if (--timer <= 0) {
                    finished = true;
                }
                break;
            case STATE_FINISH_LEVEL:
                // The offset grows one pixel per frame up to 12, the height of the explosion clip
                // in draw, and holds there for the rest of the 30 frames.
                if (animOffset < 12) {
                    animOffset++;
                }
                if (--timer <= 0) {
                    animOffset = 0;
                    state = STATE_INTERMISSION;
                }
                break;
            case STATE_PREPAUSE:
                if (--timer <= 30) {
                    state = STATE_GAME_OVER;
                }
                // Counting down from 60, the timer reaches 56, 48, 40 and 32 before 30 ends this
                // state, so the icons toggle four times.
                if (timer % 8 == 0) {
                    blink = !blink;
                }
                break;
        }
        // Returns true to keep the scene running, and false once the game-over timer runs out or
        // the exit key is pressed.
        if (finished) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Negative amounts still change points but leave combo unchanged.
     */
    public void addScore(PlayerProgress progress, int k) {
        if (k > 0 && ++combo > 999) {
            combo = 999;
        }
        progress.addPoints(k);
    }

    public void playHitSound() {
        GameMidlet.playSound(hitSound, 1);

    }

    public void playMissSound() {
        GameMidlet.playSound(missSound, 1);
    }

    /**
     * The first switch paints the base layer and the second adds overlays, so states that share a
     * base can differ in what is drawn on top.
     */
    public final void draw(GraphicsContext g) {
        g.setClip(0, 0, width, height);
        switch (state) {
            case STATE_INTERMISSION:
            case STATE_FINISH_LEVEL:
            case STATE_PREPAUSE:
                g.drawImage2(background, 0, 0);
                drawBars(g);
                break;
            case 0:
            case STATE_LOADING:
            case STATE_LEVEL_START:
            case STATE_GAME_OVER:
            case STATE_PAUSE:
                g.setColor(0);
                g.fillRectangle(0, 0, width, height);
                break;
            case STATE_SPLASH:
                g.setColor(0);
                g.fillRectangle(0, 0, width, height);
                // The text shows on alternate spans of 8 frames, centred at 6 px per character, so
                // "loading" is 42 px wide.
                if ((++frameCount / 8 & 1) > 0) {
                    String string = "loading";
                    font.drawText(g, width - string.length() * 6 >> 1, height - 6 >> 1, string);
                }
                break;
        }
        switch (state) {
            case STATE_INTERMISSION:
            case STATE_PREPAUSE:
                for (int j = 0; j < 9; j++) {
                    foxes[j].draw(g);
                }
                g.setClip(0, 0, width, height);
                font.drawNumber(g, 1, 1, combo, 3);
                if (blink) {
                    // life icons are 13 px wide frames in one strip
                    g.setClip(0, height - 8 - 12, 39, 12);
                    // The strip moves 13 px right per count. With 0 hits it is drawn at x -78,
                    // exposing its pixels 78 to 116; with 3 hits it is drawn at -39, exposing
                    // pixels 39 to 77.
                    g.drawImage2(lifeIcon, -78 + hits * 13, height - 8 - 12);
                    g.setClip(width - 39, height - 8 - 12, 39, 12);
                    g.drawImage2(lifeIcon, width - 39 - 78 + misses * 13, height - 8 - 12);
                }
                break;
            case STATE_LEVEL_START:
                String string1 = new StringBuffer("level ").append(level).toString();
                font.drawText(g, width - string1.length() * 6 >> 1, height - 6 >> 1, string1);
                break;
            case STATE_GAME_OVER:
                String string2;
                if (misses >= 3) {
                    string2 = "missed " + 3 + " bad foxes!";
                } else {
                    string2 = "hit " + 3 + " good foxes!";
                }
                font.drawText(g, (width - string2.length() * 6) >> 1, originY + 55, string2);
                string2 = "game over";
                font.drawText(g, (width - string2.length() * 6) >> 1, originY + 55 + 12, string2);
                break;
            case STATE_FINISH_LEVEL:
                for (int j = 0; j < 9; j++) {
                    // Each explosion sits 10 px right of its slot and is clipped 12 px wide, with
                    // its top raised by animOffset so the visible part grows upward from the
                    // slot's y.
                    int i = originX + 10 + foxSlots[level - 1][j][0];

                    int j1 = (originY + foxSlots[level - 1][j][1]) - animOffset;
                    g.setClip(i, j1, 12, animOffset);
                    // Shifts the strip so that frame j + 27 of its 12 px frames lands in the clip;
                    // slot 0 shows the frame that starts 324 px into the strip.
                    g.drawImage2(explosion, i - ((j + 27) * 12), j1);
                }
                break;
            case STATE_PAUSE:
                String string3 = "pause";
                font.drawText(g, width - string3.length() * 6 >> 1, height - 6 >> 1, string3);
                break;
        }
    }

    public final void onKeyPress(int key) {
        PlayerProgress progress = getProgress();
        // Any key leaves the pause and clears the running flag, so isDone does not pause again at
        // once.
        if (state == STATE_PAUSE) {
            progress.setRunning(false);
            state = previousState;
        } else if (state == STATE_INTERMISSION) {
            // keys '1'..'9' select a fox slot
            if (key >= '1' && key <= '9') {
                // '1' maps to reel 0 and '9' to reel 8, and checkStop's result adds to hits, which
                // isDone checks against three.
                hits += foxes[key - '1'].checkStop(progress);
            }
            if (key == '#' || key == '*') {
                progress.setRunning(true);
                previousState = state;
                state = STATE_PAUSE;
            }
            // Key code -7 ends the scene at once, skipping the game-over screen.
            if (key == -7) {
                finished = true;
            }
        }
    }

    public final void onKeyRelease(int i) {
    }
}
