/*
 * Runs one level of the letter game with fourteen map-driven letters plus a fifteenth that shows
 * the key being typed. update spawns either single random characters or the characters of a word,
 * one by one, into free slots, paced by a level-based interval. It also picks the longest-running
 * letter as the one the next typed key must match, and matchLetter scores that guess. update
 * returns true once the points reach a higher level and no letter is still moving.
 */
package unnamed;

public class WordGame {
    private Letter[] letters;
    private PlayerProgress progress;
    private WordGameScene screen;
    /**
     * Mode values: 1 spelling a word, 2 dropping one character, 3 spawning stopped after the level
     * is complete.
     */
    private int mode;
    private int wordPos;
    private int oldest;
    private int spawnDelay;
    private String word;
    private int wordLength;
    private int level;
    private int spawnInterval;
    private boolean levelComplete;
    private int originX;
    private int originY;
    private char target;
    private String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Spawn pacing in updates for levels 1 to 4; the constructor reads entry level-1, so the
     * scene's level must lie in that range.
     */
    private int[] intervals = {50, 42, 35, 28};
    private String[] words = new String[]{"PIXELCO", "BYTEWORKS", "ALEX", "GAMES", "SAM", "JORDAN", "TAYLOR", "CASEY", "MORGAN", "RILEY", "QUINN", "TYPO", "MUSHROOM", "SOCCER", "FOXHOLE", "MANA", "MANAPACK", "DREW", "CHEATS", "841555", "722646", "613737", "185443"};

    public WordGame(PlayerProgress progress, Bitmap image, byte[] map, WordGameScene screen, int originX, int originY) {
        this.progress = progress;
        this.levelComplete = false;
        this.level = screen.getLevel();
        this.screen = screen;
        this.originX = originX;
        this.originY = originY;
        this.spawnInterval = this.intervals[this.level - 1];
        this.nextTarget();
        this.letters = new Letter[15];

        for(int index = 0; index < 14; ++index) {
            // All fourteen share the path map and start at its tile-3 cell.
            this.letters[index] = new Letter(this.progress, image, map, screen, this.originX, this.originY);
        }

        // the last slot shows the letter currently being typed
        this.letters[14] = new Letter(null, image, null, screen, this.originX, 0);
    }

    public boolean update() {
        int oldestTicks = 0;
        int points = this.progress.getPoints();
        boolean active = false;
        if(this.screen.levelFor(points) > this.level) {
            this.levelComplete = true;
        }

        this.letters[14].update();
        // oldest stays -1 while no letter is moving, which makes matchLetter ignore the guess.
        this.oldest = -1;

        for(int index = 0; index < 14; ++index) {
            int ticks;
            if((ticks = this.letters[index].getTicks()) > oldestTicks) {
                oldestTicks = ticks;
                this.oldest = index;
            }

            if(this.letters[index].update()) {
                active = true;
            }

            // Each slot in turn is offered the next character and a busy slot refuses it. A
            // successful spawn sets spawnDelay above zero, so no other slot spawns in the same
            // update.
            if(this.spawnDelay <= 0) {
                switch(this.mode) {
                    case 1:
                        if(this.wordPos == this.wordLength) {
                            this.nextTarget();
                        } else if(this.letters[index].setLetter(this.word.charAt(this.wordPos))) {
                            this.screen.showHint();
                            ++this.wordPos;
                            // Letters of a word follow each other at half the interval, for
                            // example 25 updates at level 1.
                            this.spawnDelay = this.spawnInterval >> 1;
                            active = true;
                        }
                        break;
                    case 2:
                        if(this.letters[index].setLetter(this.target)) {
                            this.screen.showHint();
                            this.nextTarget();
                            active = true;
                        }
                }
            }
        }

        // With nothing moving the delay is cleared, so an empty board gets a new letter on the
        // next update.
        if(!active) {
            this.spawnDelay = 0;
        } else {
            --this.spawnDelay;
        }

        if(!active && this.levelComplete) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A word is chosen when GameMidlet.nextRandom(10) gives 0, otherwise a single character from
     * alphabet; either way spawnDelay restarts at the full interval. Once the level is complete,
     * it only switches to mode 3.
     */
    public void nextTarget() {
        if(this.levelComplete) {
            this.mode = 3;
        } else {
            this.spawnDelay = this.spawnInterval;
            switch(GameMidlet.nextRandom(10)) {
                case 0:
                    this.mode = 1;
                    this.wordPos = 0;
                    this.word = this.words[GameMidlet.nextRandom(this.words.length)];
                    this.wordLength = this.word.length();
                    break;
                default:
                    this.mode = 2;
                    this.target = this.alphabet.charAt(GameMidlet.nextRandom(this.alphabet.length()));
            }
        }
    }

    public void typeLetter(char letter) {
        this.letters[14].setLetter(letter);
    }

    /**
     * Clears the typed-letter display, then compares the guess with the oldest letter. A match
     * starts that letter's vanish, adds 128 points and returns 1 for the score; a miss costs 64
     * points.
     */
    public int matchLetter(char letter) {
        this.letters[14].reset();
        if(this.oldest > -1) {
            if(letter == this.letters[this.oldest].getLetter()) {
                this.letters[this.oldest].reset();
                this.progress.addPoints(128);
                this.screen.manaOut();
                return 1;
            }

            this.progress.addPoints(-64);
        }

        return 0;
    }

    public void render(GraphicsContext g) {
        for(int index = 0; index < 15; ++index) {
            this.letters[index].draw(g);
        }

    }
}
