import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * The game's art: animations by index, each an ImageBank bank of frames, from one resource, and
 * plain images by index from the first bank of another (read when loadImages is set). The art is
 * made for the screen size given and is drawn unscaled.
 */
public final class SpriteSheet {
  public ImageBank animations;
  public Image[] images;
  public short[] imageWidths;
  public short[] imageHeights;

  public SpriteSheet(final MIDlet midlet, final String animationName, final String imageName, final byte[] animationData, final boolean loadImages, final int screenWidth, final int screenHeight) {
    this.animations = new ImageBank(midlet, animationName, animationData);
    final ImageBank plain = new ImageBank(midlet, loadImages ? imageName : null, null);
    this.images = plain.images.length > 0 ? plain.images[0] : new Image[0];
    this.imageWidths = new short[this.images.length];
    this.imageHeights = new short[this.images.length];
    for (int i = 0; i < this.images.length; ++i) {
      this.imageWidths[i] = (short)this.images[i].getWidth();
      this.imageHeights[i] = (short)this.images[i].getHeight();
    }
  }

  // a frame past the last one wraps round, as getFrame does
  public final void draw(final int animation, final int frame, final int x, final int y, final int anchor, final Graphics g) {
    this.animations.drawFrame(g, animation, this.getFrame(animation, frame, 0), x, y, anchor);
  }

  public final int getFrameCount(final int animation) {
    return this.animations.images[animation].length;
  }

  public final int getWidth(final int animation, final int frame) {
    return this.animations.images[animation][frame].getWidth();
  }

  public final int getHeight(final int animation, final int frame) {
    return this.animations.images[animation][frame].getHeight();
  }

  // the frame shown at a time in 100 ms steps, looping over the frames from firstFrame on
  public final byte getFrame(final int animation, final int time, final int firstFrame) {
    return (byte)(firstFrame + time % (this.getFrameCount(animation) - firstFrame));
  }
}
