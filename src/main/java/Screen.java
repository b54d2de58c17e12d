import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * A menu screen: a list of MenuItem bars under the title, the selected one highlighted. ScrollPanel
 * extends it for the text pages and questions.
 */
public class Screen {
  public Screen parent;
  public int style;
  public int selectedIndex;
  // the selection that show() starts with; 100 keeps the current one
  public int startIndex;
  public int scrollY;
  public Vector items;

  public Screen(final int style, final Screen parent) {
    this.style = style;
    this.parent = parent;
    this.items = new Vector();
  }

  public void show() {
    if (this.startIndex != 100) {
      this.selectedIndex = this.startIndex;
    }
    this.layout();
  }

  public void hide() {
    this.stopScroll();
  }

  // one 100 ms menu step
  public void update() {
    this.tick();
  }

  public void tick() {
  }

  public void paint(final Graphics g, final int x, final int y) {
    int top = BattleshipCanvas.menuY + y - this.scrollY;
    for (int i = 0; i < this.items.size(); ++i) {
      final MenuItem item = (MenuItem)this.items.elementAt(i);
      item.paint(g, i == this.selectedIndex, i != this.selectedIndex, x, top, this.style);
      top += item.getRowHeight();
    }
    GameBoard.paintFooter(g, 15, -1, 13);
  }

  // key flags from BattleshipCanvas.mapKeyCode: 1 up, 2 down; unselectable items are passed over
  public void handleKey(final int flag) {
    final int step = flag == 1 ? -1 : (flag == 2 ? 1 : 0);
    if (step == 0 || this.items.size() == 0) {
      return;
    }
    int i = this.selectedIndex;
    do {
      i = (i + step + this.items.size()) % this.items.size();
    } while (!((MenuItem)this.items.elementAt(i)).selectable && i != this.selectedIndex);
    this.selectedIndex = i;
  }

  public void release() {
    this.stopScroll();
  }

  public MenuItem getSelected() {
    if (this.selectedIndex < 0 || this.selectedIndex >= this.items.size()) {
      return null;
    }
    return (MenuItem)this.items.elementAt(this.selectedIndex);
  }

  public void setFocus(final int index) {
    this.selectedIndex = index;
  }

  public void addItem(final MenuItem item) {
    this.items.addElement(item);
    this.layout();
  }

  public void reset() {
    this.scrollY = 0;
    this.layout();
  }

  // sizes each bar to its text; a text wider than the widest bar scrolls
  public void layout() {
    final int caps = GameBoard.sprites.imageWidths[3] + GameBoard.sprites.imageWidths[5];
    final int maxBar = 210 - caps;
    for (int i = 0; i < this.items.size(); ++i) {
      final MenuItem item = (MenuItem)this.items.elementAt(i);
      item.barLength = Math.min(item.measureText() + caps, maxBar);
      item.scrolling = item.measureText() > maxBar;
    }
  }

  public void onLeave() {
  }

  public void stopScroll() {
  }
}
