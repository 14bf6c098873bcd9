import java.util.TimerTask;

/**
 * The game's tick: GameCanvas schedules it every 30 ms on gameTimer, and each run calls update,
 * which runs the logic of the current state and repaints.
 */
public class GameCanvas$1 extends TimerTask {

    public final GameCanvas canvas;
    public final main midlet;

    public GameCanvas$1(GameCanvas canvas, main midlet) {
        this.canvas = canvas;
        this.midlet = midlet;
    }

    public void run() {
        canvas.update();
    }
}
