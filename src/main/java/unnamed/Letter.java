/*
 * Moves one letter sprite over a 16-column map of 8-pixel cells. It falls from its start point,
 * lands, rolls left or right depending on the cell it lands on, falls again when the floor ends,
 * and changes its drawn rotation by 90 degrees each time it falls. update advances one step per
 * call, draw paints the current frame, setLetter starts a run and reset ends it. Reaching a cell
 * of value 4 costs 256 points and calls the scene's flash. With a null map the object only holds
 * and shows a typed letter at a fixed spot.
 */
package unnamed;

public class Letter {
    private Bitmap image;
    private WordGameScene screen;
    private int posX;
    private int posY;
    private int vanishIndex;
    /**
     * Mode values: 0 idle, 1 rolling right, 2 falling, 3 rolling left, 4 vanishing; update
     * dispatches on it.
     */
    private int mode;
    private int rotation;
    private int stepX;
    private int stepY;
    private int startX;
    private int startY;
    /**
     * Counts moving updates since setLetter. WordGame picks the letter with the most ticks as the
     * one the player must match.
     */
    private int ticks;
    private int originX;
    private int originY;
    private PlayerProgress progress;
    private byte[] map;
    private int tile;
    private int sideTile;
    /**
     * Glyph frames that mode 4 plays in order before the letter goes idle; the repeated 36 holds
     * the first frame for two updates.
     */
    private int[] vanishFrames = {36, 36, 37, 38, 39};
    private int frame;
    private char letter;

    public Letter(PlayerProgress progress, Bitmap image, byte[] map, WordGameScene screen, int originX, int originY) {
        this.map = map;
        this.progress = progress;
        this.letter = (char)0;
        this.frame = 0;
        this.ticks = 0;
        this.stepX = 1;
        this.stepY = 4;
        this.mode = 0;
        this.screen = screen;
        this.originX = originX;
        this.originY = originY;
        if(this.map != null) {
            int index;
            for(index = 0; index < map.length; ++index) {
                // tile 3 marks the spawn point
                if(map[index] == 3) {
                    // Converts the cell index to pixels: cell 35 is column 3, row 2, so the letter
                    // starts at 24,16.
                    this.posX = index % 16 << 3;
                    this.posY = index / 16 << 3;
                    this.startX = this.posX;
                    this.startY = this.posY;
                    break;
                }
            }
        } else {
            // Without a map there is no spawn cell, so the letter sits at this fixed point
            // relative to its origin.
            this.startX = 58;
            this.startY = 2;
        }

        this.image = image;
    }

    /**
     * Used while rolling left. tile is the cell in the row holding the letter's bottom pixel at
     * its left column, and sideTile is the cell one row lower and one column right. For posX 20
     * the letter spans columns 2 and 3, so tile is column 2 and sideTile is the cell under column
     * 3.
     */
    public void sampleBelow() {
        int value = this.map[(this.posY + 12 - 1) / 8 * 16 + this.posX / 8];
        this.sideTile = this.map[(this.posY + 12 - 1) / 8 * 16 + this.posX / 8 + 16 + 1];
        this.tile = value;
    }

    /**
     * Mirror of sampleBelow, used while rolling right: tile is the bottom-row cell at column
     * (posX+12)/8, and sideTile is one row lower and one column left. For posX 16 that is column
     * 3, with sideTile under column 2.
     */
    public void sampleAbove() {
        int value = this.map[(this.posY + 12 - 1) / 8 * 16 + (this.posX + 12) / 8];
        this.sideTile = this.map[(this.posY + 12 - 1) / 8 * 16 + (this.posX + 12) / 8 + 16 - 1];
        this.tile = value;
    }

    /**
     * Reads the cell just below the letter's bottom edge at its horizontal centre, which decides
     * where a fall ends.
     */
    public void sampleCenter() {
        int value = this.map[(this.posY + 12) / 8 * 16 + (this.posX + 6) / 8];
        this.tile = value;
    }

    /**
     * Returns whether the letter is still busy. With a null map it only reports whether a letter
     * is shown. Otherwise ticks grow on each rolling or falling step, but not while idle or
     * vanishing.
     */
    public boolean update() {
        if(this.map == null) {
            return this.mode != 0;
        } else {
            switch(this.mode) {
                case 0:
                    return false;
                case 1:
                    // Cells are checked only when the letter lines up with the 8-pixel grid; a
                    // stepX of 1 meets every boundary exactly.
                    this.posX += this.stepX;
                    if(this.posX % 8 == 0) {
                        this.sampleAbove();
                        // Cell 4 ends the run with the penalty. An empty cell under the letter
                        // (sideTile 0) switches it to falling and turns it.
                        if(this.tile == 4) {
                            this.mode = 0;
                            this.progress.addPoints(-256);
                            this.screen.flash();
                        } else if(this.sideTile == 0) {
                            this.mode = 2;
                            this.turn(true);
                        }
                    }
                    break;
                case 2:
                    this.posY += this.stepY;
                    // The bottom edge is tested against cell boundaries; with stepY 4 it meets one
                    // every second step.
                    if((this.posY + 12) % 8 == 0) {
                        this.sampleCenter();
                        // Cell 1 sends the letter rolling left and cell 2 rolling right, each with
                        // its bottom kept on the boundary. Cell 4 ends the run with the penalty,
                        // and any other value lets the letter keep falling.
                        switch(this.tile) {
                            case 1:
                                this.posY = ((this.posY + 12) / 8 << 3) - 12;
                                this.mode = 3;
                                break;
                            case 2:
                                this.posY = ((this.posY + 12) / 8 << 3) - 12;
                                this.mode = 1;
                                break;
                            case 4:
                                this.mode = 0;
                                this.progress.addPoints(-256);
                                this.screen.flash();
                                break;
                        }
                    }
                    break;
                case 3:
                    this.posX -= this.stepX;
                    if((this.posX + 12) % 8 == 0) {
                        this.sampleBelow();
                        if(this.tile == 4) {
                            this.mode = 0;
                            this.progress.addPoints(-256);
                            this.screen.flash();
                        } else if(this.sideTile == 0) {
                            this.mode = 2;
                            this.turn(false);
                        }
                    }
                    break;
                case 4:
                    // Shows each vanish frame once and returns true without counting ticks, so the
                    // slot stays busy until the last frame.
                    this.frame = this.vanishFrames[this.vanishIndex];
                    ++this.vanishIndex;
                    if(this.vanishIndex >= this.vanishFrames.length) {
                        this.mode = 0;
                    }

                    return true;
            }

            ++this.ticks;
            return true;
        }
    }

    /**
     * Idle letters report 0, which the strict greater-than test in WordGame never selects as the
     * oldest.
     */
    public int getTicks() {
        return this.mode != 0?this.ticks:0;
    }

    /**
     * Clips to the letter's 12x12 cell at its origin plus position, then shifts the glyph strip so
     * the wanted frame falls inside that clip.
     */
    public void draw(GraphicsContext g) {
        if(this.mode != 0) {
            g.setClip(this.originX + this.posX, this.originY + this.posY, 12, 12);
            // When getSurfaceId returns 0 the glyph is drawn unrotated; otherwise the letter's own
            // rotation is used.
            int angle = g.getSurfaceId();
            if(angle == 0) {
                angle = 0;
            } else {
                angle = this.rotation;
            }

            switch(angle) {
                case 0:
                    g.drawImageDirect(this.image, this.originX + this.posX - this.frame * 12, this.originY + this.posY, angle);
                    break;
                case 90:
                    // For 90 and 180 the strip runs the other way, so the frame is counted back
                    // from the last vanish frame, 39: frame 0 is shifted by 39 cells.
                    g.drawImageDirect(this.image, this.originX + this.posX, this.originY + this.posY - (this.vanishFrames[this.vanishFrames.length - 1] - this.frame) * 12, angle);
                    break;
                case 180:
                    g.drawImageDirect(this.image, this.originX + this.posX - (this.vanishFrames[this.vanishFrames.length - 1] - this.frame) * 12, this.originY + this.posY, angle);
                    break;
                case 270:
                    g.drawImageDirect(this.image, this.originX + this.posX, this.originY + this.posY - this.frame * 12, angle);
                    break;
            }

        }
    }

    public void reset() {
        // A mapped letter starts its vanish animation, while the typed-letter display goes
        // straight to idle.
        this.mode = this.map == null?0:4;
        this.rotation = 0;
        this.vanishIndex = 0;
    }

    public char getLetter() {
        return this.letter;
    }

    /**
     * Refuses to restart a busy mapped letter, so WordGame can offer a character to every slot and
     * only a free one takes it. A gives frame 0 and 0 gives frame 26; other characters keep the
     * previous frame.
     */
    public boolean setLetter(char letter) {
        if(this.mode != 0 && this.map != null) {
            return false;
        } else {
            this.ticks = 0;
            this.rotation = 0;
            this.letter = letter;
            this.posX = this.startX;
            this.posY = this.startY;
            if(letter >= 65 && letter <= 90) {
                this.frame = letter - 65;
            }

            if(letter >= 48 && letter <= 57) {
                this.frame = letter - 48 + 26;
            }

            // Every run starts by falling from the start point.
            this.mode = 2;
            return true;
        }
    }

    /**
     * true subtracts 90 and false adds 90, wrapping within 0 to 270. Falling off a right roll uses
     * true, and falling off a left roll uses false.
     */
    public void turn(boolean backwards) {
        if(!backwards) {
            this.rotation += 90;
            if(this.rotation > 270) {
                this.rotation = 0;
            }
        } else {
            this.rotation -= 90;
            if(this.rotation < 0) {
                this.rotation = 270;
            }
        }

    }
}
