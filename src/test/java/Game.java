import org.microemu.app.Headless;

/* Starts the game once per test JVM in MicroEmulator's headless host and drives its keys. */
public final class Game {
  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
  private static boolean started;

  public interface Condition {
    boolean holds();
  }

  public static BattleshipCanvas start() {
    if (!started) {
      started = true;
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
          "org/microemu/device/large/device.xml", "BPGameMIDlet", "--propertiesjad", "target/Battleships.jad" });
      waitFor(() -> BattleshipCanvas.instance != null && BattleshipCanvas.instance.frameCounter > 10);
      if (!BattleshipCanvas.instance.atTop) {
        keys('#'); // the first key after the canvas comes back only wakes the game
      }
    }
    return BattleshipCanvas.instance;
  }

  public static void waitFor(Condition condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out; instance " + BattleshipCanvas.instance + (BattleshipCanvas.instance == null ? "" : " shown " + BattleshipCanvas.instance.isShown() + " frame " + BattleshipCanvas.instance.frameCounter));
      pause(20);
    }
  }

  public static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /* presses and releases each key, giving the game loop time to take it */
  public static void keys(int... codes) {
    for (int code : codes) {
      BattleshipCanvas.instance.keyPressed(code);
      waitFor(() -> BattleshipCanvas.instance.pressedKey == 0);
      pause(150);
      BattleshipCanvas.instance.keyReleased(code);
      waitFor(() -> BattleshipCanvas.instance.releasedKey == 0);
      pause(150);
    }
  }
}
