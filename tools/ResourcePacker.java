/*
 * Writes the game's resources into src/main/resources; run from the project root with
 * `java tools/ResourcePacker.java`. Its output is committed, so the build does not run it.
 * - r: the font (font group 0, rendered from DejaVu Sans at pack time), its char table, one B group
 *   per language (the language's name) and one section of text groups per language, all from
 *   src/main/texts/texts.txt, in the format that Renderer.loadResources and loadSection read.
 * - gfx.ani, gfx.bgs, e: ImageBank files of blank placeholder art, one flat colour an image.
 * - mg.png: the blank placeholder logo; 0.mid: a short tune.
 * - e6x6 ... h10x10: puzzle layouts for GameBoard.loadLayout, made from a fixed seed.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class ResourcePacker {
  static final File OUT = new File("src/main/resources");
  /**
   * Every language section is written with exactly this many text groups; ids missing from
   * texts.txt get one empty row.
   */
  static final int GROUPS = 68;

  public static void main(String[] args) throws Exception {
    OUT.mkdirs();
    packTexts();
    packArt();
    packLayouts();
    packTune();
  }

  // ---- r ----
  static void packTexts() throws Exception {
    // texts.txt must give a "== name" language header before any "-- id" group header, and a group
    // header before any text line; lines starting with "#" are skipped.
    Map<String, Map<Integer, List<String>>> languages = new LinkedHashMap<>();
    Map<Integer, List<String>> groups = null;
    List<String> rows = null;
    for (String line : Files.readAllLines(new File("src/main/texts/texts.txt").toPath(), StandardCharsets.UTF_8)) {
      if (line.startsWith("#")) continue;
      if (line.startsWith("== ")) {
        languages.put(line.substring(3), groups = new LinkedHashMap<>());
      } else if (line.startsWith("-- ")) {
        groups.put(Integer.parseInt(line.substring(3).trim()), rows = new ArrayList<>());
      } else {
        rows.add(line);
      }
    }
    // The glyph table is the 95 printable ASCII chars (32 to 126) plus 18 Polish letters, 113 in
    // all; a char's position here is the byte written for it in every row.
    StringBuilder chars = new StringBuilder();
    for (char c = 32; c < 127; c++) chars.append(c);
    chars.append("ąćęłńóśźżĄĆĘŁŃÓŚŹŻ");

    Font font = new Font("DejaVu Sans", Font.BOLD, 12);
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
    int height = metrics.getAscent() + metrics.getDescent();

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(body);
    out.writeByte(1); // font groups
    out.writeShort(chars.length());
    out.writeByte(height);
    out.writeShort(6); // palette: transparent, text colour
    // Each width entry is one more than the drawn width, and the drawn width is at least 1, so a
    // char with zero advance still gets a column.
    for (int i = 0; i < chars.length(); i++) out.writeByte(Math.max(1, metrics.charWidth(chars.charAt(i))) + 1);
    out.write(new byte[] { 0, 0, 0, 0x10, 0x18, 0x30 });
    // Each glyph is drawn white on black and stored one byte per pixel, row by row, with 1 where
    // the blue channel is over 127; its width matches the width table entry minus one.
    for (int i = 0; i < chars.length(); i++) {
      int w = Math.max(1, metrics.charWidth(chars.charAt(i)));
      BufferedImage img = new BufferedImage(w, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setFont(font);
      g.setColor(Color.WHITE);
      g.drawString(String.valueOf(chars.charAt(i)), 0, metrics.getAscent());
      for (int y = 0; y < height; y++)
        for (int x = 0; x < w; x++) out.writeByte((img.getRGB(x, y) & 0xFF) > 127 ? 1 : 0);
    }
    out.writeShort(0); // no compose images
    out.writeInt(chars.length());
    // Each char is stored XORed with its own position, so a reader must XOR with the index again:
    // 'A' at index 33 is written as 65 ^ 33 = 96.
    for (int i = 0; i < chars.length(); i++) out.writeChar(chars.charAt(i) ^ i);
    out.writeByte(0); // no compose chars
    // One B group per language, holding a single row with the language's name and the same group
    // header as the text groups below.
    out.writeByte(languages.size());
    for (String name : languages.keySet()) {
      out.writeUTF(name);
      out.writeByte(2);
      out.writeByte(0);
      out.writeInt(1);
      writeRow(out, name, chars);
    }
    // Offsets count from the start of the body, not the file: one per language section plus the
    // end of the last. With two languages, three offsets follow a 2-byte header.
    List<Integer> offsets = new ArrayList<>();
    for (Map.Entry<String, Map<Integer, List<String>>> language : languages.entrySet()) {
      offsets.add(body.size());
      out.writeUTF(language.getKey());
      out.writeInt(GROUPS);
      for (int id = 0; id < GROUPS; id++) {
        List<String> lines = language.getValue().getOrDefault(id, List.of(""));
        out.writeByte(2);
        out.writeByte(0);
        out.writeInt(lines.size());
        for (String line : lines) writeRow(out, line, chars);
      }
    }
    offsets.add(body.size());
    DataOutputStream file = new DataOutputStream(new java.io.FileOutputStream(new File(OUT, "r")));
    file.writeByte(0);
    file.writeByte(offsets.size() - 1);
    for (int offset : offsets) file.writeInt(offset);
    body.writeTo(file);
    file.close();
  }

  /**
   * Writes the row length, then one glyph index per char; a char missing from the table throws and
   * stops the whole pack.
   */
  static void writeRow(DataOutputStream out, String text, CharSequence chars) throws IOException {
    out.writeInt(text.length());
    for (char c : text.toCharArray()) {
      int index = chars.toString().indexOf(c);
      if (index < 0) throw new IllegalArgumentException("no glyph for '" + c + "' in: " + text);
      out.writeByte(index);
    }
  }

  // ---- placeholder art ----
  static byte[] png(int w, int h, int rgb, int border) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        boolean edge = x < border || y < border || x >= w - border || y >= h - border;
        if (border == 0 || edge) img.setRGB(x, y, 0xFF000000 | rgb);
      }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(img, "png", bytes);
    return bytes.toByteArray();
  }

  /**
   * Bank file layout: a byte with the bank count, then per bank a byte with the image count and,
   * for each image, a short length and the PNG bytes; counts are written as single bytes.
   */
  static void writeBanks(String name, List<List<byte[]>> banks) throws IOException {
    DataOutputStream out = new DataOutputStream(new java.io.FileOutputStream(new File(OUT, name)));
    out.writeByte(banks.size());
    for (List<byte[]> bank : banks) {
      out.writeByte(bank.size());
      for (byte[] image : bank) {
        out.writeShort(image.length);
        out.write(image);
      }
    }
    out.close();
  }

  /**
   * Colours repeat by frame index, so the 10 water frames alternate between the two blues.
   */
  static List<byte[]> frames(int count, int w, int h, int... colours) throws IOException {
    List<byte[]> list = new ArrayList<>();
    for (int i = 0; i < count; i++) list.add(png(w, h, colours[i % colours.length], 0));
    return list;
  }

  static void packArt() throws IOException {
    List<byte[]> images = new ArrayList<>();
    // 76 background images by index; only the listed indexes get real sizes and colours, and the
    // rest are 1x1 black.
    for (int i = 0; i < 76; i++) {
      if (i == 2) images.add(png(200, 50, 0x1F3A68, 0));                 // title
      else if (i >= 3 && i <= 5) images.add(png(8, 22, 0xA8C0E0, 0));    // menu bar
      else if (i >= 6 && i <= 8) images.add(png(8, 22, 0xF0C040, 0));    // selected menu bar
      else if (i >= 9 && i <= 16) images.add(png(5, 5, 0x203050, 0));   // dialog frame
      else if (i == 75) images.add(png(8, 2, 0xB03020, 0));              // line under the selected bar
      else images.add(png(1, 1, 0x000000, 0));
    }
    writeBanks("gfx.bgs", List.of(images));

    List<List<byte[]>> animations = new ArrayList<>();
    // Branch order matters: 17, 24 and 22 are tested before the 13 to 24 range, or they would get
    // the plain label colour.
    for (int i = 0; i <= 40; i++) {
      if (i == 1) animations.add(frames(4, 20, 20, 0xE8F4FF));                  // miss splash
      else if (i == 2) animations.add(List.of(png(22, 20, 0xFFE000, 2)));     // cursor
      else if (i >= 3 && i <= 9) animations.add(frames(1, 20, 20, 0x707070)); // ship pieces
      else if (i == 10) animations.add(frames(10, 20, 20, 0x3070C0, 0x3C80D0)); // water, checkered by frame
      else if (i == 11) animations.add(frames(5, 20, 20, 0xFF8000, 0xFFB000)); // hit explosion
      else if (i == 12) animations.add(frames(2, 8, 8, 0xFFA000, 0xFFD000));  // burning
      else if (i == 17) animations.add(frames(1, 48, 18, 0x40C040)); // soft-key label: place
      else if (i == 24) animations.add(frames(1, 48, 18, 0xE0A020)); // soft-key label: place touching
      else if (i == 22) animations.add(frames(1, 48, 18, 0xD03030)); // soft-key label: cannot place
      else if (i >= 13 && i <= 24) animations.add(frames(1, 48, 18, 0xB0B8C8)); // other soft-key labels
      else if (i >= 25 && i <= 27) animations.add(frames(1, 240, 320, 0x9CC4E4)); // board backgrounds
      else if (i >= 28 && i <= 34) animations.add(frames(1, 20, 20, 0x502828)); // sunk ship pieces
      else if (i == 40) animations.add(frames(2, 6, 6, 0xFF00FF, 0xC000C0));  // mark
      else animations.add(frames(1, 1, 1, 0));
    }
    writeBanks("gfx.ani", animations);

    writeBanks("e", List.of(List.of(png(160, 60, 0x902020, 0), png(160, 60, 0x209040, 0), png(8, 8, 0x00A000, 0))));
    Files.write(new File(OUT, "mg.png").toPath(), png(160, 100, 0xF0F0F0, 0));
  }

  // ---- puzzle layouts ----
  static void packLayouts() throws IOException {
    // A fixed seed makes every run give the same layouts; one Random is shared across all levels
    // and sizes, so changing their order or counts changes every later layout.
    Random random = new Random(2026);
    String[] levels = { "e", "m", "h" };
    // Fraction of cells shown per level: size 6 easy shows round(0.35*36) = 13 cells, size 10 hard
    // shows round(0.07*100) = 7.
    double[] shown = { 0.35, 0.18, 0.07 };
    for (int level = 0; level < 3; level++) {
      for (int size = 6; size <= 10; size += 2) {
        // The 6x6 fleet covers 10 cells, while the 8x8 and 10x10 fleets cover 20.
        int[] fleet = size == 6 ? new int[] { 3, 2, 2, 1, 1, 1 } : new int[] { 4, 3, 3, 2, 2, 2, 1, 1, 1, 1 };
        int count = 4;
        DataOutputStream out = new DataOutputStream(new java.io.FileOutputStream(new File(OUT, levels[level] + size + "x" + size)));
        out.writeByte(count);
        for (int n = 0; n < count; n++) {
          boolean[][] ship = placeFleet(size, fleet, random);
          byte[][] cells = new byte[size][size];
          for (int col = 0; col < size; col++)
            for (int row = 0; row < size; row++) cells[col][row] = (byte) (ship[col][row] ? 2 : 1);
          // the same number of cells is shown in every puzzle of a level and size
          for (int open = (int) Math.round(shown[level] * size * size); open > 0; ) {
            int cell = random.nextInt(size * size);
            if (cells[cell / size][cell % size] > 0) {
              cells[cell / size][cell % size] *= -1;
              open--;
            }
          }
          // Cells are written row by row, although the array is indexed by column first.
          for (int row = 0; row < size; row++)
            for (int col = 0; col < size; col++) out.writeByte(cells[col][row]);
        }
        out.close();
      }
    }
  }

  /**
   * Gives each ship up to 500 random tries; if any ship finds no place, the board is discarded and
   * the whole fleet is placed again. Later ships are still tried after a failure, which uses up
   * numbers from the shared Random.
   */
  static boolean[][] placeFleet(int size, int[] fleet, Random random) {
    while (true) {
      boolean[][] ship = new boolean[size][size];
      boolean placedAll = true;
      for (int length : fleet) {
        boolean placed = false;
        for (int tries = 0; tries < 500 && !placed; tries++) {
          boolean vertical = random.nextBoolean();
          // The start range keeps the ship on the board: a horizontal 4-cell ship on size 6 starts
          // in columns 0 to 2.
          int col = random.nextInt(vertical ? size : size - length + 1);
          int row = random.nextInt(vertical ? size - length + 1 : size);
          if (free(ship, col, row, vertical, length)) {
            for (int i = 0; i < length; i++) ship[vertical ? col : col + i][vertical ? row + i : row] = true;
            placed = true;
          }
        }
        placedAll &= placed;
      }
      if (placedAll) return ship;
    }
  }

  // true when the ship and the ring of cells around it hold no ship yet
  static boolean free(boolean[][] ship, int col, int row, boolean vertical, int length) {
    // Checks the ship's box grown by one cell on every side, clipped to the board, so ships never
    // touch, not even at corners; the board is square, so ship.length bounds both axes.
    int lastCol = vertical ? col : col + length - 1;
    int lastRow = vertical ? row + length - 1 : row;
    for (int c = col - 1; c <= lastCol + 1; c++)
      for (int r = row - 1; r <= lastRow + 1; r++)
        if (c >= 0 && r >= 0 && c < ship.length && r < ship.length && ship[c][r]) return false;
    return true;
  }

  // ---- 0.mid ----
  static void packTune() throws Exception {
    // At 4 ticks per quarter note, each note lasts 2 ticks (an eighth) and the next starts as it
    // ends, so the 12 notes span 24 ticks; the file is written as MIDI type 0.
    Sequence sequence = new Sequence(Sequence.PPQ, 4);
    Track track = sequence.createTrack();
    int[] notes = { 60, 64, 67, 72, 67, 64, 60, 62, 65, 69, 65, 62 };
    for (int i = 0; i < notes.length; i++) {
      track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 2L));
      track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 2L + 2));
    }
    MidiSystem.write(sequence, 0, new File(OUT, "0.mid"));
  }
}
