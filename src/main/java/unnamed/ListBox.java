/*
 * Scrollable list widget that draws the items of a ListModel, keeps one selected index and reports
 * activation through fireEvent with that index as an Integer. updateLayout measures every item
 * into cellHeights and sets up the inherited scroller when the content is taller than the box;
 * paint runs it first whenever the inherited dirty flag is set. Item components are reused by type
 * through a cells array sized to the model's capacity. Keys move the selection between selectable
 * items and scroll as needed, while in touch mode a selection exists only from a press until its
 * release or a cancelling drag.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListBox extends ValueSlider {
	
	/** list model */
	private ListModel model;
	/** horizontal center position of this list, relative to the screen */
	private int centerX;
	/** vertical center position of this list, relative to the screen */
	private int centerY;
	/** bottom of this list, in relative coordinates */
	private int bottomY;

	/** space between items */
	private int gap = 1;

	/** top (y) coordinate of currently selected item, in relative coordinates */
	private int selectionTop;
	/** bottom (y) coordinate of currently selected item, in relative coodinates */
	private int selectionBottom;
	
	/** true if the contents overflow this list's bounds and scrolling is needed */
	private boolean overflows;
	
	/**
	 * Set from BaseScreen.supportsPointerMotion() on each layout; when true, ensureVisible clears
	 * the selection so nothing is highlighted until a press.
	 */
	private boolean touchMode;
	
	/** Y coordinate of initial pointer press (touch screen mode only) */
	private int touchY;
	
	/** maximum allowed pointer drag disloctaion from the selected item center (touch screen mode only) */
	private int dragThreshold;
		
	/**
	 * First selectable item at or below the current scroll offset, recomputed in updateLayout and
	 * used when a key arrives with no selection.
	 */
	private int defaultSelection = -1;
	
	/**
	 * Gets the index of selected item
	 */
	public final int getSelected() {
		return selected;
	}
	
	/**
	 * Sets the selected item
	 * @param idx item index
	 */
	public final void setSelected(int idx) {
		// While the layout is dirty, scrolling is left to updateLayout, which ends by calling
		// ensureVisible with this same index.
		selected = idx;
		if (!dirty) {
			ensureVisible(selected);
		}
		applyBounds();
	}
	
	public final void paint(Graphics g) {
		if (model == null)
			return;
		
		if (dirty)
			updateLayout();
			
		final int relScrollY;
		synchronized(this) {
			relScrollY = super.getAhead();
		}
			
		final int [] clip = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };			
		final int col = g.getColor();			
		final Font f = g.getFont();

		g.setClip(x, y, width, height);
		if (background != null)
			g.drawImage(background, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
		else if (style != null) {
			g.setColor(style.getFillColor());
			g.fillRect(x, y, width, height);
		}		
				
		g.setClip(x, y + padTop, width, height - (padTop + padBottom));
		// Items are drawn at content positions; shifting the origin up by the scroll offset brings
		// the visible part into the inner clip.
		g.translate(0, -relScrollY);

		int baseY = y + padTop;
		int baseX = x;
		// Top of the inner area expressed in the translated coordinates, used to restore the clip
		// after each item.
		int clipY = y + relScrollY + padTop;		
		
		// Only items between the offsets of the box's top and bottom edges are visited; a bottom
		// index of -1 means past the last item, so the loop stops at the last index.
		int first = indexAt(super.getAhead());
		if (first == -1) first = 0;
		int pos = baseY + topOfItem(first);
		int stopY = indexAt(super.getAhead() + height);
		if (stopY == -1 || stopY >= model.getCount()) stopY = model.getCount() - 1;
		for (int i = first; i <= stopY; i++) {
			int id = model.getItemType(i);
			ListCell cell = findCell(id);
			Component c = null;
			// A cached cell whose type id matches is handed to model.replaceItem so its component
			// is reused; otherwise the component the model returns is kept in a new cell for later
			// items of that type.
			if (cell == null) {										
				c = model.replaceItem(i, null);
				addCell(new ListCell(this, id, c));
			} else {
				c = model.replaceItem(i, ListCell.getComponent(cell));
			}
						
			if (c != null)  {
				g.clipRect(baseX, pos, width, cellHeights[i]);
	
				boolean focused = i == selected;							

	            // A component whose size no longer matches its cached height invalidates the whole
	            // layout, and the rest of this frame is abandoned.
	            if (c.getHeight() != cellHeights[i]) {
	                invalidate();
	                applyBounds();                
	                break;
	            } else {
					// Selectable rows give up room on the right for the arrow plus both paddings,
					// so arrowFocusImage must be set before such a row is painted.
					int squeeze = width;
					if (model.isSelectable(i))					
						squeeze -= arrowFocusImage.getWidth() + padLeft + padRight;
	
					c.setBounds(baseX, pos, squeeze, cellHeights[i]);							
					c.paint(g, focused);
					
					if (model.isSelectable(i)) {
						if (focused) g.drawImage(arrowFocusImage, width - arrowFocusImage.getWidth(), pos + (cellHeights[i] >> 1), Graphics.RIGHT | Graphics.VCENTER);
						else g.drawImage(arrowImage, width - arrowFocusImage.getWidth(), pos + (cellHeights[i] >> 1), Graphics.RIGHT | Graphics.VCENTER);
					}			
				}
													
				// Restores the inner clip narrowed by clipRect above, so the separator and the
				// next item are not confined to this cell.
				g.setClip(x, clipY, width , height - (padTop + padBottom));
				
				pos += cellHeights[i];

                // A one-pixel separator in the style's text colour sits in the gap row below each
                // item except the last.
                if (i < model.getCount() - 1 && style != null) {
                    g.clipRect(x, pos, width, 1);
                    g.setColor(style.getTextColor());
                    g.drawLine(x + padLeft, pos, x + width - (padLeft + padRight), pos);
                    g.setClip(x, clipY, width , height - (padTop + padBottom));
                }
				
				pos += gap;
            }
		}
			
		g.translate(0, relScrollY);
		
		g.setClip(x, y, width, height);
		
		super.paint(g);

		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		g.setColor(col);
		g.setFont(f);
	}
	
	/**
	 * Gets the index of the item at the given scroll offset
	 * @param offset scroll offset
	 * @return item index, or -1 if no item lies at the offset
	 */	
	private int indexAt(int offset) {
		// Item i covers offsets from its top up to, but excluding, its top plus height plus gap;
		// with heights {20, 30} and gap 1, offsets 0 to 20 give 0, 21 to 51 give 1 and 52 gives
		// -1.
		int y = 0;
		if (cellHeights != null) {
			for (int i = 0; i < cellHeights.length; i++) {
				y += cellHeights[i] + gap;
				if (offset < y) { return i; }
			}
		}
		return -1;
	}
	
	/**
	 * Gets the top position of an item
	 * @param idx item index
	 * @return item top relative to the upper bound of the list
	 */
	private int topOfItem(int idx) {
		// Sums height plus gap of every earlier item; with heights {20, 30} and gap 1, item 1
		// starts at 21.
		int y = 0;
		if (cellHeights != null) {
			for (int i = 0; i < idx; i++) y += cellHeights[i] + gap;
		}
		return y;
	}
		
	/**
	 * Calculates the total height of a number of items
	 * @param from from item
	 * @param to to item
	 * @return total height of the items
	 */
	private int rangeHeight(int from, int to) {
		// The trailing gap is dropped, so heights {20, 30} give 51 for the range 0 to 1; an empty
		// range (from greater than to) gives minus the gap.
		int y = 0;
		if (cellHeights != null) {
			for (int i = from; i <= to; i++) {
				y += cellHeights[i] + gap;
			}
		}
		return y - gap;
	}
	
	public final void updateLayout() {
		if (model == null) return;
		
		int count = model.getCount();
		int max = model.getCapacity();		
		// Reallocating on a capacity change drops every cached cell; addCell throws
		// IllegalStateException once more distinct item types appear than the capacity holds.
		if (cells == null || cells.length != max)
			cells = new ListCell[max];
				
		// Heights are remeasured only when the item count changes or invalidate() cleared them; a
		// component whose height changes otherwise is caught by the height check in paint.
		if (cellHeights == null || cellHeights.length != count) {				
			cellHeights = new int[count];
		
			for (int i = 0; i < cellHeights.length; i++) {
				int id = model.getItemType(i);
				ListCell cell = findCell(id);
				Component c = null;
				if (cell == null) {
					c = model.replaceItem(i, null);
					addCell(new ListCell(this, id, c));
				} else {
					c = model.replaceItem(i, ListCell.getComponent(cell));
				}
				cellHeights[i] = c.getHeight();
			}						
		}
			
		int selectTopY = indexAt(super.getAhead());
		if (!model.isSelectable(selectTopY))
			selectTopY = findNextSelectable(selectTopY);
		if (selectTopY != defaultSelection) {
			defaultSelection = selectTopY;
		}
		
		/**
		 * Recognizes overflow
		 */
		int total = padTop + rangeHeight(0, model.getCount() - 1) - gap + padBottom;
		// Example: heights {20, 30}, gap 1 and paddings 2 and 2 give 2 + 51 - 1 + 2 = 54; a box 50
		// high overflows and the scroller gets 50 for the content and 46 for the viewport.
		if (total > height) {
			overflows = true;
			super.start(total - (padTop + padBottom), height - (padTop + padBottom), 100, true);
		} else {
			overflows = false;
		}
		
		touchMode = BaseScreen.supportsPointerMotion();  
		dragThreshold = 25; 
		
		centerX = x + width / 2;
		centerY = y + height / 2;
		// centerX and centerY centre the background image in paint; bottomY is the lower limit for
		// pointer hits.
		bottomY = y + height - padBottom;
		
		super.updateLayout();
		dirty = false;
		
		ensureVisible(selected);
	}
	
	public final void invalidate() {
		cells = null;
		cellHeights = null;
		updateLayout();
	}
	
	public final boolean keyRepeated(int keyCode, int gameAction) {
		// Repeats of up and down are treated as releases, so holding the key keeps moving the
		// selection.
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN)
			return keyReleased(keyCode, gameAction);
		return super.keyRepeated(keyCode, gameAction);
	}
	
	public final boolean keyReleased(int keyCode, int gameAction) {
		// With nothing selected, any key first selects the default item instead of moving.
		if (selected < 0 && model.getCount() > 0) {				
			selected = defaultSelection;
			if (super.hasAhead() && defaultSelection >= 0)
				super.adjustIfOutside(topOfItem(defaultSelection), cellHeights[defaultSelection]);
		} else if (gameAction == Canvas.UP && selected > 0) {
			// Distance of the current item's top below the scroll offset; the view scrolls only
			// when the newly selected item would not fit inside it.
			int offsetIfSelected = (topOfItem(selected) - super.getAhead());					
			
			int sel = selected;
			selected = findPrevSelectable(selected);
			
			if (selected >= 0) {				
				int offsetToSelected = 0;				
				// When the new item is the first selectable one but not item 0, the distance spans
				// everything from item 0, capped at the box height, so leading non-selectable rows
				// come into view too.
				if (selected == 0 || findPrevSelectable(selected) != -1) {
					offsetToSelected = rangeHeight(selected, sel - 1);
				} else {
					offsetToSelected = rangeHeight(0, sel - 1);
					int half = offsetToSelected;
					if (half > height) half = height;
					offsetToSelected = half;
				}				
				if (offsetIfSelected < offsetToSelected && super.hasAhead()) {
					super.advance(offsetToSelected - offsetIfSelected);
				}
			} else {
				selected = sel;
			}
		} else if (gameAction == Canvas.DOWN && selected < model.getCount() - 1) {
			// Mirror of the upward case, measuring the content below the current item less
			// getBehind(); when the new item is the last selectable one but not the last row,
			// trailing rows are included, capped at the box height.
			int offsetIfSelected = rangeHeight(selected + 1, model.getCount() - 1) - gap - super.getBehind();							
			int sel = selected;
			selected = findNextSelectable(selected);				
			
			if (selected >= 0) {				
				int offsetToSelected = 0;
				if (selected == model.getCount() - 1 || findNextSelectable(selected) != -1) {
					offsetToSelected = rangeHeight(sel + 1, selected);
				} else {
					offsetToSelected = rangeHeight(sel + 1, model.getCount() - 1);
					int half = offsetToSelected;
					if (half > height) half = height;
					offsetToSelected = half;
				}
				if (offsetIfSelected < offsetToSelected && super.hasBehind()) {
					super.retreat(offsetToSelected - offsetIfSelected);
				}			
			} else {
				selected = sel;
			}
		} else if (selected >= 0 && Layout.isForwardKey(keyCode, gameAction)) {
			fireEvent(new Integer(selected));
		}
		
		super.applyBounds();
		
		return true;
	}
	
	public final boolean pointerPressed(int px, int py) {
		if (py >= y + padTop && py <= bottomY) {
			// Converts the screen y to a content offset; with y 10, padTop 2 and scroll 30, a
			// press at 40 looks up offset 58.
			selected = indexAt(py - y - padTop + super.getAhead());
			
			if (selected >= 0 && selected < model.getCount()) {
				if (model.isSelectable(selected)) {
					// The item's screen rows and the press y are kept so release and drag can
					// check that the pointer stayed on it.
					selectionTop = topOfItem(selected) - super.getAhead() + y + padTop;			
					selectionBottom = selectionTop + cellHeights[selected] + gap;
					touchY = py;
				} else { 
					selected = -1; 
				}				
				Layout.applyBoundsTo(x, selectionTop, width, selectionBottom - selectionTop);
			} else {
				selected = -1;
			}
		}
		super.pointerPressed(px, py);
		return true;
	}
	
	public final boolean pointerReleased(int px, int py) {
		if (selected >= 0) {
			// A tap fires only if the release lies in the pressed item's rows, inside the inner
			// area and within dragThreshold of the press; a press at 100 accepts releases strictly
			// between 75 and 125.
			if (py >= selectionTop && py <= selectionBottom
					&& py > y + padTop && py < bottomY
					&& py > touchY - dragThreshold && py < touchY + dragThreshold) {
				fireEvent(new Integer(selected));
			}
		}
		
		super.pointerReleased(px, py);
		// The selection always ends with the release, whether or not an event fired.
		selected = -1;
		applyBounds();
		return true;
	}
	
	public final boolean pointerDragged(int px, int py) {
		boolean changed = false;
		
		if (selected >= 0) {
			// Leaving those same bounds while dragging cancels the pending tap, so a scroll
			// gesture does not select.
			if (py < y + padTop || py > bottomY
					|| py < selectionTop || py > selectionBottom
					|| py < touchY - dragThreshold || py > touchY + dragThreshold) {				
				selected = - 1;
				changed = true;
			} 
		}
		
		changed |= super.pointerDragged(px, py);
		
		if (changed) applyBounds();
				
		return true;
	}
	
	/**
	 * Ensures that a valid selectItem is selected and it is visible 
	 * @param sel selectItem
	 */
	private void ensureVisible(int sel) {
		if (sel >= 0 && sel < model.getCount()) {						
			// Both callers pass the current value of selected, so testing the field is the same as
			// testing sel.
			if (model.isSelectable(selected)) {
				selected = sel;
				final int top = topOfItem(selected);
												
				if (overflows) {					
					super.adjustIfOutside(top, top + cellHeights[selected]);
				}		
				
				// In touch mode the item is scrolled into view but not left selected.
				if (touchMode) {
					selected = -1;
				}
			} 
			else if (touchMode) {
				selected = -1;
			}
		}
	}
		
	public final void setModel(ListModel model) {
		this.model = model;
	}
	
	public final ListModel getModel() {
		return model;
	}
	
	private ListCell findCell(int id) {
		if (cells != null)
			for (int i = 0; i < cells.length; i++)
				if (cells[i] != null && ListCell.getHeight(cells[i])== id)
					return cells[i];
			
		return null;
	}
	
	private void addCell(ListCell cell) {
		boolean added = false;
		if (cells != null)	
			for (int j = 0; j < cells.length; j++) {			
				if (cells[j] == null) {
					cells[j] = cell;
					added = true;
					break;
				}				
			}
		
		if (!added) throw new IllegalStateException();
	}
	
	private int findNextSelectable(int sel) {
		int c;
		for (c = sel + 1; c < model.getCount(); c++) {
			if (model.isSelectable(c)) {
				return c;
			}
		}		
		return -1;
	}
	
	private int findPrevSelectable(int sel) {
		int c;
		for (c = sel - 1; c >= 0; c--) {
			// The count check lets a start index past the end of the model still find earlier
			// items.
			if (c < model.getCount() && model.isSelectable(c)) {
				return c;
			}
		}
		return -1;
	}
	
	public final boolean isFirstSelected() {
		if (selected == -1) return false;
		return findPrevSelectable(selected) == -1;
	}

	public final boolean hasSelectable() {
		for (int i = 0; i < model.getCount(); i++) {
			if (model.isSelectable(i)) return true;
		}
		return false;
	}
	
	public final void selectFirst() {
		setSelected(findNextSelectable(-1));
	}

    /**
     * Static, so setting either image affects every ListBox.
     */
    private static Image arrowImage, arrowFocusImage;
    public final void setArrowImage(Image i) {
        arrowImage = i;
    }

    public final void setArrowFocusImage(Image i) {
        arrowFocusImage = i;
    }
		
	/**
	 * Item index currently selected
	 */		
	private int selected;	

	/**
	 * Cached item heights
	 */
	private int [] cellHeights;
	private ListCell cells[];
}
