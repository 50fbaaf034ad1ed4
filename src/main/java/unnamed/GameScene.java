/*
 * Menu scene with two phases chosen by the host's selection value. Phase 0 paints a white splash
 * where a logo slides up to the centre. Phase 1 paints a framed menu with a horizontal cursor,
 * blinking arrows and an optional hint image. setSize stores the screen size in the GameScreen,
 * loads four images and resets digit-code progress, and keyPressed moves the cursor, toggles
 * sound, quits, locks input or tracks typed codes. Once input is locked, update returns false, so
 * the game loop releases this scene and, with nextScene null, asks the midlet for the next one.
 */
package unnamed;

public class GameScene implements Scene {
    private Bitmap background, pattern, hint, logo;
    /**
     * cursor indexes menu entries 0 to gameCount+4, cursorX is that entry's left edge on screen,
     * and blinkCounter drives the arrow blink in paint.
     */
    private int cursor, cursorX, originX, originY, frameWidth, idleFrames, blinkCounter, logoY;
    /**
     * Set when a menu entry starts something; update then ends the scene.
     */
    private boolean inputLocked;
    public final GameScreen context;

    public GameScene(GameScreen host) {
        context = host;
    }

    public final void setSize(int width, int height) {
        GameScreen.setScreenWidth(context, width);
        GameScreen.setScreenHeight(context, height);
        // logoY starts at the bottom edge, so the splash logo slides up from off screen.
        logoY = height;
        inputLocked = false;
        try {
            // Values come back in the order of the requested names, so res[0] to res[3] follow
            // getImageFiles. A load failure is swallowed and leaves unset images null; paint
            // checks background, pattern and logo for null.
            Object[] res = GameMidlet.loadResources("/0.bin", GameScreen.getImageFiles());
            background = (Bitmap) res[0];
            frameWidth = background.getWidth();
            // Centres the frame on the screen using the size just stored through setScreenWidth and
            // setScreenHeight. So those setters must run before this line.
            originX = (GameScreen.getScreenWidth(context) - frameWidth) / 2;
            originY = (GameScreen.getScreenHeight(context) - background.getHeight()) / 2;
            pattern = (Bitmap) res[1];
            logo = (Bitmap) res[2];
            hint = (Bitmap) res[3];
            res = null;
        } catch (Exception e) {
        }
        updateCursor();
        blinkCounter = 0;
        String[] codes = context.getCodes();
        if (codes != null) {
            PlayerProgress.setCodes(GameScreen.getProgress(context), codes);
            // The flag and progress arrays have the same length as the codes, one slot per code.
            // The progress arrays are replaced on every setSize.
            PlayerProgress.setUnlocked(GameScreen.getProgress(context), new boolean[codes.length]);
            PlayerProgress.setCodePositions(GameScreen.getProgress(context), new int[codes.length]);
        }
    }

    private final void updateCursor() {
        // Item widths come in pairs per entry: index 2*cursor holds the entry's x offset inside
        // the pattern image, and 2*cursor+1 holds its width. The entry is centred in the frame, so
        // originX 10, frameWidth 100 and width 40 give cursorX 40.
        int textWidth = GameScreen.getItemWidths(context)[(cursor << 1) + 1];
        cursorX = originX + (frameWidth - textWidth) / 2;
    }

    public final void release() {
        background = pattern = hint = logo = null;
        GameScreen.getProgress(context).setRunning(false);
    }

    public final boolean update() {
        if (GameScreen.getSelection(context) == 0) {
            idleFrames++;
            // The splash switches to the menu on its own on the 151st update.
            if (idleFrames > 150) {
                GameScreen.setSelection(context, 1);
            }
            return true;
        } else if (inputLocked) {
            // Returning false makes run release this scene; its nextScene is null, so the midlet
            // picks the next one.
            return false;
        }
        return true;
    }

    public final void paint(GraphicsContext g) {
        switch (GameScreen.getSelection(context)) {
            case 0:
                g.setColor(0xFFFFFF);
                g.fillRectangle(0, 0, GameScreen.getScreenWidth(context), GameScreen.getScreenHeight(context));
                if (logo != null) {
                    int targetY = (GameScreen.getScreenHeight(context) - logo.getHeight()) / 2;
                    // The logo rises 2 pixels per paint until it reaches the centre. A screen 208
                    // high and a logo 48 high give target 80, reached after 64 paints from 208. An
                    // odd gap stops it 1 pixel above the target.
                    if (logoY > targetY) {
                        logoY -= 2;
                    }
                    g.drawImage2(logo, (GameScreen.getScreenWidth(context) - logo.getWidth()) / 2, logoY);
                }
                return;
            case 1:
                int sx = originX;
                int sy = originY;
                g.setColor(0x000000);
                g.fillRectangle(0, 0, GameScreen.getScreenWidth(context), GameScreen.getScreenHeight(context));
                if (background != null) {
                    g.drawImage2(background, sx, sy);
                }
                if (pattern != null) {
                    int menubarY = GameScreen.getMenubarY(context);
                    int menubarHeight = GameScreen.getMenubarHeight(context);
                    // blinkCounter cycles from -9 up to 11 and back. The arrows draw on the 9
                    // negative paints and stay hidden on the 12 others.
                    blinkCounter++;
                    if (blinkCounter < 0) {
                        g.setClip(sx, menubarY + 1, GameScreen.getArrowWidth(context), menubarHeight - 2);
                        g.drawImage2(pattern, sx, menubarY + 1);
                        // This clip covers the frame's last arrowWidth pixels. Shifting the
                        // pattern left by two arrow widths shows its second arrow-width slice
                        // there, while the left arrow shows the first slice.
                        g.setClip(sx + frameWidth - GameScreen.getArrowWidth(context), menubarY + 1, GameScreen.getArrowWidth(context), menubarHeight - 2);
                        g.drawImage2(pattern, sx + frameWidth - (GameScreen.getArrowWidth(context) << 1), menubarY + 1);
                    } else if (blinkCounter > 10) {
                        blinkCounter = -10;
                    }
                    g.setClip(cursorX, menubarY + 1, GameScreen.getItemWidths(context)[(cursor << 1) + 1], menubarHeight - 2);
                    // Shifting the pattern by the entry's offset places that entry's slice of the
                    // pattern under the clip at cursorX.
                    g.drawImage2(pattern, (cursorX - GameScreen.getItemWidths(context)[cursor << 1]), menubarY + 1);
                }
                // The clip is reset so the hint image below is not cut to the cursor.
                g.setClip(0, 0, GameScreen.getScreenWidth(context), GameScreen.getScreenHeight(context));
                // The hint shows once the first unlock counter in the player progress is above
                // zero.
                if (PlayerProgress.getUnlockCounts(GameScreen.getProgress(context))[0] > 0) {
                    g.drawImage2(hint, GameScreen.getTokenX(context), GameScreen.getTokenY(context));
                }
                break;
        }
    }

    // Key codes: -6/-7 soft keys, -5 select, -3/-4 left/right.
    public final void keyPressed(int keyCode) {
        if (GameScreen.getSelection(context) == 0) {
            switch (keyCode) {
                case -7:
                    GameScreen.endGameOf(context);
                    break;
                case -6:
                case -5:
                    // Soft left or select leaves the splash early; keys other than these and the
                    // right soft key are ignored.
                    GameScreen.setSelection(context, 1);
                    return;
            }
            return;
        }
        // With gameCount 3 the menu has positions 0 to 7: 4 and 5 are the sound pair, 7 quits, and
        // 0 to 3 and 6 lock input.
        switch (keyCode) {
            case -7:
                GameScreen.endGameOf(context);
                break;
            case -6:
            case -5:
                // The positions gameCount+1 and gameCount+2 form a toggle pair. Selecting either
                // one swaps to the other and sets the saved sound setting and the sound to match.
                if (cursor == GameScreen.getGameCount(context) + 2 - 1) {
                    cursor = GameScreen.getGameCount(context) + 3 - 1;
                    GameScreen.setSoundOn(context, true);
                    GameMidlet.setSoundEnabled(true);
                } else if (cursor == GameScreen.getGameCount(context) + 3 - 1) {
                    cursor = GameScreen.getGameCount(context) + 2 - 1;
                    GameScreen.setSoundOn(context, false);
                    GameMidlet.setSoundEnabled(false);
                } else if (cursor == GameScreen.getGameCount(context) + 5 - 1) {
                    GameScreen.endGameOf(context);
                } else {
                    // Any other entry clears the host's finished flag and locks input, so the next
                    // update ends the scene.
                    inputLocked = true;
                    GameScreen.setFinished(context, false);
                }
                break;
            case -4:
                cursor++;
                // Moving right past the last entry wraps to 0.
                if (cursor >= GameScreen.getGameCount(context) + 5) {
                    cursor = 0;
                }
                // Skips whichever toggle entry does not match the current sound setting, so only
                // one of the pair is ever reachable.
                if (GameScreen.isSoundOn(context) && cursor == GameScreen.getGameCount(context) + 2 - 1) {
                    cursor = GameScreen.getGameCount(context) + 3 - 1;
                } else if (!GameScreen.isSoundOn(context) && cursor == GameScreen.getGameCount(context) + 3 - 1) {
                    cursor = GameScreen.getGameCount(context) + 4 - 1;
                }
                updateCursor();
                break;
            case -3:
                cursor--;
                if (cursor < 0) {
                    // Moving left past 0 wraps to the last entry, the quit position.
                    cursor = GameScreen.getGameCount(context) + 5 - 1;
                }
                if (!GameScreen.isSoundOn(context) && cursor == GameScreen.getGameCount(context) + 3 - 1) {
                    cursor = GameScreen.getGameCount(context) + 2 - 1;
                } else if (GameScreen.isSoundOn(context) && cursor == GameScreen.getGameCount(context) + 2 - 1) {
                    // Going left mirrors the right move: with sound off, gameCount+2 becomes
                    // gameCount+1, and with sound on, gameCount+1 is passed over to gameCount.
                    cursor = GameScreen.getGameCount(context) + 1 - 1;
                }
                updateCursor();
                break;
            default:
                // Digit keys advance each code's position; a completed code sets its unlocked flag.
                if (PlayerProgress.getCodes(GameScreen.getProgress(context)) != null && keyCode >= '0' && keyCode <= '9') {
                    for (int i = 0; i < PlayerProgress.getCodes(GameScreen.getProgress(context)).length; i++) {
                        // For code "123", the keys 1, 2 and 3 move its position to 1, 2 and 3, and
                        // reaching the length sets its flag. Every code is checked against each
                        // key, so one key can advance several codes.
                        int position = PlayerProgress.getCodePositions(GameScreen.getProgress(context))[i];
                        String code = PlayerProgress.getCodes(GameScreen.getProgress(context))[i];
                        // This compares the digit character with the key code. Any mismatch
                        // restarts that code's position at 0.
                        if (code.charAt(position) == keyCode) {
                            PlayerProgress.getCodePositions(GameScreen.getProgress(context))[i]++;
                            // When the code completes, the position resets to 0 so the same code
                            // can be entered again.
                            if (PlayerProgress.getCodePositions(GameScreen.getProgress(context))[i] == code.length()) {
                                PlayerProgress.getCodePositions(GameScreen.getProgress(context))[i] = 0;
                                PlayerProgress.getUnlockedFlags(GameScreen.getProgress(context))[i] = true;
                            }
                        } else {
                            PlayerProgress.getCodePositions(GameScreen.getProgress(context))[i] = 0;
                        }
                    }
                }
                break;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final Scene nextScene() {
        // Null makes the game loop ask the midlet's nextScene for what comes next.
        return null;
    }

    public void setPaused(boolean paused) {
    }

    /**
     * Static accessors that set or read the cursor index from outside the scene.
     */
    public static void setCursor(GameScene s, int v) {
        s.cursor = v;
    }

    public static int getCursor(GameScene s) {
        return s.cursor;
    }
}
