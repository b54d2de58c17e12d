/*
 * Entry point: the first startApp gets the display and builds the one canvas, and each later call,
 * as after a pause, shows that same canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BPGameMIDlet extends MIDlet {
  public Display display;
  public BattleshipCanvas canvas;

  public final void startApp() {
    if (this.canvas == null) {
      this.display = Display.getDisplay(this);
      this.canvas = new BattleshipCanvas(this);
    }
    this.display.setCurrent(this.canvas);
  }

  public final void pauseApp() {
  }

  public final void destroyApp(final boolean unconditional) {
  }
}
