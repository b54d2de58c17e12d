/*
 * Walks the exit path: two UP presses wrap to the item before last, whose logo code SOFT_RIGHT
 * clears, then DOWN reaches exit, whose screen is first cancelled and then confirmed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
  @Test
  public void exitFromTheMainMenuAsksThenEndsTheMidlet() {
    Game.toMainMenu();
    Game.keys(Game.UP, Game.UP, Game.SOFT_LEFT);
    assertEquals("the logo screen", 101, BattleshipCanvas.pendingCode);
    Game.keys(Game.SOFT_RIGHT);
    assertEquals(0, BattleshipCanvas.pendingCode);
    Game.keys(Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.exitScreen, BattleshipCanvas.currentScreen);
    Game.keys(Game.SOFT_RIGHT);
    assertSame(BattleshipCanvas.mainMenu, BattleshipCanvas.currentScreen);
    Game.keys(Game.SOFT_LEFT);
    // Sent without Game.keys, whose waits need the loop that this key ends.
    BattleshipCanvas.instance.keyPressed(Game.SOFT_LEFT);
    Game.waitFor(() -> !BattleshipCanvas.instance.loopThread.isAlive());
  }
}
