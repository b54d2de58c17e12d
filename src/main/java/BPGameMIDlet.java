import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BPGameMIDlet extends MIDlet {
  public Display device;
  public BattleshipCanvas canvas;

  public final void startApp() {
    if (this.canvas == null) {
      this.device = Display.getDisplay(this);
      this.canvas = new BattleshipCanvas(this);
    }
    this.device.setCurrent(this.canvas);
  }

  public final void pauseApp() {
  }

  public final void destroyApp(final boolean unconditional) {
  }
}
