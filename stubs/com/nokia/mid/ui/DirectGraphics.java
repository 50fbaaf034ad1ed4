/*
 * Stand-in for Nokia's UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves:
 * draws an image turned by the manipulation, written from what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * The manipulation is a turn of 0, 90, 180 or 270 degrees counter-clockwise: turned by 90, the
     * image's right end is on top. MIDP's transforms turn clockwise.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        // Only a plain 90, 180 or 270 turns the image. Nokia's API also takes flip flags added to
        // a turn; here those draw the image unturned.
        switch (manipulation) {
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
