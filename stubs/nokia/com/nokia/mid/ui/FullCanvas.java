/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry serves.
 * It is a plain MIDP 2.0 Canvas that fills the whole screen, with nothing more than the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
