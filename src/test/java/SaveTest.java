/*
 * Checks that a game survives a restart through the record store. Each test starts at the main
 * menu, plays a puzzle or a battle and lets it be saved. Then restart() resets the battle, clears
 * gameRunning, reloads stage 8 and shows the main menu, so whatever the board holds afterwards
 * must have come back from storage. The last test hides the canvas behind another screen and
 * checks that the music stops and the in-game menu appears.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
  @Before
  public void atMainMenu() {
    Game.toMainMenu();
  }

  /* what a new start of the game does with the record store, the board being lost first */
  static void restart() {
    BattleshipCanvas.battle.reset();
    BattleshipCanvas.gameRunning = false;
    BattleshipCanvas.instance.loadStage(8);
    BattleshipCanvas.setScreen(BattleshipCanvas.mainMenu, null, 0);
  }

  @Test
  public void autosavedPuzzleResumesWithContinue() {
    PuzzleTest.newPuzzle(0, 2);
    boolean[][] open = (boolean[][]) Game.get(GameBoard.class, "shownCells");
    // Finds the first column whose top cell is not shown, so the mark lands on a cell the player
    // can change.
    int x = 0;
    while (open[x][0]) x++;
    PuzzleTest.mark(x, 0);
    Game.set(BattleshipCanvas.battle, "timer", 1);
    Game.pause(300);
    Game.keys(Game.SOFT_RIGHT);
    restart();
    assertTrue(BattleshipCanvas.gameRunning);
    // A 2 in the marked cell after the restart proves the mark was restored; the new game chosen
    // below puts it back to 1.
    assertEquals(2, Game.cells()[1][x][0]);
    Game.keys(Game.DOWN, Game.SOFT_LEFT);
    assertSame("new game warns of the running one", BattleshipCanvas.newGameScreen, BattleshipCanvas.currentScreen);
    Game.keys(Game.SOFT_RIGHT, Game.UP, Game.SOFT_LEFT);
    assertEquals(1, BattleshipCanvas.gameState);
    Game.keys(Game.FIRE);
    assertEquals(1, Game.cells()[1][x][0]);
  }

  @Test
  public void savedBattleKeepsBothFleets() {
    BattleTest.newBattle(false);
    BattleTest.placeFleet();
    Game.waitFor(() -> BattleTest.phase() == 1);
    BattleTest.untilPhoneDone();
    BattleTest.pauseOnMenu();
    Ship[][] before = BattleTest.fleets();
    BattleshipCanvas.saveGame();
    restart();
    Ship[][] after = BattleTest.fleets();
    // A different array means the fleets were rebuilt from storage; the start column and end row
    // of all ten ships on each side must still match.
    assertNotSame(before, after);
    for (int side = 0; side < 2; side++)
      for (int i = 0; i < 10; i++) {
        assertEquals(before[side][i].startX, after[side][i].startX);
        assertEquals(before[side][i].getEndY(), after[side][i].getEndY());
      }
    assertEquals(1, BattleTest.phase());
  }

  @Test
  public void hidingTheCanvasStopsTheMusicAndShowsTheInGameMenu() {
    BattleshipCanvas.soundItem.selectedIndex = 1;
    BattleTest.newBattle(false);
    Game.keys(Game.FIRE);
    BattleshipCanvas.playMusic(0, true);
    assertNotNull(BattleshipCanvas.music);
    Display display = Display.getDisplay(BattleshipCanvas.midlet);
    display.setCurrent(new Form("call"));
    Game.waitFor(() -> !BattleshipCanvas.instance.visible);
    assertNull(BattleshipCanvas.music);
    assertEquals(0, BattleshipCanvas.gameState);
    assertSame(BattleshipCanvas.playMenu, BattleshipCanvas.currentScreen);
    display.setCurrent(BattleshipCanvas.instance);
    Game.waitFor(() -> BattleshipCanvas.instance.visible);
    Game.keys('#');
    assertNotNull(BattleshipCanvas.music);
  }
}
