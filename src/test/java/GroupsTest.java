/*
 * Plays through the later maps on one phone started once, in a fixed test order, so each test
 * begins where the previous one left off. New game, four maps finished, and the group 2 briefing
 * lead to map five. Map five is played through its locked crate, ones items and exit. Maps six to
 * eight are then finished up to the ending and the name entry, the entered name is checked in the
 * high scores, and continue is tested from the title. The tests read GameCanvas's static fields
 * and borrow Level1Test's helpers.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The maps finished with the game's own cheat key: the group 2 briefing, the ending, the name entry. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class GroupsTest {

    /**
     * Started once for the class: the later ordered tests rely on the map, items and page the
     * earlier ones leave behind.
     */
    @BeforeAll
    static void startPhone() {
        Phone.start();
    }

    @Test
    @Order(1)
    void afterMapFourTheGroupTwoBriefingComesBeforeMapFive() {
        Phone.newGame();
        // Levels 0 to 3 are finished in turn, and play of the next map is awaited only after the
        // first three, because the fourth leads to the briefing instead of straight into play.
        for (int level = 0; level < 4; level++) {
            Phone.finishLevel();
            Phone.next();
            if (level < 3) {
                Phone.waitForPlay();
                assertEquals(level + 1, GameCanvas.levelIndex);
            }
        }
        // The briefing has two pages, subState 10 and then 11, before map index 4 starts.
        Phone.waitFor("briefing", () -> GameCanvas.storyPhase == 1 && GameCanvas.subState == 10);
        Phone.next();
        assertEquals(11, GameCanvas.subState);
        Phone.next();
        Phone.waitForPlay();
        assertEquals(4, GameCanvas.levelIndex);
        // Map five starts with two ones items; the next test takes both.
        assertEquals(2, GameCanvas.slotsB);
    }

    @Test
    @Order(2)
    void onesItemsAndTheLockedCrateOfMapFive() {
        // Without a gem the locked crate only says so.
        Level1Test.upAt(76);
        // Without a gem, the crate at 76 opens popup type 4 and consumes nothing.
        assertEquals(4, GameCanvas.actionType);
        Level1Test.close();
        // The ceiling robot drops the gem that opens the lock.
        int robot = Level1Test.slotOf(612);
        Phone.walkTo(110);
        Level1Test.shootDown(robot);
        // A destroyed robot's code turns to 320, its dropped gem, which walking onto its x
        // collects.
        assertEquals(320, GameCanvas.objects[robot][7]);
        Phone.walkTo(GameCanvas.objects[robot][2]);
        assertEquals(1, GameCanvas.gemCount);
        // With the gem, the same crate takes it: 1 becomes 0.
        Level1Test.upAt(76);
        assertEquals(0, GameCanvas.gemCount);
        // A ones item shows how many are left.
        Level1Test.take(0);
        assertEquals(9, GameCanvas.actionType);
        assertEquals(1, GameCanvas.slotsB);
        Level1Test.close();
        Level1Test.upAt(220);
        Level1Test.take(0);
        assertEquals(0, GameCanvas.slotsB);
        // Waits for the emptied crate's rows to be redrawn, so the next select lands on them and
        // is not lost.
        Phone.waitFor("crate rows", () -> GameCanvas.menuMax == 0);
        Level1Test.take(0);
        Phone.waitFor("exits open", () -> GameCanvas.actionState == 3 && GameCanvas.actionType == 7);
        Level1Test.close();
        // Standing at the exit after the exits are open, up leads to the summary page, storyPhase
        // 2.
        Phone.walkTo(280);
        Phone.press(Phone.UP);
        Phone.waitFor("summary", () -> GameCanvas.storyPhase == 2 && GameCanvas.subState == 1);
        Phone.next();
        Phone.waitForPlay();
    }

    @Test
    @Order(3)
    void leavingMapEightShowsTheEndingThenTheHighScoreCheck() {
        // Maps 5 to 7 (indices): play is awaited only after 5 and 6, since leaving the last map
        // shows the ending instead.
        for (int level = 5; level < 8; level++) {
            Phone.finishLevel();
            Phone.next();
            if (level < 7) {
                Phone.waitForPlay();
            }
        }
        // The ending has pages 30 and 31, then name entry, storyPhase 3 and subState 3.
        Phone.waitFor("ending", () -> GameCanvas.storyPhase == 1 && GameCanvas.subState == 30);
        Phone.next();
        assertEquals(31, GameCanvas.subState);
        Phone.next();
        Phone.waitFor("name entry", () -> GameCanvas.storyPhase == 3 && GameCanvas.subState == 3);
    }

    @Test
    @Order(4)
    void nameEntryKeysSpellTheNameAndTheRightSoftKeyRecordsIt() {
        // Kept so the recorded top high score can be compared with it.
        int score = GameCanvas.score;
        assertTrue(score > 5000);
        // One press, one letter or one place.
        Phone.press(Phone.DOWN);
        assertEquals("/......", GameCanvas.playerName);
        Phone.press(Phone.DOWN);
        assertEquals('0', GameCanvas.playerName.charAt(0));
        Phone.press(Phone.UP);
        assertEquals('Z', GameCanvas.playerName.charAt(0));
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.nameCursor);
        Phone.press(Phone.UP);
        // Up from a dot wraps to Z.
        assertEquals("ZZ.....", GameCanvas.playerName);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.nameCursor);
        // The right soft key records the name and returns to the title, where entry 6 shows the
        // table.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("title", () -> GameCanvas.state == 10);
        Phone.choose(6);
        assertEquals(score, GameCanvas.highScores[0]);
        assertEquals("ZZ.....", GameCanvas.highNames[0]);
    }

    @Test
    @Order(5)
    void continueAfterTheEndingLoadsTheSavedMapAgain() {
        // Leaves the high score page for the title menu.
        Phone.press(Phone.SELECT);
        Phone.waitFor("title", () -> GameCanvas.state == 10 && GameCanvas.nextState == 10);
        Phone.choose(1);
        Phone.waitForPlay();
        // Continue loads map index 7, the last one played, not the ending.
        assertEquals(7, GameCanvas.levelIndex);
    }
}
