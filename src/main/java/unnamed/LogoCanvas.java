package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoCanvas extends BaseScreen {

    private Image img;

    public final void onEnter(Hashtable params) {
        try {
            img = Image.createImage(getClass().getResourceAsStream("/7100.res"));
        } catch (IOException e) {
            // onEnter cannot throw a checked exception; a failed load still fails the screen.
            throw new RuntimeException(e.getMessage());
        }
    }

    public final void paint(Graphics g) {
        BaseScreen.fillBackground(g, 0);
        int w = BaseScreen.baseCanvas.getWidth() >> 1;
        int h = BaseScreen.baseCanvas.getHeight() >> 1;
        // The image is centred on the screen.
        g.drawImage(img, w, h, Graphics.HCENTER | Graphics.VCENTER);
    }
}
