/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics: drawing with mirroring and
 * ARGB colours on top of a MIDP Graphics, which it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * manipulation 0 draws the image as is, FLIP_HORIZONTAL mirrors it left to right and
     * FLIP_VERTICAL turns it upside down (a mirror turned by 180 degrees).
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        }
        if (manipulation == FLIP_VERTICAL) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * MIDP fills have no alpha, so only the RGB part of the colour is set.
     */
    public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xffffff);
    }
}
