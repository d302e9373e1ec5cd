/*
 * A one-line text label that paints its text truncated to fit and anchored at one side.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabelItem extends Component {
    private String text;

    private Font font;

    private TextMetrics textStyle;

    private int padding;

    public LabelItem(TextMetrics metrics, int padding) {
        this.padding = padding;
        this.textStyle = metrics;
        this.font = (metrics != null) ? metrics.getFont() : Font.getDefaultFont();
        // Height fits one line plus padding above and below; for example, font height 16 and
        // padding 4 give 24.
        this.height = this.font.getHeight() + (2 * padding);
    }

    public final void paint(Graphics graphics, boolean focused) {
        int textX;
        int alignment;

        // When Layout.reversed is set, the text is anchored left at the left inset; otherwise it
        // is anchored right at the right edge minus the right inset and padding.
        if (Layout.reversed) {
            textX = (this.x + this.padLeft + this.padding);
            alignment = Graphics.LEFT;
        } else {
            textX = (this.x + this.width) - (this.padRight + this.padding);
            alignment = Graphics.RIGHT;
        }

        String visibleText = StringUtil.truncate(this.text, this.font,
                                                 this.width - (2 * this.padding));

        if (this.textStyle != null) {
            graphics.setColor(this.textStyle.getTextColor());
        } else {
            graphics.setColor(0xff);
        }

        graphics.setFont(this.font);
        // The vertical offset centres the font in the item height; with the numbers above, (24 -
        // 16) / 2 = 4.
        graphics.drawString(visibleText, textX,
                            this.y + ((this.height - this.font.getHeight()) / 2),
                            alignment | Graphics.TOP);
    }

    public final void setText(String newText) {
        this.text = newText;
    }
}
