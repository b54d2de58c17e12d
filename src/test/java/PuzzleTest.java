/*
 * Plays puzzle games of each board size and level through key presses, reading the solution, the
 * hints and the player's board by reflection. cells[0] holds the solution, 1 for a ship cell, and
 * cells[1] holds what marks change; shownCells flags the cells open from the start. The tests
 * cover the hints, how many cells are open, winning and records, marks that break the rules,
 * restarting, revealing the solution and the fleet legend.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PuzzleTest {
  static final int F = Game.FIRE, D = Game.DOWN;

  @Before
  public void atMainMenu() {
    Game.toMainMenu();
  }

  /* New game > Puzzle > size (0, 1, 2 for 6x6, 8x8, 10x10) > level (0 easy .. 2 hard), past the intro pages */
  static void newPuzzle(int size, int level) {
    // D then SOFT_LEFT opens New game; when newGameScreen shows, one more SOFT_LEFT passes it.
    Game.keys(D, Game.SOFT_LEFT);
    if (BattleshipCanvas.currentScreen == BattleshipCanvas.newGameScreen) Game.keys(Game.SOFT_LEFT);
    // Puzzle is the second item.
    Game.keys(D, Game.SOFT_LEFT);
    for (int i = 0; i < size; i++) Game.keys(D);
    Game.keys(Game.SOFT_LEFT);
    for (int i = 0; i < level; i++) Game.keys(D);
    // One SOFT_LEFT takes the level and two more pass the intro pages.
    Game.keys(Game.SOFT_LEFT, Game.SOFT_LEFT, Game.SOFT_LEFT);
    assertEquals(1, BattleshipCanvas.gameState);
    assertFalse(BattleshipCanvas.battle.secondPageShown);
  }

  static void mark(int x, int y) {
    // Sets the cursor directly, then F marks that cell.
    Game.set(BattleshipCanvas.battle, "cursorX", x);
    Game.set(BattleshipCanvas.battle, "cursorY", y);
    Game.keys(F);
  }

  /* marks every hidden ship cell of the solution */
  static void solve() {
    byte[][][] cells = Game.cells();
    Game.pause(1100);
    // Marks each ship cell of the solution, passing over cells whose state already reads 2.
    for (int x = 0; x < cells[0].length; x++)
      for (int y = 0; y < cells[0].length; y++)
        if (cells[0][x][y] == 1 && cells[1][x][y] != 2) mark(x, y);
  }

  static boolean won() {
    return (Boolean) Game.get(BattleshipCanvas.battle, "gameWon");
  }

  @Test
  public void everySizeAndLevelStartsAPuzzleWhoseHintsMatchItsFleet() {
    int[] sizes = { 6, 8, 10 };
    for (int size = 0; size < 3; size++) {
      int[] shown = new int[3];
      for (int level = 0; level < 3; level++) {
        Game.toMainMenu();
        newPuzzle(size, level);
        byte[][][] cells = Game.cells();
        // 6, 8 or 10 cells a side.
        assertEquals(sizes[size], cells[0].length);
        byte[] columnHints = (byte[]) Game.get(GameBoard.class, "colHints");
        byte[] rowHints = (byte[]) Game.get(GameBoard.class, "rowHints");
        int ships = 0;
        for (int i = 0; i < sizes[size]; i++) {
          int inColumn = 0, inRow = 0;
          for (int j = 0; j < sizes[size]; j++) {
            // cells[0][i][j] is column i, row j, so inColumn sums column i and inRow sums row i,
            // each checked against its hint.
            inColumn += cells[0][i][j];
            inRow += cells[0][j][i];
          }
          assertEquals(inColumn, columnHints[i]);
          assertEquals(inRow, rowHints[i]);
          ships += inColumn;
        }
        // Ten ship cells on 6x6, twenty on the larger boards.
        assertEquals(size == 0 ? 10 : 20, ships);
        boolean[][] open = (boolean[][]) Game.get(GameBoard.class, "shownCells");
        for (boolean[] column : open)
          for (boolean cell : column)
            if (cell) shown[level]++;
        // Leaves the puzzle for the play menu before toMainMenu starts the next round.
        Game.keys(Game.SOFT_RIGHT);
        assertSame(BattleshipCanvas.playMenu, BattleshipCanvas.currentScreen);
      }
      // Harder levels open fewer cells: for each size, easy opens more than medium and medium more
      // than hard.
      assertTrue(shown[0] > shown[1] && shown[1] > shown[2]);
    }
  }

  @Test
  public void solvingEndsThePuzzleWithTheTimeAsRecord() {
    // With the record at 0, the solve's time above 0 still counts as new, so 0 acts as no record
    // yet.
    BattleshipCanvas.recordTimes[0][0] = 0;
    newPuzzle(0, 0);
    // In a puzzle the in-game solution item can be chosen.
    assertTrue(BattleshipCanvas.solutionItem.selectable);
    solve();
    assertTrue(won());
    assertTrue((Boolean) Game.get(BattleshipCanvas.battle, "newRecord"));
    assertTrue(BattleshipCanvas.recordTimes[0][0] > 0);
    // The record's clock text is formatClock of its time.
    assertEquals(BattleshipCanvas.formatClock(BattleshipCanvas.recordTimes[0][0]), BattleshipCanvas.recordClocks[0][0]);
    // SOFT_LEFT shows the summary, and a second SOFT_LEFT opens text input.
    Game.keys(Game.SOFT_LEFT);
    assertTrue(BattleshipCanvas.battle.summaryShown);
    Game.keys(Game.SOFT_LEFT);
    assertTrue(BattleshipCanvas.inputMode);
  }

  @Test
  public void aRecordIsKeptOnlyWhenBetter() {
    // A record of 1 is beaten by no solve at key-press pace, so it stays.
    BattleshipCanvas.recordTimes[0][1] = 1;
    newPuzzle(0, 1);
    solve();
    assertTrue(won());
    assertFalse((Boolean) Game.get(BattleshipCanvas.battle, "newRecord"));
    assertEquals(1, BattleshipCanvas.recordTimes[0][1]);
  }

  @Test
  public void wrongMarksAreFlaggedAndKeepThePuzzleOpen() {
    // 8x8 at hard, so few cells are open.
    newPuzzle(1, 2);
    byte[][][] cells = Game.cells();
    boolean[][] marked = (boolean[][]) Game.get(GameBoard.class, "marked");
    boolean[][] open = (boolean[][]) Game.get(GameBoard.class, "shownCells");
    int x = 0, y = 0;
    // Finds closed cells (x,y) and (x+1,y+1), neither at 2; x runs from 0 to 6 and then wraps to
    // the next row, so x+1 stays on the board, e.g. (6,0) is followed by (0,1).
    while (open[x][y] || open[x + 1][y + 1] || cells[1][x][y] == 2 || cells[1][x + 1][y + 1] == 2) {
      if (++x == 7) { x = 0; y++; }
    }
    mark(x, y);
    mark(x + 1, y + 1);
    assertEquals(2, cells[1][x][y]);
    assertTrue("ships touching at a corner are marked", marked[x][y] && marked[x + 1][y + 1]);
    Game.keys(Game.SOFT_LEFT);
    assertEquals(0, cells[1][x + 1][y + 1]);
    mark(x + 1, y + 1);
    assertEquals(1, cells[1][x + 1][y + 1]);
    mark(x, y);
    assertEquals(1, cells[1][x][y]);
    int water = 0;
    while (open[water][7] || cells[0][water][7] != 0) water++;
    mark(water, 7);
    solve();
    assertFalse("a ship too many is not a solution", won());
    // Marking it a second time takes the extra ship off, and the puzzle is won.
    mark(water, 7);
    assertTrue(won());
  }

  @Test
  public void inGameMenuRestartsAndShowsTheSolution() {
    newPuzzle(0, 2);
    byte[][][] cells = Game.cells();
    boolean[][] open = (boolean[][]) Game.get(GameBoard.class, "shownCells");
    // The first closed cell of row 0.
    int x = 0;
    while (open[x][0]) x++;
    mark(x, 0);
    assertNotEquals(1, cells[1][x][0]);
    // Restart is the second play-menu item.
    Game.keys(Game.SOFT_RIGHT, D, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.restartScreen, BattleshipCanvas.currentScreen);
    Game.keys(Game.SOFT_LEFT);
    assertEquals(1, cells[1][x][0]);
    // Two D presses reach the solution item.
    Game.keys(Game.SOFT_RIGHT, D, D, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.solutionScreen, BattleshipCanvas.currentScreen);
    Game.keys(Game.SOFT_LEFT);
    assertTrue((Boolean) Game.get(BattleshipCanvas.battle, "revealed"));
    // Once revealed, each cell is the solution value plus one, 1 for water and 2 for a ship, and
    // the game no longer runs.
    for (int i = 0; i < 6; i++)
      for (int j = 0; j < 6; j++) assertEquals(cells[0][i][j] + 1, cells[1][i][j]);
    assertFalse(BattleshipCanvas.gameRunning);
  }

  @Test
  public void fleetLegendShowsInThePuzzle() {
    newPuzzle(0, 0);
    // The 0 key toggles the legend on and off.
    Game.keys('0');
    assertTrue((Boolean) Game.get(BattleshipCanvas.battle, "legendShown"));
    Game.keys('0');
    assertFalse((Boolean) Game.get(BattleshipCanvas.battle, "legendShown"));
  }
}
