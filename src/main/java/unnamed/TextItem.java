package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A {@code TextItem} is an abstraction which models a simple textual item.
 */
public class TextItem extends LayoutItem {

    /**
     * Width and height are measured once in the constructor, so changing the text or font later
     * leaves the size stale.
     */
    protected String text;
    protected Font font;
    private int color;

    /**
     * Create a new instance of the {@code TextItem} with the specified text.
     *
     * @param text text to render
     * @param font font with which text can be applied
     * @param color color of the text
     */
    public TextItem(String text, Font font, int color) {
        
        this.text = text;
        this.font = font;
        this.color = color;

        // A null text here throws from stringWidth.
        this.width = font.stringWidth(text);
        this.height = font.getHeight();
        
    }

    /**
     * Gets the text value of the item.
     */
    public final String getText() {
        return text;
    }
    
    /**
     *
     * @see LayoutItem paint method
     */
    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(color);
        // Text is drawn with its top-left corner at the item's x and y.
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

}
