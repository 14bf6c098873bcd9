import java.util.TimerTask;

/**
 * The game's tick: GameCanvas schedules it every 30 ms on gameTimer, and each run calls update,
 * which runs the logic of the current state and repaints.
 */
public class GameTick extends TimerTask {

    public final GameCanvas canvas;

    public GameTick(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.update();
    }
}
