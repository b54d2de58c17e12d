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
    BattleshipCanvas.instance.submittedName = "";
    submitter.run();
    return BattleshipCanvas.instance.submittedName;
  }

  @Test
  public void newRecordTakesANameAndSendsItOnline() {
    for (int[] results : BattleshipCanvas.shotResults) java.util.Arrays.fill(results, 0);
    PuzzleTest.newPuzzle(0, 0);
    PuzzleTest.solve();
    Game.keys(Game.SOFT_LEFT, Game.SOFT_LEFT);
    assertTrue(BattleshipCanvas.inputMode);
    Game.keys('2', '2', '3', '3', Game.SOFT_RIGHT, '4');
    assertEquals("BG", BattleshipCanvas.textInput.getText());
    Game.keys(Game.SOFT_LEFT);
    assertFalse(BattleshipCanvas.inputMode);
    assertEquals("BG", BattleshipCanvas.playerNames[0][0]);
    assertSame(BattleshipCanvas.slotMenu, BattleshipCanvas.currentScreen);
    Game.keys(Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.nameEntryScreen, BattleshipCanvas.currentScreen);
    BattleshipCanvas.shotResults[1][2] = 75;
    BattleshipCanvas.shotSeconds[1][2] = "1.15";
    BattleshipCanvas.playerNames[1][2] = "ANNA";
    Game.keys(Game.SOFT_LEFT);
    Game.waitFor(() -> BattleshipCanvas.currentScreen == BattleshipCanvas.winScreen);
    assertTrue(server.accepted.contains("MAXX/R/BG/Battleships" + BattleshipCanvas.shotSeconds[0][0]));
    assertTrue("every record is sent", server.accepted.contains("MAXX/R/ANNA/Battleships1.15"));
    Game.keys(Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.slotMenu, BattleshipCanvas.currentScreen);
    server.stop();
    Game.keys(Game.SOFT_LEFT, Game.SOFT_LEFT);
    Game.waitFor(() -> BattleshipCanvas.currentScreen == BattleshipCanvas.loseScreen);
  }

  @Test
  public void scoreServerAnswersAreHandedToTheGame() {
    assertEquals("INF/Wynik zostal wprowadzony.", send("MAXX/R/ANNA/Battleships1.05"));
    assertTrue(send("MAXX/R//Battleships1.05").startsWith("ERR"));
    assertEquals(1, server.accepted.size());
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
    BattleshipCanvas.shotResults[1][2] = 75;
    BattleshipCanvas.shotTimes[1][2] = BattleshipCanvas.formatClock(75);
    assertEquals("1:15", BattleshipCanvas.shotTimes[1][2]);
    Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.orientationMenu, BattleshipCanvas.currentScreen);
    Game.keys(Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.slotMenu, BattleshipCanvas.currentScreen);
    assertEquals(1, BattleshipCanvas.instance.selectedSlot);
    Game.keys(Game.RIGHT);
    assertEquals(2, BattleshipCanvas.instance.selectedSlot);
    Game.keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
    assertSame(BattleshipCanvas.mainMenu, BattleshipCanvas.currentScreen);
    Game.keys(Game.UP, Game.SOFT_LEFT, Game.UP, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.exitScreen, BattleshipCanvas.currentScreen);
    Game.keys(Game.SOFT_LEFT);
    assertEquals(0, BattleshipCanvas.shotResults[1][2]);
    assertEquals("--:--", BattleshipCanvas.shotTimes[1][2]);
    assertSame(BattleshipCanvas.fleetMenu, BattleshipCanvas.currentScreen);
  }
}
