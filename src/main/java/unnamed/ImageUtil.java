package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil
{
  public static Image tileToWidth(Image image, int outputWidth)
  {
    int inputWidth = image.getWidth();
    Image tiled = Image.createImage(outputWidth, image.getHeight());
    Graphics g = tiled.getGraphics();
    g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    // An output narrower than the source is just the first outputWidth pixels of the source,
    // cropped at the right.
    if (outputWidth < inputWidth) {
      return tiled;
    }
    // Each pass draws the whole source one source width further right; the last copy is cropped.
    for (int dx = inputWidth; dx < outputWidth; dx += inputWidth) {
      g.drawImage(image, dx, 0, Graphics.TOP | Graphics.LEFT);
    }
    return tiled;
  }
}
