import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Sends one score message to the score server named by the JAD property Score-URL, in the body
 * of an HTTP POST, and hands the server's reply to the canvas; where sending fails, it hands on
 * the failure's text instead.
 */
public final class ScoreSubmitter implements Runnable {
  public String message;

  public ScoreSubmitter(final String message) {
    this.message = message;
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
    BattleshipCanvas.instance.setSubmittedName(reply);
  }
}
