/*
 * Stand-in for the online score server, which can't be had. A plain HTTP server on this machine:
 * it takes the game's score message in the body of a POST, checks that it has the form the game
 * sends (MAXX/R/<name>/Battleships<time>), keeps and prints what it accepts, and answers
 * "INF/Wynik zostal wprowadzony." to a well-formed message and an error line otherwise.
 * Run: java stubs/server/ScoreServer.java [port]   (port 8765 by default, as in the game's JAD)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

public class ScoreServer {
  public static final String FORM = "MAXX/R/[^/]+/Battleships\\d+\\.\\d\\d";
  public final List<String> accepted = new Vector<String>();
  private final HttpServer server;

  public ScoreServer(int port) throws Exception {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      InputStream in = exchange.getRequestBody();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      for (int c = in.read(); c != -1; c = in.read()) body.write(c);
      String message = new String(body.toByteArray(), "UTF-8").trim();
      String reply;
      if (message.matches(FORM)) {
        accepted.add(message);
        System.out.println("accepted: " + message);
        reply = "INF/Wynik zostal wprowadzony.";
      } else {
        System.out.println("refused: " + message);
        reply = "ERR/Bad message.";
      }
      byte[] bytes = reply.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, bytes.length);
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
    });
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("score server stand-in listening on localhost");
  }
}
