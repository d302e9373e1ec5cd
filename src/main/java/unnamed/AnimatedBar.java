/*
 * Draws a scroll thumb inside the bar's box and moves it as content scrolls. setRange sizes the
 * thumb and the pixels-per-step scale, advanceTop and advanceBottom shift it with clamping at the
 * box ends, and paint fills it as a rounded rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimatedBar extends Layout {
	
	// thumb position and length
	private int top;
	private int length;
	
	private float scale;
	private float fracTop;
	private float fracBottom;
	
	public final void setRange(final int total, final int count) {
		if (total <= count) {
			this.length = this.height;
		} else {
			this.length = Layout.round(((float) count / total) * this.height);
		}
		
		this.top = this.y;
		
		if (this.length < 5) {
			if (this.style != null) {
				this.length = this.style.getRight();
			} else {
				this.length = 5;
			}
		}
		
		// Pixels of travel per scrolled item: with height 100, total 50 and count 10, length is 20
		// and scale is 80/40 = 2.
		this.scale = (this.height - this.length) / ((float) total - count);
		
		this.fracTop = 0.0f;
		this.fracBottom = 0.0f;
	}
	
	public final void reset() {
		this.top = this.y;
		this.length = 0;
		this.fracTop = 0.0f;
		this.fracBottom = 0.0f;
	}
	
	public final void paint(final Graphics graphics) {
		final int color = graphics.getColor();
		
		if (this.style != null) {
			graphics.setColor(this.style.getTextColor());
			graphics.fillRoundRect(this.x, this.top, this.width, this.length, this.style.getRight(), this.style.getBottom());
		} else {
			graphics.setColor(0xFFFFFF);
			graphics.fillRoundRect(this.x, this.top, this.width, this.length, this.width, this.width);
		}
		
		graphics.setColor(color);
	}
	
	public final void advanceTop(final int y) {
		// Fractions below one pixel carry over between calls: at scale 0.4, three calls with 1
		// give 0.4, 0.8, then 1.2, so the thumb moves 1 pixel and 0.2 is kept.
		this.fracTop += this.scale * y;
		
		final int delta = (int) this.fracTop;
		
		this.fracTop -= delta;
		
		if (this.top - delta < this.y) {
			this.top = this.y;
		} else {
			this.top = this.top - delta;
		}
	}
	
	public final void advanceBottom(final int y) {
		this.fracBottom += this.scale * y;
		
		final int delta = (int) this.fracBottom;
		
		this.fracBottom -= delta;
		
		if (this.top + this.length + delta > this.y + this.height) {
			this.top = this.y + this.height - this.length;
		} else {
			this.top = this.top + delta;
		}
	}
}
