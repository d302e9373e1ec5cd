/*
 * Draws a single-line text box whose content can be shown as asterisks, with a highlight behind it
 * when selected. Text comes from setText and is painted without wrapping inside a narrowed clip.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PasswordField extends SelectableLabel {
	
	private TextMetrics background;
	private boolean masked;
	
	public PasswordField(final String text, final Font font, String selectedText, String selectedExtra, final TextMetrics background, final boolean masked, final int width) {
		super(text, font, selectedText, selectedExtra);
		
		this.background = background;
		this.masked = masked;
		this.width = width;
		// The height is fixed at 46; paint insets the white box 3 pixels on each side and centres
		// text within the top 40.
		this.height = 46;
	}
	
	public final boolean isMasked() {
		return this.masked;
	}
	
	public final void paint(final Graphics graphics) {
		if (SelectableLabel.isSelected(this)) {
			graphics.setColor(this.background.getFillColor());
			graphics.fillRect(this.x, this.y, this.width, this.height);
		}
		
		graphics.setColor(0xFFFFFF);
		
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipW = graphics.getClipWidth();
		final int clipH = graphics.getClipHeight();
		
		graphics.fillRect(this.x + 3, this.y + 3, this.width - 6, this.height - 6);
		// The clip stops 43 pixels short of the right edge, so long text is cut before that strip.
		graphics.setClip(this.x + 3, this.y + 3, this.width - 46, this.height - 6);
		graphics.setColor(0x000000);
		
		if (this.masked) {
			// Each character becomes one '*' spaced by the width of "*", so a 6-character password
			// draws 6 stars.
			final int charsize = this.font.stringWidth("*");
			
			if (this.text != null) {
				for (int i = 0, limit = this.text.length(); i < limit; ++i) {
					graphics.drawChar('*', this.x + this.background.getLeft() + (i * charsize), this.y + ((40 - this.font.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			if (this.text != null) {
				graphics.drawString(this.text, this.x + this.background.getLeft(), this.y + ((40 - this.font.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
			}
		}
		
		graphics.setClip(clipX, clipY, clipW, clipH);
	}
	
	public final void setText(final String text) {
		this.text = text;
	}
}
