/*
 * Drives three games, run in order, through sending the score from the name entry, each against a
 * different listener on one port that is fixed before the game starts. The setup takes a free port
 * and routes the game's HTTP through it as a proxy. The first test runs with nothing listening,
 * the second with the score server started as a separate process, and the third with an in-process
 * server whose replies are set in advance. The shared port and server process carry state from
 * test to test, so each test depends on the ones before it. After each send, the local "Scores"
 * store is checked for how often the score appears.
 */
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Sending the score from the name entry: one game with nothing listening, the next to the
 * stand-in, a third to a server whose replies are no number and then one ending in a line break.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class UploadTest {

    static int port;
    static Process server;

    @BeforeAll
    static void reachNameEntry() throws Exception {
        // Binding to port 0 lets the system choose a free port, and closing the socket at once
        // frees it for the servers started later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The game's score server URL stays; the proxy setting points it at this machine.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
        Phone.start();
        Phone.playToNameEntry();
    }

    @AfterAll
    static void stopServer() {
        // Stays null if the second test never got as far as starting the process.
        if (server != null) {
            server.destroy();
        }
    }

    /** How often the score stands in the local table. */
    static int localCopies(int score) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Scores", false);
        int copies = 0;
        // Expects records 1 to 6 to exist, each holding a UTF name followed by an int score.
        for (int i = 1; i <= 6; i++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i)));
            in.readUTF();
            if (in.readInt() == score) {
                copies++;
            }
        }
        store.closeRecordStore();
        return copies;
    }

    @Test
    @Order(1)
    void failedUploadShowsTheFailurePageAndTheScoreIsRecordedOnce() throws Exception {
        int score = GameCanvas.score;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("failure page", () -> GameCanvas.subState == 6);
        // Even a failed send leaves the score in the local table.
        assertEquals(1, localCopies(score));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("name entry", () -> GameCanvas.subState == 3);
        // Keeping the score here does not record it a second time.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("title", () -> GameCanvas.state == 10);
        assertEquals(1, localCopies(score));
    }

    @Test
    @Order(2)
    void theNextGameSendsToTheServerWhichAnswersTheRankAndRecordsItsScore() throws Exception {
        Phone.playToNameEntry();
        int score = GameCanvas.score;
        // An earlier game may already hold the same score, so the count is taken relative to what
        // is there now.
        int before = localCopies(score);
        server = new ProcessBuilder("java", "stubs/highscores/HighscoreServer.java", "" + port).inheritIO().start();
        // Retries connecting until the new process is listening on the port.
        Phone.waitFor("server", () -> {
            try (Socket socket = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("rank page", () -> GameCanvas.subState == 8);
        // A fresh server holds no scores, so the first one it receives ranks 1.
        assertEquals(1, GameCanvas.onlineScore);
        assertEquals(before + 1, localCopies(score));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("title", () -> GameCanvas.state == 10);
    }

    @Test
    @Order(3)
    void aReplyThatIsNoNumberFailsAndOneEndingInANewlineGivesTheRank() throws Exception {
        server.destroy();
        // Waiting for the process to exit frees the port before it is bound again.
        server.waitFor();
        String[] replies = {"busy", "3\n"};
        // An array lets the handler count requests: the first gets "busy", the second "3\n".
        int[] sent = {0};
        HttpServer reply = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        reply.createContext("/", exchange -> {
            byte[] body = replies[sent[0]++].getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        reply.start();
        Phone.playToNameEntry();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("failure page", () -> GameCanvas.subState == 6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("name entry", () -> GameCanvas.subState == 3);
        // This retry gets "3\n", so a rank of 3 shows the trailing newline is accepted.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("rank page", () -> GameCanvas.subState == 8);
        assertEquals(3, GameCanvas.onlineScore);
        assertEquals(2, sent[0]);
        reply.stop(0);
    }
}
