/*
 * Full-screen canvas that draws the game state held by a GameMidlet and passes key events back to
 * it. Painting and key handling both depend on the midlet's state. State 0 shows a demo notice,
 * and a soft key or select dismisses it by moving to state 2. Other states paint the current
 * scene, add an optional FPS overlay, and in state 2 also draw a countdown bar. showNotify and
 * hideNotify work with the midlet's pauseLock to suspend and wake the game thread.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
    /**
     * Created with no Graphics; paint rebinds it to the frame's Graphics on every call before
     * drawing.
     */
    private GraphicsContext painter;
    public final GameMidlet midlet;

    public GameCanvas(GameMidlet game) {
        midlet = game;
        painter = new GraphicsContext(null);
    }

    public final void showNotify() {
        synchronized (GameMidlet.getPauseLock(midlet)) {
            // Wakes the game thread blocked on pauseLock in run. That thread cannot return from
            // wait until this block releases the lock, so it sees paused already cleared below.
            GameMidlet.getPauseLock(midlet).notify();
            if (GameMidlet.isPaused(midlet)) {
                midlet.resumeRequest();
                GameMidlet.setPaused(midlet, false);
                midlet.setPaused(GameMidlet.isPaused(midlet));
                if (GameMidlet.getScene(midlet) != null) {
                    GameMidlet.getScene(midlet).setPaused(GameMidlet.isPaused(midlet));
                }
            }
        }
    }

    public final void hideNotify() {
        midlet.pauseApp();
        midlet.notifyPaused();
    }

    public final void paint(Graphics graphics) {
        GraphicsContext.setGraphicsOf(painter, graphics);

        if (GameMidlet.getState(midlet) == 0) {
            painter.setColor(0x000000);
            painter.fillRectangle(0, 0, getWidth(), getHeight());

            painter.setColor(0xFFFFFF);
            for (int i = 0; i < GameMidlet.getDemoMessage(midlet).length; i++) {
                painter.drawText(GameMidlet.getDemoMessage(midlet)[i], 0, i << 4);
            }
        } else {
            if (GameMidlet.getScene(midlet) != null) {
                GameMidlet.getScene(midlet).paint(painter);
            }
            if (GameMidlet.isShowFps(midlet) & GameMidlet.getFpsText(midlet) != null) {
                // Free memory is shown in whole kilobytes, so 204800 free bytes gives "200Kb".
                String fpsPrompt = GameMidlet.getFpsText(midlet) + " " + Integer.toString((int) Runtime.getRuntime().freeMemory() / 1024, 10) + "Kb";
                // Drawing a dark copy one pixel down and right, then the white text on top, gives
                // the text a shadow.
                painter.setColorRgb(0, 0, 25);
                painter.drawText(fpsPrompt, 1, 1);
                painter.setColorRgb(255, 255, 255);
                painter.drawText(fpsPrompt, 0, 0);
            }
            if (GameMidlet.getState(midlet) == 2) {
                painter.setColor(0x000000);
                painter.fillRectangle(1, 1, 51, 6);
                painter.setColor(0x800000);
                // The bar scales the remaining ticks to 50 pixels: 150 ticks left of 300 gives a
                // width of 25.
                painter.fillRectangle(1, 1, GameMidlet.getTicksLeft(midlet) * 50 / GameMidlet.getMaxTicks(midlet), 5);
                painter.setColor(0xFF0000);
                painter.drawRectangle(1, 1, 50, 5);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (GameMidlet.getState(midlet) == 0) {
            // Left soft key or select dismisses the demo notice.
            if (keyCode == -6 || keyCode == -5) {
                GameMidlet.setState(midlet, 2);
            }
        } else if (GameMidlet.getScene(midlet) != null) {
            GameMidlet.getScene(midlet).keyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (GameMidlet.getScene(midlet) != null) {
            GameMidlet.getScene(midlet).keyReleased(keyCode);
        }
    }

    public final void keyRepeated(int keyCode) {
        // Repeats count as fresh presses only when the platform reports repeat events, so held
        // keys go through the same state and scene checks.
        if (hasRepeatEvents()) {
            keyPressed(keyCode);
        }
    }
}
