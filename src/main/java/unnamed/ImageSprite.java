/*
 * Wraps an image as a layout item, taking its width and height from the image and drawing it with
 * its top-left corner at the item's position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image
 */
public final class ImageSprite extends LayoutItem {
	private Image image;

	public ImageSprite(Image image) {
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
	}

	/**
	 * Paint graphic
	 */
	public final void paint(Graphics g) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
