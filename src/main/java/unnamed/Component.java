package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A {@code Component} is a {@code Layout} that paints itself with a
 * {@code Graphics} object supplied by the caller.
 */
public abstract class Component extends Layout {

    /**
     * {@code paint} is a callback hook for the custom graphics
     *
     * @param g graphics to paint with
     * @param selected selection flag passed by the caller
     */
    public abstract void paint(Graphics g, boolean selected);

}
