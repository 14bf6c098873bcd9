/*
 * Stand-in for the game's own online score server, which is not rebuilt here. It keeps the
 * scores it receives while it runs and answers GET /highscores/addscore.asp?score=...&nick=...
 * with the rank of the new score among them (1 the best) as bare digits; any other path gets 404.
 *
 * Start: java stubs/highscores/HighscoreServer.java PORT
 * The game reaches it through the JVM's proxy setting: -Dhttp.proxyHost=localhost
 * -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class HighscoreServer {

    static final List<Integer> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", HighscoreServer::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        int status = 404;
        String query = exchange.getRequestURI().getQuery();
        if (exchange.getRequestURI().getPath().equals("/highscores/addscore.asp") && query != null) {
            int score = 0;
            for (String pair : query.split("&")) {
                if (pair.startsWith("score=")) {
                    score = Integer.parseInt(pair.substring(6));
                }
            }
            int rank = 1;
            synchronized (scores) {
                for (int other : scores) {
                    if (other > score) {
                        rank++;
                    }
                }
                scores.add(score);
            }
            body = String.valueOf(rank).getBytes("US-ASCII");
            status = 200;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
