import javax.microedition.lcdui.Graphics;

/*
 * A line of text typed on the phone's digit keys: repeated presses of one key step through its
 * letters, a pause or another key keeps the letter, a long press gives the digit, and the right
 * soft key (-7) takes the last char off.
 */
public final class TextInputField {
  private static final String[] keyLetters = { " 0", ".,-!?1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
  private static final int tapTimeoutMs = 1000;
  private static final int longPressMs = 800;

  public int x;
  public int y;
  public int width;
  public int padding;
  public int type;
  public int spacing;
  public int anchor;
  public boolean lowerCase;

  private StringBuffer text;
  // the digit key whose letter is still being chosen, 0 when none
  private int tapKey;
  private int tapIndex;
  private int sinceTapMs;
  private boolean held;

  public TextInputField(final int x, final int y, final int width, final int padding, final int type, final int spacing, final int anchor, final boolean lowerCase) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.padding = padding;
    this.type = type;
    this.spacing = spacing;
    this.anchor = anchor;
    this.lowerCase = lowerCase;
    this.text = new StringBuffer();
  }

  public final void press(final int keyCode) {
    this.held = true;
    if (keyCode == -7) {
      if (this.text.length() > 0) {
        this.text.setLength(this.text.length() - 1);
      }
      this.tapKey = 0;
      return;
    }
    if (keyCode < 48 || keyCode > 57) {
      this.tapKey = 0;
      return;
    }
    final String letters = keyLetters[keyCode - 48];
    if (keyCode == this.tapKey) {
      this.tapIndex = (this.tapIndex + 1) % letters.length();
      this.text.setCharAt(this.text.length() - 1, this.letter(letters.charAt(this.tapIndex)));
    }
    else {
      this.tapIndex = 0;
      this.text.append(this.letter(letters.charAt(0)));
    }
    this.tapKey = keyCode;
    this.sinceTapMs = 0;
  }

  private char letter(final char c) {
    return this.lowerCase ? Character.toLowerCase(c) : c;
  }

  public final void update(final int ms) {
    this.sinceTapMs += ms;
    if (this.sinceTapMs >= tapTimeoutMs) {
      this.tapKey = 0;
    }
  }

  // called each step with the key held down, 0 when none
  public final void holdKey(final int keyCode) {
    if (this.held && keyCode != 0 && keyCode == this.tapKey && this.sinceTapMs >= longPressMs) {
      this.text.setCharAt(this.text.length() - 1, (char)keyCode);
      this.tapKey = 0;
    }
  }

  public final void release() {
    this.held = false;
  }

  public final String getText() {
    return this.text.toString();
  }

  public final void paint(final Graphics g) {
    final int height = Renderer.heightOf(0) + 2 * this.padding;
    final int left = this.x - this.width / 2;
    final int top = this.y - height / 2;
    g.setClip(0, 0, 240, 320);
    Renderer.drawLine(58, 0, this.x, top - 2 * height, g, 1);
    g.setColor(16777215);
    g.fillRect(left, top, this.width, height);
    g.setColor(0);
    g.drawRect(left, top, this.width, height);
    final String shown = this.getText();
    Renderer.drawText(shown, this.x, top + this.padding, this.type, this.spacing, g, this.anchor & Graphics.HCENTER);
    final int cursorX = this.x + Renderer.textWidth(shown, this.type, this.spacing) / 2 + 1;
    g.drawLine(cursorX, top + this.padding, cursorX, top + height - this.padding);
  }
}
