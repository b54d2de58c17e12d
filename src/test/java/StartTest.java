import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
  @Test
  public void firstStartAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
    Game.start();
    assertSame(BattleshipCanvas.shipsMenu, BattleshipCanvas.currentScreen);
    assertEquals(2, BattleshipCanvas.shipsMenu.items.size());
    Game.keys(Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.backScreen, BattleshipCanvas.currentScreen);
    assertEquals(1, Renderer.loadedIndex);
    Game.keys(Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.mainMenu, BattleshipCanvas.currentScreen);
    assertEquals(1, BattleshipCanvas.shipsToggleItem.selectedIndex);
    assertEquals(8, BattleshipCanvas.mainMenu.items.size());
    RecordStore store = RecordStore.openRecordStore("Statki", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
  }
}
