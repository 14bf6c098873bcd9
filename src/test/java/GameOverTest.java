import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Losing every life in the pit under the start, then continuing the saved game. */
public class GameOverTest {

    @Test
    void lastLifeLostShowsGameOverThenTheTitleSavesAndContinueRestartsTheLevel() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.walkTo(112);
        for (int life = 5; life > 0; life--) {
            Phone.waitFor("standing", () -> GameCanvas.climbing == 0 && GameCanvas.transitionProgress == 0);
            Phone.canvas.keyPressed(Phone.LEFT);
            // Falling more than 20 px below the map kills at once.
            Phone.waitFor("fall", () -> GameCanvas.health == 0);
            Phone.canvas.keyReleased(Phone.LEFT);
            int lives = life;
            Phone.waitFor("life lost", () -> GameCanvas.lives == lives - 1);
        }
        Phone.waitFor("game over page", () -> GameCanvas.storyPhase == 3 && GameCanvas.subState == 1);
        assertEquals(0, GameCanvas.levelIndex);
        Phone.next();
        Phone.waitFor("title", () -> GameCanvas.state == 10);
        assertEquals(1, GameCanvas.saveLoaded);
        DataInputStream in = Phone.savedGame();
        assertEquals(5, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        // Continue is offered now, and loads the saved level.
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.menuIndex);
        Phone.press(Phone.SELECT);
        Phone.waitForPlay();
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(5, GameCanvas.lives);
        assertEquals(80, Phone.x());
    }
}
