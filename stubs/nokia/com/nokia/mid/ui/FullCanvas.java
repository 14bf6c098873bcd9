/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which the phone has and
 * MicroEmulator lacks: a Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    // The key codes of the left and right soft keys.
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
