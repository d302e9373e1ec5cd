/*
 * A one-row widget with a label on each side, used like a pair of soft keys: pressing and
 * releasing a side fires a LEFT or RIGHT event through fireEvent. paint recomputes the layout
 * whenever dirty is set, then draws either centred halves or labels clipped to each side's hit
 * area. The key, pointer and drag handlers share the leftPressed and rightPressed flags and the
 * leftEnd and rightStart bounds, which stay zero until the first paint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TwoSidedItem extends ListenableWidget {
	
	public static final Byte LEFT = new Byte((byte) 0);
	public static final Byte RIGHT = new Byte((byte) 1);
	
	/**
	 * leftText and rightText are the labels drawn on the screen's left and right; the public
	 * accessors map onto them through Layout.reversed.
	 */
	private String leftText;
	private String rightText;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean centered;
	private int centerX;
	private int textY;
	private int leftEnd;
	private int rightStart;
	private int textBaseline;
	private Image image;
	private TextMetrics focusStyle;
	
	public TwoSidedItem(final boolean centered) {
		this.centered = centered;
	}
	
	public final void setFocusStyle(final TextMetrics focusStyle) {
		this.focusStyle = focusStyle;
		this.dirty = true;
	}
	
	public final void setImage(final Image image) {
		this.image = image;
	}
	
	/**
	 * Unless Layout.reversed is set, the left accessors use the right-hand label. pointerReleased
	 * swaps its event the same way, so the label set here always fires LEFT.
	 */
	public final String getLeftText() {
		if (Layout.reversed) {
			return this.leftText;
		} else {
			return this.rightText;
		}
	}
	
	public final void setLeftText(final String leftText) {
		if (Layout.reversed) {
			this.leftText = leftText;
		} else {
			this.rightText = leftText;
		}
		
		this.dirty = true;
	}
	
	public final String getRightText() {
		if (Layout.reversed) {
			return this.rightText;
		} else {
			return this.leftText;
		}
	}
	
	public final void setRightText(final String rightText) {
		if (Layout.reversed) {
			this.rightText = rightText;
		} else {
			this.leftText = rightText;
		}
		
		this.dirty = true;
	}
	
	public final void paint(final Graphics graphics) {
		Font font = null;
		Font sfont = null;
		
		if (this.dirty) {
			// Layout is cached: centerX, textY, textBaseline, leftEnd and rightStart are only
			// recomputed when dirty is set.
			this.centerX = this.x + (this.width / 2);
			this.textY = this.y + (this.height / 2);
			
			if (this.style != null) {
				font = this.style.getFont();
				// textBaseline is an offset from y that centres one line; height 40 with a
				// 16-pixel line gives 12.
				this.textBaseline = (this.height - this.style.getLineMetric()) / 2;
			} else {
				font = Font.getDefaultFont();
				this.textBaseline = (this.height - font.getHeight()) / 2;
			}
			
			if (this.focusStyle != null) {
				sfont = this.focusStyle.getFont();
			} else {
				// With no focus style, the normal style is stored as the focus style, so later
				// paints reuse it.
				this.focusStyle = this.style;
				sfont = font;
			}
			
			if (this.leftText != null) {
				if (this.centered) {
					this.leftEnd = (this.width >> 1) - 1;
				} else {
					// Widths are measured with the focus font, so the hit area also fits the
					// pressed label.
					this.leftEnd = this.x + sfont.stringWidth(this.leftText) + (2 * this.padLeft);
				}
				
				// Keeps the left hit area from crossing the center; with padLeft 4 and centerX
				// 120, a leftEnd of 130 becomes 116.
				if (this.leftEnd >= this.centerX) {
					this.leftEnd = this.centerX - this.padLeft;
				}
			} else {
				// With no label the area is empty: leftEnd is 0, and rightStart sits at the right
				// edge.
				this.leftEnd = 0;
			}
			
			if (this.rightText != null) {
				if (this.centered) {
					this.rightStart = (this.width >> 1) + 1;
				} else {
					this.rightStart = this.x + this.width - (sfont.stringWidth(this.rightText) + (2 * this.padRight));
				}
				
				// Mirror of the left clamp: the right area always starts at least padRight
				// past the center.
				if (this.rightStart <= this.centerX) {
					this.rightStart = this.centerX + this.padRight;
				}
			} else {
				this.rightStart = this.x + this.width;
			}
			
			this.dirty = false;
		}
		
		// Clip, colour and font are saved here and restored at the end, so painting leaves the
		// Graphics as it found it.
		final int[] clipBounds = new int[] {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
		final int color = graphics.getColor();
		final Font gfont = graphics.getFont();
		
		graphics.setClip(this.x, this.y, this.width, this.height);
		
		if (this.background != null) {
			graphics.drawImage(this.background, this.centerX, this.textY, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			if (this.style != null) {
				graphics.setColor(this.style.getFillColor());
				graphics.fillRect(this.x, this.y, this.width, this.height);
			}
		}
		
		if (this.centered) {
			TwoSidedItem.drawCentered(graphics, this.leftText, this.leftPressed, this.rightText, this.rightPressed, this.image, this.x, this.y, this.width, this.height, this.style, this.focusStyle);
		} else {
			if (this.leftText != null) {
				// The clip keeps the left label inside its hit area minus padding, so a long label
				// is cut at leftEnd - padLeft.
				graphics.setClip(this.x + this.padLeft, this.y + this.padTop, (this.leftEnd - this.x) - (2 * this.padLeft), this.height - (this.padTop + this.padBottom));
				
				if (this.leftPressed && this.focusStyle != null) {
					graphics.setColor(this.focusStyle.getTextColor());
					graphics.setFont(this.focusStyle.getFont());
				} else {
					if (this.style != null) {
						graphics.setColor(this.style.getTextColor());
						graphics.setFont(this.style.getFont());
					}
				}
				
				graphics.drawString(this.leftText, this.x + this.padLeft, this.y + this.textBaseline, Graphics.LEFT | Graphics.TOP);
			}
			
			if (this.style != null) {
				graphics.setColor(this.style.getTextColor());
				graphics.setFont(this.style.getFont());
			}
			
			if (this.rightText != null) {
				graphics.setClip(this.rightStart, this.y + this.padTop, (this.x + this.width - this.padRight), this.height - (this.padTop + this.padBottom));
				
				if (this.rightPressed && this.focusStyle != null) {
					graphics.setColor(this.focusStyle.getTextColor());
					graphics.setFont(this.focusStyle.getFont());
				} else {
					if (this.style != null) {
						graphics.setColor(this.style.getTextColor());
						graphics.setFont(this.style.getFont());
					}
				}
				
				graphics.drawString(this.rightText, this.rightStart + this.padRight, this.y + this.textBaseline, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		graphics.setClip(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
		graphics.setColor(color);
		graphics.setFont(gfont);
	}
	
	public final boolean keyPressed(final int keyCode, final int gameAction) {
		if (keyCode == BaseScreen.getKeyLeft()) {
			// Keys are turned into pointer presses just inside each area, one pixel left of
			// leftEnd or right of rightStart, at the vertical centre.
			return this.pointerPressed(this.leftEnd - 1, this.textY);
		} else if (keyCode == BaseScreen.getKeyRight()) {
			return this.pointerPressed(this.rightStart + 1, this.textY);
		} else if (keyCode == BaseScreen.getKeyBack() || keyCode == BaseScreen.getKeyClear()) {
			if (Layout.reversed) {
				return this.pointerPressed(this.rightStart + 1, this.textY);
			} else {
				return this.pointerPressed(this.leftEnd - 1, this.textY);
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Key release mirrors keyPressed with pointerReleased, so a press then release fires one
	 * event.
	 */
	public final boolean keyReleased(final int keyCode, final int gameAction) {
		if (keyCode == BaseScreen.getKeyLeft()) {
			return this.pointerReleased(this.leftEnd - 1, this.textY);
		} else if (keyCode == BaseScreen.getKeyRight()) {
			return this.pointerReleased(this.rightStart + 1, this.textY);
		} else if (keyCode == BaseScreen.getKeyBack() || keyCode == BaseScreen.getKeyClear()) {
			if (Layout.reversed) {
				return this.pointerReleased(this.rightStart + 1, this.textY);
			} else {
				return this.pointerReleased(this.leftEnd - 1, this.textY);
			}
		} else {
			return false;
		}
	}
	
	/**
	 * The left area is tested first, and true is returned even when x falls between the two areas,
	 * so every press is consumed.
	 */
	public final boolean pointerPressed(final int x, final int y) {
		if (this.leftText != null && x <= this.leftEnd) {
			this.leftPressed = true;
			BaseScreen.repaintRegion(this.x, this.y, this.leftEnd - this.x, this.height);
			return true;
		} else if (this.rightText != null && x >= this.rightStart) {
			this.rightPressed = true;
			BaseScreen.repaintRegion(this.rightStart, this.y, this.x + this.width - this.rightStart, this.height);
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * An event fires only when the release lands in the same area that was pressed and within the
	 * item's rows. Both flags are cleared and the whole item is repainted either way. For example,
	 * pressing at leftEnd - 1 and releasing at rightStart + 1 fires nothing.
	 */
	public final boolean pointerReleased(final int x, final int y) {
		boolean leftAction = false;
		boolean rightAction = false;
		
		if (this.y <= y && y <= this.y + this.height) {
			if (this.x <= x && x <= this.leftEnd && this.leftPressed) {
				leftAction = true;
			} else if (this.rightStart <= x && x <= this.x + this.width && this.rightPressed) {
				rightAction = true;
			}
		}
		
		this.leftPressed = false;
		this.rightPressed = false;
		BaseScreen.repaintRegion(this.x, this.y, this.width, this.height);
		
		if (leftAction) {
			if (Layout.reversed) {
				this.fireEvent(TwoSidedItem.LEFT);
			} else {
				this.fireEvent(TwoSidedItem.RIGHT);
			}
			
			return true;
		} else if (rightAction) {
			if (Layout.reversed) {
				this.fireEvent(TwoSidedItem.RIGHT);
			} else {
				this.fireEvent(TwoSidedItem.LEFT);
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Leaving a pressed area cancels the press and repaints that side, so a later release there
	 * fires nothing; returns true only when a press was cancelled.
	 */
	public final boolean pointerDragged(final int x, final int y) {
		if (this.leftPressed) {
			if (x < this.x || x > this.leftEnd || y < this.y || y > this.y + this.height) {
				this.leftPressed = false;
				BaseScreen.repaintRegion(this.x, this.y, this.leftEnd - this.x, this.height);
				return true;
			}
		}
		
		if (this.rightPressed) {
			if (x < this.rightStart || x > this.x + this.width || y < this.y || y > this.y + this.height) {
				this.rightPressed = false;
				BaseScreen.repaintRegion(this.rightStart, this.y, this.x + this.width - this.rightStart, this.height);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Splits the item into two halves, centring the labels at width/4 and width - width/4. A
	 * pressed half is first filled with the focus style's text colour, and then its label is drawn
	 * in the normal text colour. The image is drawn last, centred over the split. Needs a non-null
	 * style whenever a label is set.
	 */
	private static void drawCentered(final Graphics graphics, final String leftText, final boolean leftPressed, final String rightText, final boolean rightPressed, final Image image, final int x, final int y, final int width, final int height, final TextMetrics style, final TextMetrics selectStyle) {
		
		final int margin = (width / 4);
		
		graphics.setClip(x, y, width, height);
		
		if (leftText != null) {
			graphics.setFont(style.getFont());
			
			if (leftPressed && selectStyle != null) {
				graphics.setColor(selectStyle.getTextColor());
				graphics.fillRect(x, y, (width >> 1) + 1, height);
				graphics.setFont(selectStyle.getFont());
			}
			
			graphics.setColor(style.getTextColor());
			graphics.drawString(leftText, x + margin, y + ((height - graphics.getFont().getHeight()) >> 1), Graphics.HCENTER | Graphics.TOP);
		}
		
		if (rightText != null) {
			graphics.setFont(style.getFont());
			
			if (rightPressed && selectStyle != null) {
				graphics.setColor(selectStyle.getTextColor());
				graphics.fillRect(x + (width >> 1), y, (width >> 1) + 1, height);
				graphics.setFont(selectStyle.getFont());
			}
			
			graphics.setColor(style.getTextColor());
			graphics.drawString(rightText, width - margin, y + ((height - graphics.getFont().getHeight()) >> 1), Graphics.HCENTER | Graphics.TOP);
		}
		
		graphics.drawImage(image, x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}
}
