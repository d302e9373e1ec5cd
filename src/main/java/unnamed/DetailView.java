/*
 * Shows the details of one track in a scrollable panel: the wrapped title and subtitle across the
 * full width, then an icon beside either labelled value blocks (when the track is loaded) or a
 * wrapped hint. Layout setters store their input and set dirty, and paint runs updateLayout before
 * drawing whenever dirty is set. updateLayout rebuilds sections, where index 0 is the title, 1 the
 * subtitle and 2 onward the value blocks that paint pairs by position with labels, and it starts
 * base-slider scrolling when the content is taller than the view. Left and right keys and
 * horizontal swipes fire Integer game-action events; up and down scroll first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DetailView extends ValueSlider {
	
	/**
	 * When null, paint draws only the background and base content, none of the track text.
	 */
	private Track item;
	private Image icon;
	private String title;
	private String subtitle;
	private Vector sections; //title, subtitle, followed by the wrapped values of the labels
	private Vector labels = new Vector(); //if state is selected displays labels and values  
	private TextMetrics titleStyle;
	private TextMetrics labelStyle;
	private Font subFont;
	private Font titleFont;
	private Font labelFont;
	/**
	 * hint text, centered when it fits on a single line
	 */
	private String hint;
	/**
	 * Null when the track is loaded, when no hint is set, or before the first layout; otherwise
	 * the hint wrapped to textWidth.
	 */
	private Vector hintLines;
	private int iconSize;
	/**
	 * Height of the area beside the icon: label-plus-value blocks, or the hint lines when a hint
	 * is shown.
	 */
	private int contentHeight;
	private int labelGap;
	private int textGap;
	private int centerX;
	private int centerY;
	
	/**
	 * Position of the last press, compared on release to detect a swipe.
	 */
	private int pressX, pressY;
	private int swipeMinDistance;
	private int swipeTolerance;
	/**
	 * Inner width minus the icon and the label gap; both the value text and the hint are wrapped
	 * and clipped to it.
	 */
	private int textWidth;
	private boolean showBorder;	

	private int totalHeight;

	public final void setItem(Track item){
	
		// If any track getter throws, the item is cleared, so paint then skips all track text.
		try {
			this.item = item;
			if (this.item != null){
				title = this.item.getDisplayName();
				subtitle =this.item.getArtistText();
				super.reset();
				dirty=true;
			}
			else{
				this.item = null;
				subtitle = null;
			}
		}
		catch (Throwable t){
			this.item = null;
			subtitle = null;
		}
		
	}
	
	public final void setIcon(Image icon) {
		this.icon = icon;
	}

	public final void setShowBorder(boolean b) {
		this.showBorder = b;
	}
	
	public final void setLabels(String date, String length, String playcount, String bitrate){
		labels = new Vector();
		labels.addElement(date);
		labels.addElement(length);
		labels.addElement(playcount);
		labels.addElement(bitrate);
		dirty = true;
	}

	public final void setHint(String s) {
		this.hint = s;
	}

	public final void setIconSize(int s) {
		this.iconSize = s;
		dirty = true;
	}

	/**
	 * Height of the laid-out content, insets included, as computed by the last updateLayout.
	 */
	public final int getContentHeight() {
		return totalHeight;
	}

	
	public final void setLabelGap(int gap){
		this.labelGap = gap;
		dirty = true;
	}

	public final void setTextGap(int gap){
		this.textGap = gap;
		dirty = true;
	}

	public final void setTitleStyle(TextMetrics style) {
		this.titleStyle = style;
		dirty = true;
	}
	
	public final void setLabelStyle(TextMetrics style) {
		this.labelStyle = style;
		dirty = true;
	}

	public final void setSwipeMinDistance(int d) {
		swipeMinDistance = d;
	}
	
	public final void setSwipeTolerance(int t) {
		swipeTolerance = t;
	}
	
	
	/**
	 * Saves the caller's clip, color and font and restores them at the end, so the Graphics leaves
	 * unchanged apart from what was drawn.
	 */
	public final void paint(Graphics g) {
		if(dirty)
			updateLayout();
		//save attributes
		int[] clip = new int[]{
				g.getClipX(),
				g.getClipY(),
				g.getClipWidth(),
				g.getClipHeight()
		};
		int color = g.getColor();
		Font f = g.getFont();
		//start paint
		g.setClip(super.x,  super.y,  super.width,  super.height);
		if(super.background != null) {
			g.drawImage(super.background, centerX, centerY , Graphics.VCENTER|Graphics.HCENTER); // paint backg image at center of detail view
		} else if(super.style != null) {
			g.setColor(super.style.getFillColor());
			g.fillRect(super.x,  super.y, super.width, super.height); // paint app backg
		}
		super.paint(g);
		g.setClip(super.x + super.padLeft,  super.y + super.padTop, super.width - (super.padLeft + super.padRight),  super.height - (super.padTop + super.padBottom));
		// Shifts drawing up by the scroll offset; undone by the opposite translate before the clip
		// is restored.
		g.translate(0, -super.getAhead());
		//y starting paint at the most top of the detail view
		int y = super.y + super.padTop;
		//x
		int anchor;
		int x;
		// Reversed layouts anchor text at the left inner edge; otherwise text is right-anchored at
		// the right inner edge.
		if(Layout.reversed){
			x = super.x + super.padLeft; 
			anchor =  Graphics.TOP|Graphics.LEFT;
		}else{
			x = super.x + super.width - super.padRight;
			anchor =  Graphics.TOP|Graphics.RIGHT;
		}
		// Inner top in translated coordinates, which keeps the same on-screen clip after the
		// icon's narrower clip is replaced.
		int top = super.getAhead() + super.y + super.padTop;
		if (item != null) {
			//draw title
			if (titleStyle != null) {
				g.setColor(titleStyle.getTextColor());
			}
			g.setFont(titleFont);
			// sec(0) => title
			Vector v = (Vector) sections.elementAt(0);
			// Sections 0 and 1 hold the wrapped title and subtitle; updateLayout puts an empty
			// section in place of a null one.
			for (int i = 0; i < v.size(); i++) {
				String s = (String) v.elementAt(i);
				g.drawString(s, x, y, anchor);
				y += this.titleFont.getHeight();
			}
			// draw sub title
			if (style != null) {
				g.setColor(style.getTextColor());
			}
			g.setFont(subFont);
			//sec(1) => subtitle
			v = (Vector) sections.elementAt(1);
			String s;
			for (int i = 0; i < v.size(); i++) {
				s = (String) v.elementAt(i);
				g.drawString(s, x, y, anchor);
				y += this.subFont.getHeight();
			}
			
			//cartouche clip
			int positionY = y + this.textGap ;
			//draw icon
			if (icon != null) {
				//xPos calculate
				if(!Layout.reversed)
					x -= iconSize ;
				g.clipRect(x, positionY, iconSize, iconSize);
				// Centers the image in the square; for example, iconSize 48 and a 40-pixel image
				// give a 4-pixel offset each way.
				g.drawImage(icon, x + (iconSize - (icon.getWidth())) / 2, 
									positionY + (iconSize - (icon.getHeight())) / 2, 
									Graphics.TOP | Graphics.LEFT);
				if (showBorder) {
					if (labelStyle != null)
						g.setColor(this.labelStyle.getTextColor());
					g.drawRect(x, positionY, iconSize - 1, iconSize - 1);
				}
				//revert back to the full clip
				g.setClip(super.x + super.padLeft, 
						  top, 
						  super.width - (super.padLeft + super.padRight), 
						  super.height - (super.padTop + super.padBottom));
			}
			// The clip covers the taller of the text block and the icon.
			int h = contentHeight > iconSize ? contentHeight : iconSize;
			int xPos;
			if(Layout.reversed){
				// Text starts right of the icon in reversed layouts; otherwise right-anchored text
				// ends labelGap left of the icon.
				xPos = x + (iconSize + this.labelGap); 
				g.clipRect(xPos, positionY, this.textWidth, h);
			} else {
				xPos = x - this.labelGap; 
				g.clipRect(super.x + super.padLeft, positionY, this.textWidth, h);
			}
			// if selected draw labels and values
			if (item.isLoaded()) {
				int size = sections.size();
				int labelSize = labels.size();
				String label;
				// sec(0) title sec(1) subtitle sec(other)labels and values
				for (int i = 2; i < size; i++) {
					v = (Vector) sections.elementAt(i);
					// Maps section index to label index: section 2 pairs with label 0, section 3
					// with label 1.
					int l = (i - 2);
					//label and value
					label = l < labelSize ? (String) labels.elementAt(l) : null;
					// A null section skips both its label and its height, matching updateLayout,
					// which adds no height for empty values.
					if (v != null) {
						if (label != null) {
							if(labelStyle != null){
								g.setColor(labelStyle.getTextColor());
							}
							g.setFont(labelFont);
							g.drawString(label, xPos, positionY, anchor);
						}
						// Values start one label-font line below their label.
						positionY += labelFont.getHeight();
						if(style != null){
							g.setColor(style.getTextColor());
						}
						g.setFont(subFont);
						for ( l = 0; l < v.size(); l++) {
							g.drawString((String) v.elementAt(l), xPos, positionY, anchor);
							positionY += subFont.getHeight();
						}
							
					}
				}
			} else if (this.hintLines != null) {
				int xl = 0;
				// Centers a short hint vertically on the icon; iconSize 48 with contentHeight 30
				// shifts it down 9 pixels.
				if (contentHeight < iconSize) {
					positionY += (iconSize - contentHeight) / 2;
				}
				String s2;
				if (labelStyle != null) {
					g.setColor(labelStyle.getTextColor());
				}
				g.setFont(labelFont);
				if (hintLines.size() == 1) {
					s2 = (String) hintLines.elementAt(0);
					if(Layout.reversed){
						// xl is half the unused width; with textWidth 100 and a 60-pixel string it
						// is 20, added when left-anchored and subtracted when right-anchored.
						xl = (textWidth - labelFont.stringWidth(s2)) / 2;
						g.drawString(s2, xPos  + xl, positionY, anchor);
					}else{
						xl = (textWidth - labelFont.stringWidth(s2)) / 2;
						g.drawString(s2, xPos - xl, positionY, anchor);
					}
						
				} else {
					for (int i = 0; i < hintLines.size(); i++) {
						s2 = (String) hintLines.elementAt(i);
						g.drawString(s2, xPos, positionY, anchor);
						positionY += labelFont.getHeight();
					}
				}
			
			}
		}
		g.translate(0, super.getAhead());
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		g.setColor(color);
		g.setFont(f);
	}
	
	public final void updateLayout() {
		super.enableNotifyOnMove(true);
		
		// Title and label fonts fall back to the subtitle font when their style is missing.
		if(style != null)
			subFont = this.style.getFont();
		else
			subFont = Font.getDefaultFont();
		
		if(titleStyle != null)
			titleFont = this.titleStyle.getFont();
		else
			titleFont = this.subFont;
		
		if(labelStyle != null)
			labelFont = this.labelStyle.getFont();
		else
			labelFont = this.subFont;
		
		int subic = 0;
		// Inner width between the left and right padding; title and subtitle wrap to it.
		int applicationWidth = super.width - (super.padLeft + super.padRight);
		contentHeight = 0;
		int labelHeight = this.labelFont.getHeight();
		
		sections = new Vector();
		if (title != null) {
			Vector v = TextWrapper.wrap(this.title, this.titleFont,applicationWidth, applicationWidth);
			// subic totals the title and subtitle heights, which sit above the icon row.
			subic += v.size() * this.titleFont .getHeight();
			sections.addElement(v);
		} else {
			sections.addElement(new Vector()); //keeps the subtitle and labels at their indexes
		}
		if (subtitle != null) {
			Vector v = TextWrapper.wrap(this.subtitle, this.subFont, applicationWidth, applicationWidth);
			subic += v.size() * this.subFont.getHeight();
			sections.addElement(v);
		} else {
			sections.addElement(new Vector()); //keeps the labels at their indexes
		}
		
		// With inner width 240, icon 48 and gap 8, value text gets 184 pixels.
		int textWidht = applicationWidth - (this.iconSize + this.labelGap);
		this.textWidth = textWidht;
		if (this.item != null) {
			
			String s = this.item.getProductName();
			if(StringUtil.hasText(s)) { 
				Vector v = TextWrapper.wrap(s, this.subFont, textWidht, textWidht);
				// Each present value adds one label line plus its wrapped value lines.
				contentHeight += labelHeight + v.size()	* this.subFont.getHeight();
				sections.addElement(v);
			}else{
				sections.addElement(null); //add null to the corresponding label
			}
			s = this.item.getGenreName();
			if(StringUtil.hasText(s)) {
				Vector v = TextWrapper.wrap(s, this.subFont, textWidht, textWidht);
				contentHeight += labelHeight + v.size() * this.subFont.getHeight();
				sections.addElement(v);
			}else{
				sections.addElement(null); //add null to the corresponding label
			}
			
			s = this.item.getLabelName();
			if(StringUtil.hasText(s)) {
				Vector v = TextWrapper.wrap(s, this.subFont, textWidht, textWidht);
				contentHeight += labelHeight + v.size() * this.subFont.getHeight();
				sections.addElement(v);
			}else{
				sections.addElement(null); //add null to the corresponding label
			}
			
			s = this.item.getFormattedDate();
			if(StringUtil.hasText(s)) {
				Vector v = TextWrapper.wrap(s, this.subFont, textWidht, textWidht);
				contentHeight += labelHeight + v.size() * this.subFont.getHeight();
				sections.addElement(v);
			}else{
				sections.addElement(null); //add null to the corresponding label
			}
			
			// While the track is not loaded, the hint's height replaces, rather than adds to, the
			// value heights counted above.
			if(this.hint != null && !this.item.isLoaded()){
				//hint string is wrapped and centered
				this.hintLines = TextWrapper.wrap(this.hint, this.subFont, textWidht, textWidht); 
				//hint height contentH
				this.contentHeight = this.hintLines.size() * this.labelFont.getHeight();
			} else {
				this.hintLines = null;
			}
		}
		
		// For example, padTop 4, subic 40, textGap 6, contentHeight 70 over an icon of 48, and
		// padBottom 4 give 124.
		this.totalHeight = super.padTop + subic + this.textGap + ( this.contentHeight >  this.iconSize ?  this.contentHeight :  this.iconSize) + super.padBottom ;
		// A height of -1 makes the view take the height of its content.
		if(super.height == -1)
			super.height = this.totalHeight;
		
		// content taller than the view becomes scrollable
		if(this.totalHeight > super.height)
			super.start(this.totalHeight - (super.padTop + super.padBottom), super.height - (super.padTop + super.padBottom), this.subFont.getHeight(), true);
		
		// Center used to place the background image in paint.
		centerX = this.x + this.width / 2;
		centerY = this.y + this.height / 2;
		
		super.updateLayout();
			
		// Cleared last so paint does not lay out again until a setter sets dirty.
		dirty = false;
	}
	
	public final boolean keyRepeated(int keyCode, int gameAction) {
		// Repeated left or right presses go through keyReleased, so each repeat fires another
		// event.
		if(gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)
			return keyReleased(keyCode, gameAction);
		return super.keyRepeated(keyCode, gameAction);
	}
	
	final public boolean keyReleased(int keyCode, int gameAction) {
		if(gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
			// Left and right are consumed here and never reach the base slider.
			super.fireEvent(new Integer(gameAction));
			return true;
		}
		if(gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			// Up and down scroll first; only when scrolling is not possible is the keyCode passed on
			// as an event.
			if(!super.keyReleased(keyCode, gameAction))
				super.fireEvent(new Integer(gameAction));
			return true;
		}
		return super.keyReleased(keyCode, gameAction);
	}
	
	final public boolean pointerPressed(int x, int y) {
		this.pressX = x;
		this.pressY = y;
		return super.pointerPressed(x, y);
	}
	
	final public boolean pointerReleased(int x, int y) {
		// A rightward move farther than swipeMinDistance, ending strictly within swipeTolerance of
		// the press height, fires LEFT; for example, a press at (100,50) and a release at
		// (160,55), with minimum 40 and tolerance 20, fire LEFT.
		if(x > this.pressX && (x - this.pressX) > this.swipeMinDistance && y > this.pressY - this.swipeTolerance && y < this.pressY + this.swipeTolerance) {
			super.fireEvent(new Integer(Canvas.LEFT));
			return true;
		}
		// The mirror case: a leftward swipe fires RIGHT.
		if(x < this.pressX && (this.pressX - x) > this.swipeMinDistance && y > this.pressY - this.swipeTolerance && y < this.pressY + this.swipeTolerance) {
			super.fireEvent(new Integer(Canvas.RIGHT));
			return true;
		}
		// Anything that is not a swipe goes to the base slider.
		return super.pointerReleased(x, y); 
	}
}
