package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A panel that shows the picture of one Item inside a frame. Inside the padding it draws a frame
 * border pixels wide, highlighted in the item style while selected, and inside that, after a
 * further inset, the item's image centred. The select key, or a pointer release on the panel,
 * fires the item to the listeners.
 */
public final class Balloon extends ListenableWidget {
	private Item item;
	private TextMetrics itemStyle;
	private int border;
	private int inset;
	private boolean selected;

	public final void setItemPalette(TextMetrics itemStyle) {
		this.itemStyle = itemStyle;
		this.dirty = true;
	}

	public final void setBorder(int border) {
		this.border = border;
		this.dirty = true;
	}

	public final void setInset(int inset) {
		this.inset = inset;
		this.dirty = true;
	}

	public final void setItem(Item item) {
		// Neither this nor setSelected marks the layout dirty. Callers repaint with applyBounds.
		this.item = item;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final void paint(Graphics g) {
		// Clip and colour are saved here and restored at the end, so callers get the Graphics back
		// unchanged.
		int[] clip = new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
		int color = g.getColor();
		g.setClip(this.x, this.y, this.width, this.height);
		if (this.background != null) {
			// A background image takes precedence over the style's fill.
			g.drawImage(this.background, this.x + this.width / 2, this.y + this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else if (this.style != null) {
			g.setColor(this.style.getFillColor());
			g.fillRect(this.x, this.y, this.width, this.height);
		}
		// The frame fills the area inside the padding.
		int fx = this.x + this.padLeft;
		int fy = this.y + this.padTop;
		int fw = this.width - (this.padLeft + this.padRight);
		int fh = this.height - (this.padTop + this.padBottom);
		TextMetrics frameStyle = (this.selected && this.itemStyle != null) ? this.itemStyle : this.style;
		if (this.border > 0 && frameStyle != null) {
			g.setColor(frameStyle.getTextColor());
			// Four bars of border width. A border of half the frame size or more fills it solid.
			g.fillRect(fx, fy, fw, this.border);
			g.fillRect(fx, fy + fh - this.border, fw, this.border);
			g.fillRect(fx, fy, this.border, fh);
			g.fillRect(fx + fw - this.border, fy, this.border, fh);
		}
		if (this.item != null && this.item.getImage() != null) {
			int d = this.border + this.inset;
			// clipRect intersects with the widget clip, so a larger image is cropped to the inner
			// area around the frame centre.
			g.clipRect(fx + d, fy + d, fw - 2 * d, fh - 2 * d);
			g.drawImage(this.item.getImage(), fx + fw / 2, fy + fh / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		g.setColor(color);
	}

	public final boolean keyReleased(int keyCode, int gameAction) {
		if (Layout.isForwardKey(keyCode, gameAction) && this.item != null) {
			fireEvent(this.item);
			return true;
		}
		return false;
	}

	public final boolean pointerPressed(int x, int y) {
		// Claims every press, with no hit test.
		return true;
	}

	public final boolean pointerReleased(int x, int y) {
		// The test uses <=, so the pixel column and row just past the right and bottom edges count
		// as hits.
		if (this.item != null && this.x <= x && x <= this.x + this.width && this.y <= y && y <= this.y + this.height) {
			fireEvent(this.item);
		}
		return true;
	}
}
