import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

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
      assertTrue(text(row), Renderer.textWidth(text(row), 0, Renderer.groupGap[HELP]) <= 120);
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
      assertEquals(Renderer.lineWidth(id, 0), Renderer.textWidth(text(row), 0, Renderer.groupGap[id]));
    }
    int a = Renderer.glyphWidth('a', 0), b = Renderer.glyphWidth('W', 0);
    assertEquals(a + b + 3, Renderer.textWidth("aW", 0, 2));
    assertEquals(a + b + 3, Renderer.textWidth("a\u0001W", 0, 2) - 1);
    assertTrue(Renderer.textWidth("W", 0, 0) > Renderer.textWidth("i", 0, 0));
    short[] gaps = Renderer.groupGapB;
    Renderer.groupGapB = new short[] { 3, 3 };
    try {
      byte[] language = Renderer.encodedLinesB[1][0];
      assertEquals("a language name takes its own group's gap", Renderer.textWidth(text(language), 0, 3), Renderer.lineWidth(1001, 0));
    } finally {
      Renderer.groupGapB = gaps;
    }
  }

  /* a MIDlet whose class loader hands out resources that give one byte per read of an array */
  public static final class Trickling extends MIDlet {
    protected void startApp() {}
    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) {}
  }

  @Test
  public void fontsLoadFromAStreamThatGivesFewerBytesThanAsked() throws Exception {
    char[][] chars = Renderer.glyphChars;
    byte[][][] languages = Renderer.encodedLinesB;
    ClassLoader loader = new ClassLoader(RendererTest.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.equals(Trickling.class.getName())) return super.loadClass(name, resolve);
        Class<?> loaded = findLoadedClass(name);
        if (loaded != null) return loaded;
        try (InputStream in = getParent().getResourceAsStream(name + ".class")) {
          ByteArrayOutputStream code = new ByteArrayOutputStream();
          for (int c = in.read(); c != -1; c = in.read()) code.write(c);
          return defineClass(name, code.toByteArray(), 0, code.size());
        } catch (IOException e) {
          throw new ClassNotFoundException(name, e);
        }
      }

      public InputStream getResourceAsStream(String name) {
        return new FilterInputStream(getParent().getResourceAsStream(name)) {
          public int read(byte[] b, int off, int len) throws IOException {
            return super.read(b, off, Math.min(len, 1));
          }
        };
      }
    };
    Thread loading = new Thread(() -> {
      try {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet trickling = (MIDlet) loader.loadClass(Trickling.class.getName()).getDeclaredConstructor().newInstance();
        Renderer.loadResources(trickling, false);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    loading.start();
    loading.join();
    assertNotSame("loaded anew", languages, Renderer.encodedLinesB);
    assertArrayEquals(chars, Renderer.glyphChars);
    assertArrayEquals(languages, Renderer.encodedLinesB);
  }
}
