/*
 * Checks the title menu and the pages it opens against LAN.TXT, read from the classpath, on a
 * phone without a saved game. The class shares one phone. Each test that opens a page leaves it
 * again, and each switch is pressed twice, so the next test finds the title menu with effects and
 * music on. It also checks the text table's size and readLine's line splitting.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The title menu and the pages it leads to, on a phone with no saved game. */
public class MenuTest {

    /**
     * Kept to call the instance method readLine.
     */
    static GameCanvas canvas;
    static String[] lines;

    @BeforeAll
    static void startPhone() throws Exception {
        canvas = Phone.start();
        InputStream in = MenuTest.class.getResourceAsStream("/LAN.TXT");
        // A limit of -1 keeps trailing empty lines, so lines[i] is the file's line i counted from
        // 0.
        lines = new String(in.readAllBytes(), "UTF-8").split("\n", -1);
    }

    @Test
    void startShowsTitleMenuWithLabelsFromTheTextFile() {
        assertEquals(10, GameCanvas.state);
        assertEquals(lines[1], GameCanvas.menuLabels[0]);
        assertEquals(lines[6], GameCanvas.menuLabels[5]);
        assertEquals(lines[99], GameCanvas.menuLabels[4]);
        assertEquals(lines[27], GameCanvas.menuLabels[7]);
        // The intro's logo slot is free again and the title images are loaded.
        assertEquals(-1, GameCanvas.objects[GameCanvas.logoIndex][0]);
        assertEquals(52, GameCanvas.sprites[0].getHeight());
    }

    @Test
    void leftAndRightWrapAndSkipContinueWithoutSave() {
        // With saveLoaded 0, Continue (entry 1) is skipped both ways: right from 0 gives 2, left
        // from 2 gives 0, left from 0 wraps to 7, and right from 7 back to 0.
        assertEquals(0, GameCanvas.saveLoaded);
        Phone.moveTo(0);
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameCanvas.menuIndex);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.press(Phone.LEFT);
        assertEquals(7, GameCanvas.menuIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameCanvas.menuIndex);
        assertEquals(10, GameCanvas.state);
    }

    @Test
    void selectSwitchesEffectsAndMusicAndTheLabelsFollow() {
        // The start labels use the same words as the ones a selection builds.
        assertEquals(lines[3] + lines[7], GameCanvas.menuLabels[2]);
        assertEquals(lines[4] + lines[7], GameCanvas.menuLabels[3]);
        Phone.choose(2);
        assertEquals("NO", GameCanvas.effectsEnabled);
        assertEquals(lines[3] + lines[8], GameCanvas.menuLabels[2]);
        Phone.press(Phone.SELECT);
        assertEquals("YES", GameCanvas.effectsEnabled);
        assertEquals(lines[3] + lines[7], GameCanvas.menuLabels[2]);
        Phone.choose(3);
        assertEquals("NO", GameCanvas.musicEnabled);
        assertEquals(lines[4] + lines[8], GameCanvas.menuLabels[3]);
        Phone.press(Phone.SELECT);
        assertEquals("YES", GameCanvas.musicEnabled);
        assertEquals(lines[4] + lines[7], GameCanvas.menuLabels[3]);
    }

    @Test
    void helpScrollsToItsLastLineAndBack() {
        Phone.choose(4);
        Phone.waitFor("help page", () -> GameCanvas.nextState == 400);
        // Down held scrolls a line a paint and stops with line 162 at the bottom.
        Phone.hold(Phone.DOWN, 3000);
        // 53 is the largest offset; at that end showArrow is 0.
        assertEquals(53, GameCanvas.scrollOffset);
        assertEquals(0, GameCanvas.showArrow);
        // A short hold moves only part of the way back, so the offset lies strictly between the
        // ends.
        Phone.hold(Phone.UP, 200);
        assertTrue(GameCanvas.scrollOffset < 53 && GameCanvas.scrollOffset > 0);
        Phone.hold(Phone.UP, 3000);
        assertEquals(0, GameCanvas.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("title menu", () -> GameCanvas.nextState == 10);
    }

    @Test
    void productInformationHasTwoPagesThenTheMenu() {
        // Product information is page 310, then 311, then the title menu with nextState 10.
        Phone.choose(7);
        assertEquals(310, GameCanvas.nextState);
        Phone.press(Phone.SELECT);
        assertEquals(311, GameCanvas.nextState);
        Phone.press(Phone.SELECT);
        assertEquals(10, GameCanvas.state);
        assertEquals(10, GameCanvas.nextState);
    }

    @Test
    void highScoresSeedSixEntriesInRankOrder() throws Exception {
        Phone.choose(6);
        assertEquals(320, GameCanvas.nextState);
        // Opening with false creates no store, so this passes only if the high score page created
        // it.
        RecordStore store = RecordStore.openRecordStore("Scores", false);
        assertEquals(6, store.getNumRecords());
        int last = Integer.MAX_VALUE;
        // Records 1 to 6 each hold a UTF name and then an int score, matching highNames and
        // highScores by rank, with scores strictly falling.
        for (int i = 1; i <= 6; i++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i)));
            assertEquals(GameCanvas.highNames[i - 1], in.readUTF());
            int score = in.readInt();
            assertEquals(GameCanvas.highScores[i - 1], score);
            assertTrue(score < last);
            last = score;
        }
        store.closeRecordStore();
        Phone.press(Phone.SELECT);
        assertEquals(10, GameCanvas.state);
    }

    @Test
    void textFileGivesEveryEntryAndTheSoftKeyLabels() {
        // Entries 0 to 189 are filled and 190 is empty.
        for (int i = 0; i < 190; i++) {
            assertTrue(GameCanvas.textTable[i] != null, "entry " + i);
        }
        assertNull(GameCanvas.textTable[190]);
        assertTrue(GameCanvas.textTable[28].length() >= 9);
        assertEquals(4, GameCanvas.textTable[163].length());
    }

    @Test
    void readLineDropsCarriageReturnsAndKeepsEmptyLines() throws Exception {
        // Both "\r\n" and "\n" end a line, empty lines come back as "", a last line without an
        // ending is still returned, and null follows at the end of the stream.
        InputStream in = new ByteArrayInputStream("one\r\n\r\ntwo\n\nlast".getBytes("UTF-8"));
        assertEquals("one", canvas.readLine(in));
        assertEquals("", canvas.readLine(in));
        assertEquals("two", canvas.readLine(in));
        assertEquals("", canvas.readLine(in));
        assertEquals("last", canvas.readLine(in));
        assertNull(canvas.readLine(in));
    }
}
