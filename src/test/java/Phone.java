import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the game in MicroEmulator's Headless mode, once per JVM, and presses the phone's keys on
 * the canvas as the phone does. Surefire gives each test class a JVM of its own.
 */
public class Phone {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int STAR = 42, POUND = 35;

    public static GameCanvas canvas;

    /** Starts the MIDlet and waits for the title menu. */
    public static GameCanvas start() {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "main"});
            waitFor("title menu", () -> GameCanvas.state == 10 && GameCanvas.nextState == 10);
            canvas = GameCanvas.midlet.canvas;
        }
        return canvas;
    }

    /** Waits up to 20 s for the condition, checking every 10 ms. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds the key for about three ticks and lets go. */
    public static void press(int key) {
        hold(key, 100);
    }

    public static void hold(int key, long ms) {
        canvas.keyPressed(key);
        sleep(ms);
        canvas.keyReleased(key);
        sleep(70);
    }

    /** Steps right through the title menu to the entry. */
    public static void moveTo(int entry) {
        while (GameCanvas.menuIndex != entry) {
            press(RIGHT);
        }
    }

    /** Steps to the entry and confirms it with select. */
    public static void choose(int entry) {
        moveTo(entry);
        press(SELECT);
    }

    /** Starts a new game from the title, skips the briefing and waits for play. */
    public static void newGame() {
        choose(0);
        waitFor("briefing", () -> GameCanvas.storyPhase == 1 && GameCanvas.transitionProgress == 0);
        press(LEFT_SOFT);
        waitForPlay();
    }

    public static void waitForPlay() {
        waitFor("play", () -> GameCanvas.state == 20 && GameCanvas.transitionProgress == 0 && GameCanvas.transition == 2);
    }

    /** The player's x in pixels. */
    public static int x() {
        return GameCanvas.playerX / 1000;
    }

    /** Holds left or right until the player's x passes the target. */
    public static void walkTo(int target) {
        int key = target > x() ? RIGHT : LEFT;
        canvas.keyPressed(key);
        waitFor("x " + target, () -> key == RIGHT ? x() >= target : x() <= target);
        canvas.keyReleased(key);
        sleep(100);
    }

    /** Finishes the current map with the game's own cheat key and waits for its summary. */
    public static void finishLevel() {
        GameCanvas.cheatEnabled = 1;
        press('1');
        GameCanvas.cheatEnabled = 0;
        waitFor("summary", () -> GameCanvas.storyPhase == 2 && GameCanvas.subState == 1);
    }

    /** Pages on with the right soft key once the page is up. */
    public static void next() {
        waitFor("page", () -> GameCanvas.transitioning == 0);
        press(RIGHT_SOFT);
    }

    /** From a new game, finishes maps 1 to 8 and pages through to the name entry. */
    public static void playToNameEntry() {
        newGame();
        for (int level = 0; level < 8; level++) {
            finishLevel();
            next();
            if (level == 3) {
                waitFor("briefing", () -> GameCanvas.subState == 10);
                press(LEFT_SOFT);
            }
            if (level < 7) {
                waitForPlay();
            }
        }
        next();
        next();
        waitFor("name entry", () -> GameCanvas.storyPhase == 3 && GameCanvas.subState == 3);
    }

    /** Record 1 of the savegame store: lives, level, score, effects and music flags. */
    public static DataInputStream savedGame() throws Exception {
        RecordStore store = RecordStore.openRecordStore("savegame", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return in;
    }
}
