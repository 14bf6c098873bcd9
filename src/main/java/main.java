import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It creates the game canvas once and shows it; the canvas runs
 * the whole game from its own timer and calls exitGame when the player picks exit.
 */
public class main extends MIDlet {

    public GameCanvas canvas;

    public void startApp() {
        // startApp runs again after a pause, so the canvas and its timer are made only once.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    /**
     * Stops the game's tick, so no update runs after the MIDlet is gone.
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.gameTimer.cancel();
    }

    /**
     * Called by GameCanvas in state 900: ends the MIDlet.
     */
    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
