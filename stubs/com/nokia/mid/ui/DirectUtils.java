/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * hands out the DirectGraphics that draws flipped images on a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
