/*
 * A callback that receives an advert Item together with its loaded image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface EventListener {

	public void onImageLoaded(Item item, Image image);
}
