package javax.microedition.lcdui;

/* The game's Display with its vibrate calls counted: tests put it in BPGameMIDlet.display. */
public class CountingDisplay extends Display {
  public int vibrations;

  public boolean vibrate(int duration) {
    if (duration > 0) vibrations++;
    return true;
  }
}
