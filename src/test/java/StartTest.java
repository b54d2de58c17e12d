import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
  @Test
  public void startShowsLanguagesThenSoundQuestionThenMainMenu() {
    Game.start();
    assertSame(BattleshipCanvas.shipsMenu, BattleshipCanvas.currentScreen);
    assertEquals(2, BattleshipCanvas.shipsMenu.items.size());
    Game.keys(Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.backScreen, BattleshipCanvas.currentScreen);
    Game.keys(Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.mainMenu, BattleshipCanvas.currentScreen);
    assertEquals(1, BattleshipCanvas.shipsToggleItem.selectedIndex);
  }
}
