/*
 * Draws a filled rounded rectangle whose width is fixed and whose filled height can change, for
 * example as a progress or level bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RoundedBox extends LayoutItem {

	private TextMetrics palette;
	private int fillHeight;
	
	public RoundedBox(TextMetrics palette, int width, int height) {
		this.palette = palette;
		this.width = width;
		this.height = height;
	}
	
	public final void setFillHeight(int fillHeight) {
		this.fillHeight = fillHeight;
	}
	
	public final void paint(Graphics g) {
		// A fill height of zero or less draws nothing. The corner arcs come from the palette's
		// right and bottom values.
		if(fillHeight > 0) {
			g.setColor(palette.getFillColor());
			g.fillRoundRect(x, y, width, fillHeight, palette.getRight(), palette.getBottom());
		}
	}
}
