/*
 * Drives Battle games through key presses and checks the boards and fleets it reads by reflection.
 * Each test starts at the main menu through the @Before method, and newBattle, often followed by
 * placeFleet, brings it to placing or shooting. Tests that write cells or ships by hand do it
 * while the in-game menu is open, then resume. On the boards these tests read, 1 is a ship cell, 2
 * a shot into water, 3 a hit and 4 a cell of a sunk ship.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.CountingDisplay;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
  static final int R = Game.RIGHT, L = Game.LEFT, D = Game.DOWN, F = Game.FIRE;

  @Before
  public void atMainMenu() {
    Game.toMainMenu();
  }

  /**
   * Index 0 holds the first player's ships and 1 those of the phone or second player, ten each.
   */
  static Ship[][] fleets() {
    return (Ship[][]) Game.get(BattleshipCanvas.battle, "fleets");
  }

  /**
   * The tests wait for 1 once both fleets are placed and shooting starts.
   */
  static int phase() {
    return (Integer) Game.get(GameBoard.class, "phase");
  }

  /**
   * 0 while the first player acts, 1 while the phone or second player does.
   */
  static int turn() {
    return (Integer) Game.get(GameBoard.class, "turn");
  }

  /* New game > Battle > one or two players, then past the two intro pages */
  static void newBattle(boolean twoPlayers) {
    // D moves to the New game item; if newGameScreen is current after that, one more SOFT_LEFT
    // passes it.
    Game.keys(D, Game.SOFT_LEFT);
    if (BattleshipCanvas.currentScreen == BattleshipCanvas.newGameScreen) Game.keys(Game.SOFT_LEFT);
    // Battle is the first item; one D picks two players instead of one.
    Game.keys(Game.SOFT_LEFT);
    if (twoPlayers) Game.keys(D);
    Game.keys(Game.SOFT_LEFT);
    assertEquals(1, BattleshipCanvas.gameState);
    assertTrue(BattleshipCanvas.battle.firstPageShown);
    // Two SOFT_LEFT presses pass the two intro pages.
    Game.keys(Game.SOFT_LEFT, Game.SOFT_LEFT);
    assertFalse(BattleshipCanvas.battle.secondPageShown);
  }

  /* places a fleet from the cursor at (0,0): the four-master across, the rest turned down */
  static void placeFleet() {
    // Ten F presses place ten ships: the first across at (0,0), the next five turned down from y =
    // 2 at x = 0, 2, 4, 6, 8, the last four from y = 6 at x = 8, 6, 4, 2, so no ship touches
    // another and column 9 is never used.
    Game.keys(F, D, D, Game.SOFT_LEFT, F, R, R, F, R, R, F, R, R, F, R, R, F, D, D, D, D, F, L, L, F, L, L, F, L, L, F);
  }

  static void untilPhoneDone() {
    // Returns once the turn is back with the first player and nothing animates, so the next F is
    // taken as a shot.
    Game.waitFor(() -> turn() == 0 && !(Boolean) Game.get(GameBoard.class, "animating"));
  }

  /* opens the in-game menu, so that the game loop leaves the board alone */
  static void pauseOnMenu() {
    Game.keys(Game.SOFT_RIGHT);
    assertSame(BattleshipCanvas.playMenu, BattleshipCanvas.currentScreen);
  }

  static void resume() {
    Game.keys(Game.SOFT_LEFT);
    assertEquals(1, BattleshipCanvas.gameState);
  }

  /**
   * Sets the board cursor directly instead of walking it there with arrow keys.
   */
  static void cursor(int x, int y) {
    Game.set(BattleshipCanvas.battle, "cursorX", x);
    Game.set(BattleshipCanvas.battle, "cursorY", y);
  }

  @Test
  public void battleAgainstThePhone() {
    newBattle(false);
    Game.keys(F);
    assertNotNull(fleets()[0][0]);
    Game.keys(F); // the three-master over the four-master lifts it
    assertNull(fleets()[0][0]);
    placeFleet();
    // The phone places its own fleet; shooting starts once phase reads 1.
    Game.waitFor(() -> phase() == 1);
    for (int i = 0; i < 10; i++) {
      assertNotNull(fleets()[0][i]);
      assertNotNull(fleets()[1][i]);
    }
    // Ten ships fill 20 cells on each board.
    assertEquals(20, count(Game.cells()[0], 1));
    assertEquals(20, count(Game.cells()[1], 1));
    Ship target = fleets()[1][0];
    cursor(target.startX, target.startY);
    // A shot at an enemy ship cell turns it from 1 to 3.
    Game.keys(F);
    assertEquals(3, Game.cells()[1][target.startX][target.startY]);
    untilPhoneDone();
    byte[][] theirs = Game.cells()[1];
    int water = 0;
    while (theirs[water / 10][water % 10] != 0) water++;
    cursor(water / 10, water % 10);
    Game.keys(F);
    assertEquals(2, theirs[water / 10][water % 10]);
    // The miss passes the turn, and the phone's reply leaves a 2 or a 3 on the player's board.
    Game.waitFor(() -> count(Game.cells()[0], 2) + count(Game.cells()[0], 3) > 0);
  }

  @Test
  public void placingIsRefusedWhereShipsWouldTouch() {
    newBattle(false);
    // F places the four-master across (0,0)-(3,0); D moves the cursor to (0,1), right beside it.
    Game.keys(F, D);
    assertNull(fleets()[0][1]);
    Game.keys(F);
    assertNull("a ship touching another is not placed", fleets()[0][1]);
    // SOFT_LEFT turns the next ship down and five R presses reach (5,1), leaving column 4 free
    // next to the four-master's end at (3,0).
    Game.keys(Game.SOFT_LEFT, R, R, R, R, R, F);
    assertNotNull("one cell clear of the other ship it is placed", fleets()[0][1]);
  }

  @Test
  public void twoPlayersHandThePhoneOver() {
    newBattle(true);
    Game.keys(F);
    placeFleet();
    // With the first fleet placed, the turn goes to the second player behind a hand-over screen
    // that F dismisses.
    assertEquals(1, turn());
    assertTrue((Boolean) Game.get(BattleshipCanvas.battle, "handOver"));
    Game.keys(F);
    assertFalse((Boolean) Game.get(BattleshipCanvas.battle, "handOver"));
    cursor(0, 0);
    // placeFleet starts with the four-master across, but the first fleet left placing turned down,
    // so the flag is cleared.
    Game.set(BattleshipCanvas.battle, "vertical", false);
    placeFleet();
    assertEquals(0, turn());
    // With both fleets placed, shooting begins with the first player, again after a hand-over.
    assertEquals(1, phase());
    assertTrue((Boolean) Game.get(BattleshipCanvas.battle, "handOver"));
    Game.keys(F);
    // placeFleet never uses column 9, so (9,9) is water on either board and a shot there reads 2.
    cursor(9, 9);
    Game.keys(F);
    assertEquals(2, Game.cells()[1][9][9]);
    // The miss hands the turn to the second player behind another hand-over.
    Game.waitFor(() -> turn() == 1 && (Boolean) Game.get(BattleshipCanvas.battle, "handOver"));
    Game.keys(F);
    cursor(9, 9);
    Game.keys(F);
    assertEquals(2, Game.cells()[0][9][9]);
  }

  @Test
  public void fleetLegendOpensOnKeyZeroAndCloses() {
    newBattle(false);
    // The key code of the 0 key is the char '0'.
    Game.keys('0');
    assertTrue((Boolean) Game.get(BattleshipCanvas.battle, "legendShown"));
    Game.keys(F);
    assertFalse((Boolean) Game.get(BattleshipCanvas.battle, "legendShown"));
  }

  @Test
  public void inGameMenuContinuesAndLeaves() {
    newBattle(false);
    Game.keys(F);
    pauseOnMenu();
    // The solution item is for puzzles; in a battle it cannot be selected.
    assertFalse(BattleshipCanvas.solutionItem.selectable);
    // D passes over unselectable items, as Screen.handleKey does, and lands on game options.
    Game.keys(D);
    assertSame(BattleshipCanvas.gameOptionsItem, BattleshipCanvas.currentScreen.getSelected());
    Game.keys(Game.UP);
    resume();
    // The ship placed before the pause is still there after Continue.
    assertNotNull(fleets()[0][0]);
    pauseOnMenu();
    Game.keys(D, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.gameOptionsMenu, BattleshipCanvas.currentScreen);
    // SOFT_RIGHT goes back to the play menu before each next item is picked.
    Game.keys(Game.SOFT_RIGHT, D, D, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.gameHelpMenu, BattleshipCanvas.currentScreen);
    Game.keys(Game.SOFT_RIGHT, D, D, D, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.leaveScreen, BattleshipCanvas.currentScreen);
    // Confirming the leave screen ends the game at the main menu.
    Game.keys(Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.mainMenu, BattleshipCanvas.currentScreen);
  }

  @Test
  public void sinkingRingsTheShipWithMissesAndTheLastSinkWins() {
    // A counting display replaces the midlet's display so vibrations can be counted, and vibration
    // is switched on.
    CountingDisplay display = new CountingDisplay();
    BattleshipCanvas.midlet.display = display;
    BattleshipCanvas.vibrationItem.selectedIndex = 1;
    newBattle(false);
    placeFleet();
    Game.waitFor(() -> phase() == 1);
    // Index 9 is a one-cell ship, so a single shot sinks it.
    Ship single = fleets()[1][9];
    cursor(single.startX, single.startY);
    Game.keys(F);
    assertTrue(single.sunk);
    assertEquals(1, display.vibrations);
    byte[][] board = Game.cells()[1];
    // The sunk cell reads 4 and each of its up to eight neighbours on the board is set to 2.
    assertEquals(4, board[single.startX][single.startY]);
    for (int x = single.startX - 1; x <= single.startX + 1; x++)
      for (int y = single.startY - 1; y <= single.startY + 1; y++)
        if (x >= 0 && y >= 0 && x < 10 && y < 10 && (x != single.startX || y != single.startY))
          assertEquals(2, board[x][y]);
    untilPhoneDone();
    pauseOnMenu();
    // Hits every cell of the first nine enemy ships except the first cell of ship 0, so one shot
    // is left to win; a ship runs down when its end x equals its start x.
    for (int i = 0; i < 9; i++) {
      Ship ship = fleets()[1][i];
      for (int k = 0; k < ship.length; k++) {
        int x = ship.getEndX() == ship.startX ? ship.startX : ship.startX + k;
        int y = ship.getEndX() == ship.startX ? ship.startY + k : ship.startY;
        if (i > 0 || k > 0) {
          board[x][y] = 3;
          ship.hit(x, y);
        }
      }
    }
    assertFalse(fleets()[1][0].sunk);
    resume();
    cursor(fleets()[1][0].startX, fleets()[1][0].startY);
    Game.keys(F);
    // That shot sinks the last ship; after the win the turn is still 0 and at least ten vibrations
    // have been counted.
    Game.waitFor(() -> (Boolean) Game.get(BattleshipCanvas.battle, "gameWon"));
    assertEquals(0, turn());
    assertTrue(display.vibrations >= 10);
  }

  @Test
  public void phoneKeepsItsTurnAfterAHitInTheCorner() {
    newBattle(false);
    placeFleet();
    Game.waitFor(() -> phase() == 1);
    pauseOnMenu();
    Ship four = fleets()[0][0]; // across (0,0)-(3,0)
    // Hits (1,0) and (2,0), leaving (0,0) and (3,0) of the four-master afloat.
    for (int x = 1; x <= 2; x++) {
      Game.cells()[0][x][0] = 3;
      four.hit(x, 0);
    }
    // Gives the phone the turn by hand.
    Game.set(GameBoard.class, "turn", 1);
    resume();
    // untilPhoneDone returns at turn 0, so the ship is sunk only if each hit let the phone shoot
    // again, at (0,0) and then at (3,0).
    untilPhoneDone();
    assertTrue("after its hit at 0,0 the phone shoots again", four.sunk);
  }

  static int shotAt(Method shot) throws Exception {
    // chooseShot returns x * 10 + y, or -1 minus that; for example -13 decodes to 12, the cell
    // (1,2).
    int target = (Integer) shot.invoke(BattleshipCanvas.battle);
    return target < 0 ? -1 - target : target;
  }

  @Test
  public void phoneAimsNextToItsHit() throws Exception {
    newBattle(false);
    placeFleet();
    Game.waitFor(() -> phase() == 1);
    pauseOnMenu();
    Ship four = fleets()[0][0]; // across (0,0)-(3,0)
    byte[][] mine = Game.cells()[0];
    // One hit at (1,0) on the four-master.
    mine[1][0] = 3;
    four.hit(1, 0);
    Game.set(GameBoard.class, "turn", 1);
    Method shot = GameBoard.class.getDeclaredMethod("chooseShot");
    shot.setAccessible(true);
    int target = shotAt(shot);
    int x = target / 10, y = target % 10;
    // Its neighbours on the board are (0,0), (2,0) and (1,1); (1,-1) lies off the board.
    assertTrue("shot at " + x + "," + y, (x == 0 || x == 2) && y == 0 || x == 1 && y == 1);
    // If the first pick was not (2,0), that cell is hit as well, giving two hits in a row across.
    if (mine[2][0] != 3) {
      mine[2][0] = 3;
      four.hit(2, 0);
    }
    target = shotAt(shot);
    // The two ends of that line are (0,0) = 0 and (3,0) = 30.
    assertTrue("along the line: " + target, target == 0 || target == 30);
  }

  static int count(byte[][] board, int value) {
    int n = 0;
    for (byte[] column : board)
      for (byte cell : column)
        if (cell == value) n++;
    return n;
  }
}
