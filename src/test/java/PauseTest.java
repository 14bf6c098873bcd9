/*
 * Starts a game on the first map, opens the pause menu in play, and checks that resuming keeps the
 * player's x. The pause entries run from 1 to 5 and wrap. Help returns to the pause menu, and
 * effects are switched off from it. Exit through entry 5 ends the MIDlet, so this test needs a JVM
 * of its own, and the saved game it leaves is read back as five ints.
 */
import java.io.DataInputStream;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The pause menu in play; its exit ends the MIDlet, so it has a JVM of its own. */
public class PauseTest {

    @Test
    void pauseResumesInPlaceAndItsExitSavesTheGame() throws Exception {
        Phone.start();
        // Kept to see when the launcher replaces this MIDlet.
        main midlet = GameCanvas.midlet;
        Phone.newGame();
        Phone.walkTo(100);
        int x = Phone.x();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, GameCanvas.state);
        assertEquals(1, GameCanvas.pauseMenu);
        Phone.press(Phone.SELECT);
        assertEquals(20, GameCanvas.state);
        assertEquals(x, Phone.x());
        Phone.press(Phone.RIGHT_SOFT);
        // Entries 1 to 5 wrap.
        Phone.press(Phone.LEFT);
        assertEquals(5, GameCanvas.menuIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.menuIndex);
        Phone.choose(4);
        Phone.waitFor("help", () -> GameCanvas.nextState == 400);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("pause menu", () -> GameCanvas.nextState == 10 && GameCanvas.pauseMenu == 1);
        Phone.choose(2);
        assertEquals("NO", GameCanvas.effectsEnabled);
        Phone.choose(5);
        Phone.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The saved record is read in the order its ints were written.
        DataInputStream in = Phone.savedGame();
        assertEquals(5, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(1, in.readInt());
    }
}
