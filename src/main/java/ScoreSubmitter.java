import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Sends one score message to the score server named by the JAD property Score-URL, in the body
 * of an HTTP POST, then, once it is entered, the next submitter's. It hands the last reply to the
 * canvas; where sending fails or the server refuses, it hands on that reply or the failure's text
 * and sends no more.
 */
public final class ScoreSubmitter implements Runnable {
  /* the server's reply to a score it has entered */
  public static final String ENTERED = "INF/Wynik zostal wprowadzony.";
  public String message;
  public ScoreSubmitter next;

  public ScoreSubmitter(final String message, final ScoreSubmitter next) {
    this.message = message;
    this.next = next;
  }

  public final void run() {
    String reply;
    HttpConnection connection = null;
    try {
      connection = (HttpConnection)Connector.open(BattleshipCanvas.midlet.getAppProperty("Score-URL"));
      connection.setRequestMethod(HttpConnection.POST);
      final OutputStream out = connection.openOutputStream();
      out.write(this.message.getBytes("UTF-8"));
      out.close();
      final InputStream in = connection.openInputStream();
      final StringBuffer answer = new StringBuffer();
      for (int c = in.read(); c != -1; c = in.read()) {
        answer.append((char)c);
      }
      in.close();
      reply = answer.toString().trim();
    }
    catch (Exception ex) {
      reply = ex.toString();
    }
    try {
      connection.close();
    }
    catch (Exception ex) {}
    if (this.next != null && reply.compareTo(ENTERED) == 0) {
      this.next.run();
      return;
    }
    BattleshipCanvas.instance.setServerReply(reply);
  }
}
