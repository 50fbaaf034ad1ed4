/*
 * Drives the letter game screen as a state machine on the state field: 7 loading, 1 building a
 * level, 3 showing the level title, 2 playing, 4 game over and 6 paused. tick resets the run, sets
 * the starting points from the unlocked entries, loads the images and sounds, and leaves state 1.
 * isDone advances one frame per call and returns false once finished, while draw paints whatever
 * the state shows. Key presses feed a multi-tap typing scheme whose characters WordGame checks,
 * and WordGame and Letter call back showHint, flash and manaOut to drive the wizard and hint
 * animations.
 */
package unnamed;

public final class WordGameScene extends GameLoop implements Runnable {
    private boolean finished;
    private Object matchSound;
    private Object levelSound;
    private Bitmap background;
    private Bitmap hintImage;
    private Bitmap hintIndicator;
    private Bitmap wizardImage;
    private Bitmap armImage;
    private Bitmap headImage;
    private int[] spareFrames;
    private byte[] levelData;
    private WordGame wordGame;
    private FontRenderer font;
    private boolean hintShown;
    private int hintTimer;
    private boolean hurt;
    private int hurtFrame;
    private boolean casting;
    private int castTimer;
    private boolean shaking;
    private int shakeTimer;
    private char typedChar;
    private int state;
    /**
     * State to return to when a pause ends.
     */
    private int pausedState;
    private int stateTimer;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    private int level;
    private int score;
    /**
     * lastKey, keyIndex and commitTimer hold the multi-tap state: the key last pressed, the
     * position in its character list, and the updates left before the pending character is
     * checked, where 0 means nothing is pending.
     */
    private int lastKey;
    private int keyIndex;
    private int commitTimer;
    /**
     * Updates since the last flash, cast or shake; once it passes 80 the wizard shakes.
     */
    private int idleTicks;
    private int[] headFrames;
    private int[] armFrames;
    private GraphicsContext backgroundGraphics;
    private int blinkCounter;
    private Bitmap tileImage;
    private Bitmap upperDecor;
    private Bitmap lowerDecor;
    private Bitmap letterImage;

    public WordGameScene(PlayerProgress progress) throws Exception {
        super(progress);
        // Head and arm cells indexed by hurtFrame during the hurt animation: the head shows cell 1
        // for frames 6 to 10, and the arm alternates cells 1 and 2 from frame 4 to 10.
        int[] head = new int[12];
        head[6] = 1;
        head[7] = 1;
        head[8] = 1;
        head[9] = 1;
        head[10] = 1;
        this.headFrames = head;
        int[] arm = new int[12];
        arm[4] = 1;
        arm[5] = 2;
        arm[6] = 1;
        arm[7] = 2;
        arm[8] = 1;
        arm[9] = 2;
        arm[10] = 1;
        this.armFrames = arm;
        // Shows the loading screen until tick has loaded the assets.
        this.state = 7;
        this.font = new FontRenderer();
    }

    public final void tick() throws Exception {
        PlayerProgress progress = this.getProgress();
        this.score = 0;
        this.hurt = false;
        this.hintShown = false;
        this.casting = false;
        this.shaking = false;
        // Starts at 2560 points. Each unlocked entry i overrides this with (i+1)*25<<8, so the
        // highest unlocked entry wins: index 0 gives 6400 and index 3 gives 25600.
        progress.setPoints(2560);
        boolean[] unlocked = progress.getUnlocked();

        for(int index = 0; index < 4; ++index) {
            if(unlocked[index]) {
                progress.setPoints((index + 1) * 25 << 8);
            }
        }

        // Starting from level 0, 2560 points give level 1, 6400 give 2 and 25600 give 4.
        this.level = this.levelFor(progress.getPoints());
        this.width = progress.getWidth();
        this.height = progress.getHeight();
        // Centres a 128x128 playfield; on a screen 176 wide, offsetX is 24.
        this.offsetX = this.width - 128 >> 1;
        this.offsetY = this.height - 128 >> 1;
        String[] names = new String[]{"2a.png", "2b.png", "2c.png", "2e.png", "2f.png", "02.ott", "04.ott", "2g.png", "2d.png", "29.png", "28.png"};
        Object[] resources = GameMidlet.loadResources("/0.bin", names);
        this.tileImage = (Bitmap)resources[7];
        this.upperDecor = (Bitmap)resources[8];
        this.lowerDecor = (Bitmap)resources[9];
        this.letterImage = (Bitmap)resources[10];
        this.matchSound = resources[5];
        this.levelSound = resources[6];
        this.hintImage = (Bitmap)resources[3];
        this.hintIndicator = (Bitmap)resources[4];
        this.wizardImage = (Bitmap)resources[1];
        this.armImage = (Bitmap)resources[2];
        this.headImage = (Bitmap)resources[0];
        // The background is 8 pixels shorter than the screen and is painted once per level in
        // state 1.
        this.background = Bitmap.createBlank(this.width, this.height - 8);
        this.backgroundGraphics = this.background.getPainter();

        // Clears the loader's array once the fields hold the references they need.
        for(int index = 0; index < resources.length; ++index) {
            resources[index] = null;
        }

        this.state = 1;
    }

    /**
     * Drops references to every asset and to the running game. isDone in play and draw in play
     * read wordGame and font, which this sets to null.
     */
    public final void stop() {
        this.font = null;
        this.spareFrames = null;
        this.levelData = null;
        this.wordGame = null;
        this.hintImage = null;
        this.hintIndicator = null;
        this.wizardImage = null;
        this.armImage = null;
        this.headImage = null;
        this.background = null;
        this.matchSound = null;
        this.levelSound = null;
        this.letterImage = null;
        this.lowerDecor = null;
        this.upperDecor = null;
        this.tileImage = null;
    }

    /**
     * Returns a higher level only when the points reach its threshold and the current level is
     * below it; otherwise it returns 1. At level 2, 13000 points return 3, but 7000 return 1,
     * since level 2 is not above the current one. WordGame treats any result above the current
     * level as level complete.
     */
    public final int levelFor(int points) {
        if(this.level < 4 && points >= 19200) {
            return 4;
        }

        if(this.level < 3 && points >= 12800) {
            return 3;
        }

        if(this.level < 2 && points >= 6400) {
            return 2;
        }

        return 1;
    }

    /**
     * Runs one frame of the state machine and returns true while the scene should keep running.
     */
    public final boolean isDone() {
        PlayerProgress progress = this.getProgress();
        // While progress reports running, any state other than pause is saved in pausedState and
        // the pause screen takes over.
        if(this.state != 6 && progress.isRunning()) {
            this.pausedState = this.state;
            this.state = 6;
        }

        switch(this.state) {
            case 1:
                try {
                    this.stateTimer = 30;
                    // Level 1 loads 20.map and 24.map. The first is the background grid, and the
                    // second is the 16-column path map that WordGame and its letters use.
                    String[] names = new String[]{"2" + (this.level - 1) + ".map", "2" + (this.level + 3) + ".map"};
                    Object[] resources = GameMidlet.loadResources("/0.bin", names);
                    byte[] mapData = (byte[])resources[0];
                    // Header bytes 1 and 2 give the column and row counts.
                    int columns = mapData[1];
                    int rows = mapData[2];
                    byte[] tiles = new byte[columns * rows];

                    // map data starts after a three-byte header
                    for(int index = 0; index < tiles.length; ++index) {
                        tiles[index] = mapData[index + 3];
                    }

                    mapData = null;
                    // The background is drawn once into the offscreen bitmap, so frames during
                    // play only copy it.
                    TileMap.drawTileMap(this.backgroundGraphics, 0, 0, this.width, this.height - 8, 0, 0, tiles, columns, rows, this.tileImage, 8, 8);
                    tiles = null;
                    this.backgroundGraphics.drawImage2(this.upperDecor, this.offsetX + 88, this.offsetY + 0);
                    this.backgroundGraphics.drawImage2(this.lowerDecor, this.offsetX + 4, this.offsetY + 78);
                    this.levelData = (byte[])resources[1];
                    this.wordGame = new WordGame(progress, this.letterImage, this.levelData, this, this.offsetX, this.offsetY);
                    GameMidlet.playSound(this.levelSound, 1);
                    this.state = 3;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 2:
                // Points are read before update, so a loss during this update ends the game on the
                // next call.
                int points = progress.getPoints();
                // A finished level returns to state 1 with the next level number, which selects
                // the next pair of maps.
                if(this.wordGame.update()) {
                    this.state = 1;
                    ++this.level;
                }

                if(this.hintShown) {
                    // Post-decrement: a timer of 15 keeps the flag set for 16 updates.
                    if(this.hintTimer-- <= 0) {
                        this.hintShown = false;
                    }
                }

                if(this.casting) {
                    if(this.castTimer-- <= 0) {
                        this.casting = false;
                    }
                }

                if(this.shaking) {
                    if(this.shakeTimer-- <= 0) {
                        this.shaking = false;
                    }
                }

                if(this.hurt) {
                    ++this.hurtFrame;
                    // The hurt animation stops at the last frame index, 11.
                    if(this.hurtFrame == this.headFrames.length - 1) {
                        this.hurt = false;
                    }
                }

                if(points <= 0) {
                    this.stateTimer = 30;
                    this.state = 4;
                }

                // When the multi-tap window runs out, the pending character is checked; each match
                // adds 1, capped at 999 to fit the three-digit display.
                if(this.commitTimer > 0) {
                    --this.commitTimer;
                    if(this.commitTimer == 0) {
                        this.score += this.wordGame.matchLetter(this.typedChar);
                        if(this.score > 999) {
                            this.score = 999;
                        }
                    }
                }

                // After more than 80 quiet updates the wizard shakes, unless the hurt or casting
                // animation is running; shake resets the count.
                if(this.idleTicks++ > 80) {
                    if(!this.hurt && !this.casting) {
                        this.shake();
                    }
                }
                break;
            case 3:
                // The level title shows for 30 updates before play starts.
                --this.stateTimer;
                if(this.stateTimer <= 0) {
                    this.state = 2;
                }
                break;
            // Game over shows for 30 updates, then finished makes isDone return false.
            case 4:
                --this.stateTimer;
                if(this.stateTimer <= 0) {
                    this.finished = true;
                }
                break;
        }

        if(this.finished) {
            return false;
        } else {
            return true;
        }
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Called by WordGame on each spawn; keeps the hint bubble up for 16 updates.
     */
    public void showHint() {
        this.hintShown = true;
        this.hintTimer = 15;
    }

    public void shake() {
        this.idleTicks = 0;
        this.shaking = true;
        this.shakeTimer = 10;
    }

    /**
     * Called by Letter on a penalty cell: starts the hurt animation from frame 0 and cancels a
     * shake.
     */
    public void flash() {
        this.idleTicks = 0;
        this.shaking = false;
        this.hurt = true;
        this.hurtFrame = 0;
    }

    /**
     * Called on a match: shows the casting pose for 16 updates and plays the match sound.
     */
    public void manaOut() {
        this.idleTicks = 0;
        this.shaking = false;
        this.casting = true;
        this.castTimer = 15;
        GameMidlet.playSound(this.matchSound, 1);
    }

    /**
     * Paints the current state. States 0, 1, 3, 4, 6 and 7 start from a black screen, and state 2
     * copies the prepared background.
     */
    public final void draw(GraphicsContext g) {
        g.setClip(0, 0, this.width, this.height);
        int color;
        switch(this.state) {
            case 0:
            case 1:
                color = 0;
                g.setColor(color);
                g.fillRectangle(0, 0, this.width, this.height);
                break;
            case 2:
                g.drawImage2(this.background, 0, 0);
                g.setColor(0);
                // A black outline one pixel down and left, with a white one over it, frames the
                // typed letter at the top centre.
                g.drawRectangle((this.width - 14 >> 1) - 1, 1, 14, 14);
                g.setColor(16777215);
                g.drawRectangle(this.width - 14 >> 1, 0, 14, 14);
                this.wordGame.render(g);
                // While the hint bubble is up, the indicator strip is shifted 15 pixels so that
                // its second cell shows.
                if(this.hintShown) {
                    g.setClip(this.offsetX + 92, this.offsetY + 19, 14, 11);
                    g.drawImage2(this.hintImage, this.offsetX + 92, this.offsetY + 19);
                    g.setClip(this.offsetX + 96, this.offsetY + 31, 15, 11);
                    g.drawImage2(this.hintIndicator, this.offsetX + 96 - 15, this.offsetY + 31);
                } else {
                    g.setClip(this.offsetX + 96, this.offsetY + 31, 15, 11);
                    g.drawImage2(this.hintIndicator, this.offsetX + 96, this.offsetY + 31);
                }

                // When hurt, the arm and head cells follow armFrames and headFrames at hurtFrame,
                // at 26 and 20 pixels per cell.
                if(this.hurt) {
                    g.setClip(this.offsetX + 24, this.offsetY + 68, 34, 37);
                    g.drawImage2(this.wizardImage, this.offsetX + 24, this.offsetY + 68);
                    g.setClip(this.offsetX + 27, this.offsetY + 89, 26, 16);
                    g.drawImage2(this.armImage, this.offsetX + 27 - this.armFrames[this.hurtFrame] * 26, this.offsetY + 89);
                    g.setClip(this.offsetX + 38, this.offsetY + 84, 20, 13);
                    g.drawImage2(this.headImage, this.offsetX + 38 - this.headFrames[this.hurtFrame] * 20, this.offsetY + 84);
                } else if(this.casting) {
                    // Casting shows the first arm and head cells at the same spots.
                    g.setClip(this.offsetX + 24, this.offsetY + 68, 34, 37);
                    g.drawImage2(this.wizardImage, this.offsetX + 24, this.offsetY + 68);
                    g.setClip(this.offsetX + 27, this.offsetY + 89, 26, 16);
                    g.drawImage2(this.armImage, this.offsetX + 27, this.offsetY + 89);
                    g.setClip(this.offsetX + 38, this.offsetY + 84, 20, 13);
                    g.drawImage2(this.headImage, this.offsetX + 38, this.offsetY + 84);
                } else if(this.shaking) {
                    // Shaking draws the wizard at its idle spot with head cell 1.
                    g.setClip(this.offsetX + 15, this.offsetY + 61, 34, 37);
                    g.drawImage2(this.wizardImage, this.offsetX + 15, this.offsetY + 61);
                    g.setClip(this.offsetX + 29, this.offsetY + 77, 20, 13);
                    g.drawImage2(this.headImage, this.offsetX + 29 - 20, this.offsetY + 77);
                } else {
                    g.setClip(this.offsetX + 15, this.offsetY + 61, 34, 37);
                    g.drawImage2(this.wizardImage, this.offsetX + 15, this.offsetY + 61);
                }

                // Shows the score as three zero-padded digits at the top-left.
                this.font.drawNumber(g, 1, 1, this.score, 3);
                g.setClip(0, 0, this.width, this.height);
                this.drawBars(g);
                break;
            case 3:
                color = 0;
                g.setColor(color);
                g.fillRectangle(0, 0, this.width, this.height);
                String levelText = "level " + this.level;
                // Text is centred using the 6-pixel glyph width: level 2 is 7 characters, so on a
                // screen 128 wide x is (128-42)/2 = 43.
                this.font.drawText(g, this.width - levelText.length() * 6 >> 1, this.height - 6 >> 1, levelText);
                break;
            case 4:
                color = 0;
                g.setColor(color);
                g.fillRectangle(0, 0, this.width, this.height);
                String manaText = "out of mana !";
                this.font.drawText(g, this.width - manaText.length() * 6 >> 1, this.offsetY + 55, manaText);
                String overText = "game over";
                this.font.drawText(g, this.width - overText.length() * 6 >> 1, this.offsetY + 55 + 12, overText);
                break;
            case 5:
            default:
                break;
            case 6:
                color = 0;
                g.setColor(color);
                g.fillRectangle(0, 0, this.width, this.height);
                String pauseText = "pause";
                this.font.drawText(g, this.width - pauseText.length() * 6 >> 1, this.height - 6 >> 1, pauseText);
                break;
            case 7:
                color = 0;
                g.setColor(color);
                g.fillRectangle(0, 0, this.width, this.height);
                // blink the loading text every eight frames
                if((++this.blinkCounter / 8 & 1) == 1) {
                    // Shown while the counter divided by 8 is odd, for example counts 8 to 15, and
                    // hidden for counts 16 to 23.
                    String loadingText = "loading";
                    this.font.drawText(g, this.width - loadingText.length() * 6 >> 1, this.height - 6 >> 1, loadingText);
                }
        }

    }

    /**
     * During pause, any key resumes and clears the running flag so isDone does not pause again.
     * Outside play and pause, keys are ignored. During play, key code -7 sets finished, # and *
     * pause, and the digit keys type.
     */
    public final void onKeyPress(int key) {
        PlayerProgress progress = this.getProgress();
        if(this.state == 6) {
            progress.setRunning(false);
            this.state = this.pausedState;
        } else {
            if(this.state == 2) {
                switch(key) {
                    case -7:
                        this.finished = true;
                        break;
                    case 35:
                    // The # and * keys set the running flag and pause at once.
                    case 42:
                        progress.setRunning(true);
                        this.pausedState = this.state;
                        this.state = 6;
                        return;
                    case 48:
                        this.typeKey("0", 48);
                        break;
                    case 49:
                        this.typeKey("1", 49);
                        break;
                    case 50:
                        this.typeKey("ABC2", 50);
                        break;
                    case 51:
                        this.typeKey("DEF3", 51);
                        break;
                    case 52:
                        this.typeKey("GHI4", 52);
                        break;
                    case 53:
                        this.typeKey("JKL5", 53);
                        break;
                    case 54:
                        this.typeKey("MNO6", 54);
                        break;
                    case 55:
                        this.typeKey("PQRS7", 55);
                        break;
                    case 56:
                        this.typeKey("TUV8", 56);
                        break;
                    case 57:
                        this.typeKey("WXYZ9", 57);
                        break;
                    default:
                        break;
                }
            }

        }
    }

    // Multi-tap input: repeated presses of the same key cycle through its characters
    private void typeKey(String chars, int key) {
        // Example: pressing 2 three times, each within 10 updates of the last, shows A, B and then
        // C; a fourth press shows 2 and a fifth wraps back to A.
        if(this.lastKey == key) {
            if(this.commitTimer > 0) {
                ++this.keyIndex;
                if(this.keyIndex >= chars.length()) {
                    this.keyIndex = 0;
                }
            } else {
                // The same key after the window has closed starts over, because isDone already
                // checked the old character.
                this.keyIndex = 0;
            }
        } else {
            // A different key first checks the pending character, so it still counts.
            if(this.commitTimer > 0) {
                this.score += this.wordGame.matchLetter(this.typedChar);
                if(this.score > 999) {
                    this.score = 999;
                }
            }

            this.keyIndex = 0;
        }

        // Each press restarts the 10-update window and shows the current choice on the display
        // letter.
        this.commitTimer = 10;
        this.typedChar = chars.charAt(this.keyIndex);
        this.wordGame.typeLetter(this.typedChar);
        this.lastKey = key;
    }

    /**
     * Key releases need no handling.
     */
    public final void onKeyRelease(int key) {
    }
}
