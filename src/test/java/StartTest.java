/*
 * Expects a start with no saved data to offer two languages and load the second (loadedIndex 1).
 * It then asks about sound, turns sound on, reaches an eight-item main menu and leaves exactly one
 * record in the "Statki" store.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
  @Test
  public void firstStartAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
    Game.start();
    assertSame(BattleshipCanvas.languageMenu, BattleshipCanvas.currentScreen);
    assertEquals(2, BattleshipCanvas.languageMenu.items.size());
    Game.keys(Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.soundScreen, BattleshipCanvas.currentScreen);
    assertEquals(1, Renderer.loadedIndex);
    Game.keys(Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.mainMenu, BattleshipCanvas.currentScreen);
    assertEquals(1, BattleshipCanvas.soundItem.selectedIndex);
    assertEquals(8, BattleshipCanvas.mainMenu.items.size());
    RecordStore store = RecordStore.openRecordStore("Statki", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
  }
}
