package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoCanvas extends BaseScreen {

    private Image img;

    public final void onEnter(Hashtable params) {
        img = Image.createImage(getClass().getResourceAsStream("/7100.res"));
    }

    public final void paint(Graphics g) {
        BaseScreen.fillBackground(g, 0);
        int w = BaseScreen.canvas.getWidth() >> 1;
        int h = BaseScreen.canvas.getHeight() >> 1;
        // The anchor value 3 is HCENTER | VCENTER, which centres the image on the screen.
        g.drawImage(img, w, h, 3);
    }
}
