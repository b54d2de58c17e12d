import java.lang.reflect.Field;

import org.microemu.app.Headless;

/* Starts the game once per test JVM in MicroEmulator's headless host and drives its keys. */
public final class Game {
  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
  private static boolean started;

  public interface Condition {
    boolean holds();
  }

  /* starts the game, at its first-start language list */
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

  /* starts the game (English, sound off) or leaves whatever the last test left, at the main menu */
  public static void toMainMenu() {
    start();
    if (BattleshipCanvas.currentScreen == BattleshipCanvas.languageMenu) {
      keys(DOWN, SOFT_LEFT, SOFT_RIGHT);
    }
    BattleshipCanvas.inputMode = false;
    BattleshipCanvas.gameState = 0;
    BattleshipCanvas.setScreen(BattleshipCanvas.mainMenu, null, 0);
  }

  public static void waitFor(Condition condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      pause(10);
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
      BattleshipCanvas.instance.keyReleased(code);
      waitFor(() -> BattleshipCanvas.instance.releasedKey == 0);
      pause(120);
    }
  }

  /* reads or writes a field the game keeps private */
  public static Object get(Object owner, String name) {
    try {
      return field(owner, name).get(owner instanceof Class ? null : owner);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void set(Object owner, String name, Object value) {
    try {
      field(owner, name).set(owner instanceof Class ? null : owner, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static Field field(Object owner, String name) throws Exception {
    Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  public static byte[][][] cells() {
    return (byte[][][]) get(GameBoard.class, "cells");
  }
}
