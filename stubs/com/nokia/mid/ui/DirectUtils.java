/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DirectUtils, which no registry serves: hands
 * out a DirectGraphics that draws through the given Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
