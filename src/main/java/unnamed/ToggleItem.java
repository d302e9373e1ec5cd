/*
 * A labelled option drawn as a circle that is filled when checked, with the label text to its
 * right.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ToggleItem extends SelectableLabel {
    private boolean checked;

    private short index;

    private int lineHeight;

    private int halfLineHeight;

    public final void setChecked(boolean value) {
        this.checked = value;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final short getIndex() {
        return this.index;
    }

    public ToggleItem(String label, Font font, String clickEventId, String rightEventId,
                      TextMetrics style, boolean checked, short index) {
        super(label, font, clickEventId, rightEventId);

        this.checked = checked;
        this.index = index;

        // We need an even number of pixels for centering
        this.lineHeight = font.getHeight();

        // Odd heights are rounded up, so 15 becomes 16 and halfLineHeight is (16 + 1) / 2 = 8, the
        // size of the check mark drawn inside.
        if ((this.lineHeight % 2) != 0) {
            this.lineHeight++;
        }

        this.halfLineHeight = ((this.lineHeight + 1) / 2);
        // Width covers the circle (lineHeight), the label, 6 pixels of spacing and the style's
        // left inset.
        this.width = (font.stringWidth(label) + this.lineHeight) + 6 + style.getLeft();
        this.height = BaseScreen.scaleHeight(40);
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.setFont(this.font);

        // The clip is saved here and restored at the end, so the narrower clip set below does not
        // carry over to later painting.
        int previousX = graphics.getClipX();
        int previousY = graphics.getClipY();
        int previousWidth = graphics.getClipWidth();
        int previousHeight = graphics.getClipHeight();

        graphics.setClip(this.x + 3, this.y + 3, this.width, this.height);

        // Paint the empty circle
        int centerX = this.x + 3 + (this.lineHeight >> 1);
        // The centre sits 20 pixels down, half of the fixed 40-pixel row that the text is also
        // centred in.
        int centerY = this.y + 3 + 20;

        // Selection fills the circle first, so the white outline drawn next stays on top of the
        // fill.
        if (SelectableLabel.isSelected(this)) {
            graphics.setColor(24494);
            RichTextField.fillCircle(graphics, centerX, centerY, this.lineHeight);
        }

        graphics.setColor(0xffffff);
        RichTextField.drawCircle(graphics, centerX, centerY, this.lineHeight);

        // Paint the optional check
        graphics.setColor(0xffffff);

        if (this.checked) {
            RichTextField.fillCircle(graphics, centerX, centerY, this.halfLineHeight);
        }

        // The text starts after the circle plus 6 pixels.
        if (this.text != null) {
            graphics.drawString(this.text, (this.x + 6) + this.lineHeight,
                                (this.y + 3) + ((40 - this.font.getHeight()) / 2),
                                Graphics.LEFT | Graphics.TOP);
        }

        graphics.setClip(previousX, previousY, previousWidth, previousHeight);
    }
}
