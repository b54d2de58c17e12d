import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RendererTest {
  static final int HELP = 37;

  @BeforeClass
  public static void loaded() {
    Game.toMainMenu();
  }

  static String text(byte[] row) {
    StringBuilder text = new StringBuilder();
    for (byte glyph : row) text.append(Renderer.glyphChars[0][glyph]);
    return text.toString();
  }

  static String joined(byte[][] rows) {
    StringBuilder text = new StringBuilder();
    for (byte[] row : rows) text.append(text.length() > 0 ? " " : "").append(text(row));
    return text.toString();
  }

  @Test
  public void wrappingKeepsTheWordsAndFitsEachRow() {
    byte[][] rows = Renderer.wrapLine(HELP, 120, false);
    assertTrue(rows.length > Renderer.encodedLines[HELP].length);
    for (byte[] row : rows) {
      assertTrue(text(row), Renderer.textWidth(text(row), 0, Renderer.groupWidth[HELP]) <= 120);
    }
    assertEquals(joined(Renderer.encodedLines[HELP]), joined(rows));
  }

  @Test
  public void aWordWiderThanTheRowIsKeptWhole() {
    byte[][] rows = Renderer.wrapLine(HELP, 5, false);
    int words = joined(Renderer.encodedLines[HELP]).split(" ").length;
    assertEquals(words, rows.length);
  }

  @Test
  public void widthsOfGlyphRowsAndStringsAgree() {
    for (int id : new int[] { 16, 17, 43 }) {
      byte[] row = Renderer.encodedLines[id][0];
      assertEquals(Renderer.lineWidth(id, 0), Renderer.textWidth(text(row), 0, Renderer.groupWidth[id]));
    }
    int a = Renderer.glyphWidth('a', 0), b = Renderer.glyphWidth('W', 0);
    assertEquals(a + b + 3, Renderer.textWidth("aW", 0, 2));
    assertEquals(a + b + 3, Renderer.textWidth("a\u0001W", 0, 2) - 1);
    assertTrue(Renderer.textWidth("W", 0, 0) > Renderer.textWidth("i", 0, 0));
  }
}
