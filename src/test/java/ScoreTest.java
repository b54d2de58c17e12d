/*
 * Tests the high-score flow against a local ScoreServer that each test opens on port 8765 and
 * stops afterwards. A record time asks for a name, records are shown per slot, and submitting
 * sends each record as a message whose server reply lands in
 * BattleshipCanvas.instance.serverReply. The send helpers clear that field, run a submitter on the
 * calling thread and return what it left there, so a test can read a reply without waiting for a
 * screen.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScoreTest {
  ScoreServer server;

  @Before
  public void atMainMenu() throws Exception {
    server = new ScoreServer(8765);
    Game.toMainMenu();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  static String send(String message) {
    return send(new ScoreSubmitter(message, null));
  }

  static String send(ScoreSubmitter submitter) {
    BattleshipCanvas.instance.serverReply = "";
    submitter.run();
    return BattleshipCanvas.instance.serverReply;
  }

  @Test
  public void newRecordTakesANameAndSendsItOnline() {
    // Zeroing every record time makes the solved puzzle a new record in whatever slot it falls.
    for (int[] results : BattleshipCanvas.recordTimes) java.util.Arrays.fill(results, 0);
    PuzzleTest.newPuzzle(0, 0);
    PuzzleTest.solve();
    Game.keys(Game.SOFT_LEFT, Game.SOFT_LEFT);
    assertTrue(BattleshipCanvas.inputMode);
    // Multi-tap entry: 2,2 gives B, 3,3 gives E, the right soft key takes the E off and 4 gives G,
    // leaving "BG".
    Game.keys('2', '2', '3', '3', Game.SOFT_RIGHT, '4');
    assertEquals("BG", BattleshipCanvas.textInput.getText());
    Game.keys(Game.SOFT_LEFT);
    assertFalse(BattleshipCanvas.inputMode);
    assertEquals("BG", BattleshipCanvas.playerNames[0][0]);
    assertSame(BattleshipCanvas.recordsScreen, BattleshipCanvas.currentScreen);
    Game.keys(Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.sendScoreScreen, BattleshipCanvas.currentScreen);
    // A second record in another slot, set by hand, so the check below shows that every filled
    // record goes out, not only the new one.
    BattleshipCanvas.recordTimes[1][2] = 75;
    BattleshipCanvas.recordSeconds[1][2] = "1.15";
    BattleshipCanvas.playerNames[1][2] = "ANNA";
    Game.keys(Game.SOFT_LEFT);
    Game.waitFor(() -> BattleshipCanvas.currentScreen == BattleshipCanvas.enteredScreen);
    // The message carries the name, then "Battleships" and the record's seconds string, such as
    // "1.15" for the 75 s record below.
    assertTrue(server.accepted.contains("MAXX/R/BG/Battleships" + BattleshipCanvas.recordSeconds[0][0]));
    assertTrue("every record is sent", server.accepted.contains("MAXX/R/ANNA/Battleships1.15"));
    Game.keys(Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.recordsScreen, BattleshipCanvas.currentScreen);
    // With the server stopped, the same submission must end on the failure screen.
    server.stop();
    Game.keys(Game.SOFT_LEFT, Game.SOFT_LEFT);
    Game.waitFor(() -> BattleshipCanvas.currentScreen == BattleshipCanvas.failedScreen);
  }

  @Test
  public void scoreServerAnswersAreHandedToTheGame() {
    assertEquals("INF/Wynik zostal wprowadzony.", send("MAXX/R/ANNA/Battleships1.05"));
    assertTrue(send("MAXX/R//Battleships1.05").startsWith("ERR"));
    assertEquals(1, server.accepted.size());
    // The second submitter is chained behind the first; the accepted count staying at 1 shows the
    // chain stops at the refusal and never sends the well-formed score.
    String reply = send(new ScoreSubmitter("MAXX/R//Battleships1.05", new ScoreSubmitter("MAXX/R/ANNA/Battleships1.05", null)));
    assertTrue("a refusal is not hidden by a later score", reply.startsWith("ERR"));
    assertEquals(1, server.accepted.size());
    server.stop();
    String failure = send("MAXX/R/ANNA/Battleships1.05");
    assertFalse(failure.isEmpty());
    assertNotEquals("INF/Wynik zostal wprowadzony.", failure);
  }

  @Test
  public void recordsShowPerSizeAndLevelAndCanBeReset() {
    BattleshipCanvas.recordTimes[1][2] = 75;
    // formatClock(75) gives "1:15", since 75 s is one minute and 15 seconds; the "1.15" form used
    // for sending is a separate field.
    BattleshipCanvas.recordClocks[1][2] = BattleshipCanvas.formatClock(75);
    assertEquals("1:15", BattleshipCanvas.recordClocks[1][2]);
    Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.recordsMenu, BattleshipCanvas.currentScreen);
    Game.keys(Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.recordsScreen, BattleshipCanvas.currentScreen);
    // Choosing the second records entry opens the screen at slot 1; RIGHT then moves to slot 2.
    assertEquals(1, BattleshipCanvas.instance.selectedSlot);
    Game.keys(Game.RIGHT);
    assertEquals(2, BattleshipCanvas.instance.selectedSlot);
    Game.keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
    assertSame(BattleshipCanvas.mainMenu, BattleshipCanvas.currentScreen);
    Game.keys(Game.UP, Game.SOFT_LEFT, Game.UP, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.resetScreen, BattleshipCanvas.currentScreen);
    Game.keys(Game.SOFT_LEFT);
    // Reset zeroes the time, and the clock text falls back to "--:--".
    assertEquals(0, BattleshipCanvas.recordTimes[1][2]);
    assertEquals("--:--", BattleshipCanvas.recordClocks[1][2]);
    assertSame(BattleshipCanvas.optionsMenu, BattleshipCanvas.currentScreen);
  }
}
