/*
 * List row of fixed 40-pixel height that shows a track's display name beside an order number, both
 * set through setItem. paint fills the background from the focused or normal style. It draws the
 * number at the trailing edge, left when Layout.reversed and right otherwise, and places the
 * truncated name inward from it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class NumberedItem extends Component {
	private Font titleFont, intervalFont;
		
	private TextMetrics s; // for non-focused		
	private TextMetrics fs; // for focused
	private TextMetrics intervalStyle;
	
	private Track item;	
	private int orderNumber;
	private int pad;
	
	public NumberedItem(TextMetrics s, TextMetrics intervalStyle, TextMetrics fs, int pad) {
		this.s = s;
		this.pad = pad;
		this.intervalStyle = intervalStyle;
		this.fs = fs;
			
		titleFont = (s == null ? Font.getDefaultFont() : s.getFont());
		intervalFont = (intervalStyle == null ? Font.getDefaultFont() : intervalStyle.getFont());

		// fixed item height
		height = 40;
	}
	
	public final void paint(Graphics g, boolean focused) {		
		if (focused) {
			if (fs != null) {
				g.setColor(fs.getTextColor());
				g.fillRoundRect(x, y, width + 200, height, fs.getRight(), fs.getBottom());
			}
		} else {		
			if (s != null) {
				g.setColor(s.getFillColor());
				g.fillRoundRect(x, y, width + 200, height, 0, 0);
			}
		}
		
		// Covers the row again in whichever colour is current after the style fill.
		g.fillRect(x, y, width, height);
		
		final int xpad;
		final int anchorHoriz;
		if (Layout.reversed) {
			xpad = x + pad;
			anchorHoriz = Graphics.LEFT;
		} else {
			xpad = x + width - pad;
			anchorHoriz = Graphics.RIGHT;
		}		
						
		String cap;
		
		if (intervalStyle != null) g.setColor(intervalStyle.getTextColor());
		
		final String intervalText = String.valueOf(orderNumber);
		final int iw = intervalFont.stringWidth(intervalText);
		g.setFont(intervalFont);
		
		// The number is vertically centred; with width 200 and pad 4 it is anchored at x + 196,
		// and a 14-pixel-wide number puts the name's anchor at x + 178.
		g.drawString(intervalText, xpad, y + (height - intervalFont.getHeight()) / 2, anchorHoriz | Graphics.TOP);
					
		if (item != null) {
			// Without a track the name is empty; otherwise it is truncated to the width less a pad
			// on each side.
			cap = StringUtil.truncate(item.getDisplayName(), titleFont, width - (pad << 1));
		} else {
			cap = "";
		}
						
		if (s != null) g.setColor(s.getTextColor());
				
		g.setFont(titleFont);
				
		// The name is offset by the number's width plus pad from the number's anchor, inwards from the edge.
		g.drawString(cap, Layout.reversed ? xpad + pad + iw : xpad - (pad + iw), y + (height - titleFont.getHeight()) / 2, anchorHoriz | Graphics.TOP);
	}
	
	public final void setItem(Track song, int offset) {
		this.item = song; 
		this.orderNumber = offset;
	}
}
