/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which the phone has and
 * MicroEmulator lacks: a Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
