/*
 * Walks the main menu's options, help and about screens with key presses and checks what they
 * change. Texts are read back from Renderer's encoded lines, the saved language from the newest
 * record of the game's record store, and vibrations through a counting display. Each test starts
 * at the main menu; at the game's first start that means the second language was chosen.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.CountingDisplay;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenusTest {
  @Before
  public void atMainMenu() {
    Game.toMainMenu();
  }

  /**
   * Maps each glyph index of the given line through the first glyph table back to chars.
   */
  private static String row(int group, int index) {
    StringBuilder text = new StringBuilder();
    for (byte glyph : Renderer.encodedLines[group][index]) text.append(Renderer.glyphChars[0][glyph]);
    return text.toString();
  }

  private static int savedLanguage() throws Exception {
    RecordStore store = RecordStore.openRecordStore("Statki", false);
    // Takes the record with the highest id, the last one written when none were deleted.
    byte[] record = store.getRecord(store.getNextRecordID() - 1);
    store.closeRecordStore();
    // The language index is the record's first int.
    return new DataInputStream(new ByteArrayInputStream(record)).readInt();
  }

  @Test
  public void optionsLanguageSwitchesAllTextsAndIsKept() throws Exception {
    // The third main item opens Options, and its third item opens the language list.
    Game.keys(Game.DOWN, Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.optionsMenu, BattleshipCanvas.currentScreen);
    Game.keys(Game.DOWN, Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.languageMenu, BattleshipCanvas.currentScreen);
    // Choosing the first language returns to Options with all texts switched and saves index 0.
    Game.keys(Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.optionsMenu, BattleshipCanvas.currentScreen);
    assertEquals("Opcje", row(18, 0));
    assertEquals("Pomoc", row(27, 0));
    assertEquals(0, savedLanguage());
    // SOFT_LEFT reopens the list from the language item, and DOWN picks index 1.
    Game.keys(Game.SOFT_LEFT, Game.DOWN, Game.SOFT_LEFT);
    assertEquals("Options", row(18, 0));
    assertEquals(1, savedLanguage());
  }

  @Test
  public void soundIsSwitchedInOptionsAndPlaysTheTune() {
    // Sound is switched off first so that RIGHT has something to change; Options opens on the
    // sound item.
    BattleshipCanvas.soundItem.selectedIndex = 0;
    Game.keys(Game.DOWN, Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.soundItem, BattleshipCanvas.currentScreen.getSelected());
    // Turning sound on starts the tune, and turning it off drops it.
    Game.keys(Game.RIGHT);
    assertEquals(1, BattleshipCanvas.soundItem.selectedIndex);
    assertNotNull(BattleshipCanvas.music);
    Game.keys(Game.LEFT);
    assertEquals(0, BattleshipCanvas.soundItem.selectedIndex);
    assertNull(BattleshipCanvas.music);
  }

  @Test
  public void vibrationIsSwitchedInOptionsAndVibratesWhenTurnedOn() {
    CountingDisplay display = new CountingDisplay();
    BattleshipCanvas.midlet.display = display;
    BattleshipCanvas.vibrationItem.selectedIndex = 0;
    // One DOWN in Options reaches vibration; switching it on vibrates once, while switching it off
    // and then calling vibrate adds nothing.
    Game.keys(Game.DOWN, Game.DOWN, Game.SOFT_LEFT, Game.DOWN, Game.SOFT_LEFT);
    assertEquals(1, BattleshipCanvas.vibrationItem.selectedIndex);
    assertEquals(1, display.vibrations);
    Game.keys(Game.SOFT_LEFT);
    assertEquals(0, BattleshipCanvas.vibrationItem.selectedIndex);
    BattleshipCanvas.vibrate(100);
    assertEquals(1, display.vibrations);
  }

  @Test
  public void helpTopicsScrollAndGoBack() {
    Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.helpMenu, BattleshipCanvas.currentScreen);
    Game.keys(Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.battleHelpScreen, BattleshipCanvas.currentScreen);
    // DOWN held for 600 ms keeps scrolling; after release the position stays where it is.
    BattleshipCanvas.instance.keyPressed(Game.DOWN);
    Game.pause(600);
    BattleshipCanvas.instance.keyReleased(Game.DOWN);
    Game.pause(200);
    int scrolled = (Integer) Game.get(BattleshipCanvas.battleHelpScreen, "scrollPos");
    assertTrue("scrolled " + scrolled, scrolled > 0);
    Game.pause(300);
    assertEquals(scrolled, Game.get(BattleshipCanvas.battleHelpScreen, "scrollPos"));
    Game.keys(Game.SOFT_RIGHT);
    assertSame(BattleshipCanvas.helpMenu, BattleshipCanvas.currentScreen);
    Game.keys(Game.DOWN, Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.controlsHelpScreen, BattleshipCanvas.currentScreen);
    // Two backs lead from the topic through help to the main menu.
    Game.keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
    assertSame(BattleshipCanvas.mainMenu, BattleshipCanvas.currentScreen);
  }

  @Test
  public void aboutShowsNameAndVersionFromTheJad() {
    // The sixth main item is About; the second row of its text ends with the JAD's version.
    Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.SOFT_LEFT);
    assertSame(BattleshipCanvas.aboutScreen, BattleshipCanvas.currentScreen);
    assertEquals("BATTLESHIPS", row(40, 0));
    assertTrue(row(40, 1).endsWith(" : 1.0.0"));
  }
}
