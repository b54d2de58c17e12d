import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * Banks of images read from one resource: a byte with the bank count, then per bank a byte with
 * its frame count and per frame a short length followed by that many bytes of PNG. A resource
 * that is missing or does not read leaves no banks, and drawing from them draws nothing.
 */
public final class ImageBank {
  public Image[][] images;

  // data, when not null, is read in place of the resource
  public ImageBank(final MIDlet midlet, final String name, final byte[] data) {
    Image[][] banks = new Image[0][];
    try {
      final DataInputStream in = new DataInputStream(data != null ? new ByteArrayInputStream(data) : midlet.getClass().getResourceAsStream(name));
      final Image[][] read = new Image[in.readByte()][];
      for (int i = 0; i < read.length; ++i) {
        read[i] = new Image[in.readByte()];
        for (int j = 0; j < read[i].length; ++j) {
          final byte[] png = new byte[in.readShort()];
          in.readFully(png);
          read[i][j] = Image.createImage(png, 0, png.length);
        }
      }
      in.close();
      banks = read;
    }
    catch (Exception ex) {}
    this.images = banks;
  }

  public final void drawFrame(final Graphics g, final int bank, final int frame, final int x, final int y, final int anchor) {
    if (bank < this.images.length && frame < this.images[bank].length) {
      g.drawImage(this.images[bank][frame], x, y, anchor);
    }
  }

  public final int frameHeight(final int bank) {
    if (bank < this.images.length && this.images[bank].length > 0) {
      return this.images[bank][0].getHeight();
    }
    return 0;
  }

  // builds an image from palette indices, one byte a pixel, row by row
  public static Image createImage(final int width, final int height, final byte paletteOffset, final byte[] pixels, final int[] palette, final boolean processAlpha, final boolean mirror) {
    final int[] argb = new int[width * height];
    for (int i = 0; i < argb.length; ++i) {
      final int x = mirror ? width - 1 - i % width : i % width;
      argb[i - i % width + x] = palette[(pixels[i] & 255) + paletteOffset];
    }
    return Image.createRGBImage(argb, width, height, processAlpha);
  }
}
