import java.util.TimerTask;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Menu entry 5 ends the MIDlet; in a JVM of its own, since the MIDlet is gone after it. */
public class ExitTest {

    @Test
    void exitDestroysTheMidletAndStopsTheTimer() {
        Phone.start();
        main midlet = GameCanvas.midlet;
        Phone.choose(5);
        Phone.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // A cancelled timer refuses new tasks.
        assertThrows(IllegalStateException.class, () -> GameCanvas.gameTimer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }
}
