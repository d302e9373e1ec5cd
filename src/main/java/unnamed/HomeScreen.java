package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * The home screen (page id 3), the root of navigation and the screen an empty history falls
 * back to. It takes no arguments and shows only the shared header, footer and menu; the shared
 * menu, opened with the left soft key, leads to every job. BaseScreen leaves the Back item out
 * of the menu on this screen.
 */
public final class HomeScreen extends BaseScreen {

    public final void onEnter(Hashtable params) {
        super.onEnter(params);
        // Set after super.onEnter, so that call still sees the previous id.
        baseScreenId = 3;
        // Slot 1 takes the home image. The left footer key gets its label here.
        baseHeader.setSlotImage((byte) 1, getImage((short) 28690));
        baseFooter.setLeftText(getString((short) 4608));
    }

    public final void paint(Graphics graphics) {
        paintBackground(graphics);
        paintViews(graphics);
    }
}
