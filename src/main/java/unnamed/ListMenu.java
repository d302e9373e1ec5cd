/*
 * A pop-up list of text items, each paired with an integer id, that sizes and places itself,
 * paints rows with optional 1–9 numbering and a highlighted row, and turns key and pointer input
 * into fireEvent calls carrying the chosen item's id. Setters and item changes only set dirty;
 * showList and paint call updateLayout when dirty. updateLayout works out fonts, size and
 * position, and when the content is taller than the list it hands a scroll range to the
 * ValueSlider base through start. The parallel vectors itemIds and items are changed together by
 * the synchronized add, remove and clear methods, so an index means the same item in both.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListMenu extends ValueSlider {
   private int maxWidth;
   private int maxHeight;
   /**
    * bottom and right are anchor edges, with -1 meaning unanchored. updateLayout derives the
    * missing edge from y or x; otherwise it places the list with y = bottom - height and x = right
    * - width.
    */
   private int bottom = -1;
   private int right = -1;
   private int topInset;
   private int bottomInset;
   private int itemPadding;
   private int itemSpacing;
   private TextMetrics highlightStyle;
   private Font font;
   private Font highlightFont;
   private Vector itemIds;
   private Vector items;
   /**
    * selected is an index into items, and -1 means no row is selected, which is the resting state
    * in pointer-motion mode.
    */
   private int selected;
   private int defaultSelected;
   private int pressY;
   /**
    * dragThreshold is a third of itemHeight. A pointer that moves further than this from pressY
    * cancels the pending selection.
    */
   private int dragThreshold;
   /**
    * itemHeight is the normal font height plus itemSpacing; key scrolling and selectIndex use it
    * as the row pitch.
    */
   private int itemHeight;
   private int centerX;
   private int centerY;
   private int numberWidth;
   private boolean numbered;
   private int borderWidth;
   private boolean scrollable;
   private boolean dragging;
   private boolean armed;
   private int topIndex;
   private int bottomIndex;
   private boolean visible;
   /**
    * pointerInside records whether the last press landed inside the inner vertical band; drags are
    * forwarded to the base only in that case.
    */
   private boolean pointerInside;
   private boolean titleBarLayout;

   public ListMenu(boolean titleBarLayout) {
      // A value of -1 means no size cap; updateLayout checks for > -1 before clamping.
      this.maxWidth = this.maxHeight = -1;
      this.itemIds = new Vector();
      this.items = new Vector();
      this.titleBarLayout = titleBarLayout;
   }

   public final void setMaxWidth(int value) {
      this.maxWidth = value;
      this.dirty = true;
   }

   public final void setMaxHeight(int value) {
      this.maxHeight = value;
      this.dirty = true;
   }

   public final void setBottom(int value) {
      this.bottom = value;
      this.dirty = true;
   }

   public final void setRight(int value) {
      this.right = value;
      this.dirty = true;
   }

   public final void setPadding(int value) {
      this.itemPadding = value;
      this.dirty = true;
   }

   /**
    * In title-bar layout the given value is treated as a full row pitch, so the style font height
    * is taken off. For example, 30 with a 20px font stores 10, which gives itemHeight 30 when that
    * font is the row font.
    */
   public final void setSpacing(int spacing) {
      if(this.titleBarLayout) {
         spacing -= this.getStyle().getFont().getHeight();
      }

      this.itemSpacing = spacing;
      this.dirty = true;
   }

   /**
    * Only paint reads borderWidth, so no relayout is requested.
    */
   public final void setBorderWidth(int value) {
      this.borderWidth = value;
   }

   public final void setHighlightStyle(TextMetrics style) {
      this.highlightStyle = style;
      this.dirty = true;
   }

   /**
    * The flag is inverted: passing false turns on the digit prefixes and digit-key shortcuts.
    * numbered starts out false.
    */
   public final void disableNumbering(boolean flag) {
      this.numbered = !flag;
   }

   /**
    * Duplicate ids are accepted. removeItem finds only the first match through indexOf.
    */
   public final synchronized void addItem(int id, String text) {
      this.itemIds.addElement(new Integer(id));
      this.items.addElement(text);
      this.dirty = true;
   }

   /**
    * Width and height go back to -1 so updateLayout measures again for the new item set. y is
    * reset to bottom, and under Layout.reversed right is cleared so that x is kept and right is
    * derived again.
    */
   public final synchronized void removeItem(int id) {
      int index;
      if((index = this.itemIds.indexOf(new Integer(id))) >= 0 && index < this.items.size()) {
         this.itemIds.removeElementAt(index);
         this.items.removeElementAt(index);
         this.selected = this.defaultSelected;
         this.width = -1;
         this.height = -1;
         this.y = this.bottom;
         if(Layout.reversed) {
            this.right = -1;
         }

         this.dirty = true;
      }
   }

   public final synchronized void clearItems() {
      this.itemIds.removeAllElements();
      this.items.removeAllElements();
      this.selected = this.defaultSelected;
      this.width = -1;
      this.height = -1;
      this.y = this.bottom;
      if(Layout.reversed) {
         this.right = -1;
      }

      this.dirty = true;
   }

   public final void setSelected(int index) {
      this.selected = index;
   }

   public final int getSelected() {
      return this.selected;
   }

   public final void resetSelected() {
      this.selected = this.defaultSelected;
   }

   /**
    * The selection follows the new default only when it was sitting on the old one. With selected
    * 0 and default 0, setting 2 moves the selection to 2; with selected 3, it stays at 3.
    */
   public final void setDefaultSelected(int index) {
      int previous = this.defaultSelected;
      this.defaultSelected = index;
      if(this.selected == previous) {
         this.selected = this.defaultSelected;
      }

   }

   /**
    * In pointer-motion mode nothing is preselected. Otherwise selectIndex repaints and, when the
    * list is scrollable, passes the current row's range to the base.
    */
   public final void showList() {
      if(this.dirty) {
         this.updateLayout();
      }

      if(BaseScreen.supportsPointerMotion()) {
         this.selected = -1;
      } else {
         this.selectIndex(this.selected);
      }

      this.visible = true;
   }

   public final boolean isScrollable() {
      return this.scrollable;
   }

   public final boolean isListShown() {
      return this.visible;
   }

   public final void hideList() {
      this.visible = false;
      if(BaseScreen.supportsPointerMotion()) {
         this.selected = -1;
      } else {
         this.selected = this.defaultSelected;
      }

   }

   /**
    * Clip, colour and font are saved first and restored at the end, so the caller's Graphics state
    * is unchanged.
    */
   public final void paint(Graphics g) {
      if(this.visible) {
         if(this.dirty) {
            this.updateLayout();
         }

         int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
         int color = g.getColor();
         Font oldFont = g.getFont();
         g.setClip(this.x, this.y, this.width, this.height);
         if(this.style != null && this.borderWidth > 0) {
            g.setColor(this.style.getBorderColor());
            // The border is a rounded rectangle in the border colour, and the fill drawn later is
            // inset by borderWidth on top of it. Both are taller by style.getRight() than the clip
            // set above, so their lower rounded corners are cut off.
            g.fillRoundRect(this.x, this.y, this.width, this.height + this.style.getRight(), this.style.getRight(), this.style.getBottom());
         }

         if(this.background != null) {
            g.drawImage(this.background, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
         } else if(this.style != null) {
            g.setColor(this.style.getFillColor());
            g.fillRoundRect(this.x + this.borderWidth, this.y + this.borderWidth, this.width - 2 * this.borderWidth, this.height + this.style.getRight(), this.style.getRight(), this.style.getBottom());
         }

         // getAhead() acts as the scroll offset: every row is drawn translated up by it.
         int scrollOffset = this.getAhead();
         if(this.style != null) {
            g.setColor(this.style.getTextColor());
         }

         // Rows are clipped to the inner area between the side pads and insets, so scrolled rows
         // stay off the border.
         g.setClip(this.x + this.padLeft, this.y + this.topInset, this.width - (this.padLeft + this.padRight), this.height - (this.topInset + this.bottomInset));
         g.translate(0, -scrollOffset);
         int itemY = this.y + this.topInset;

         for(int index = 0; index < this.items.size(); ++index) {
            String text = (String)this.items.elementAt(index);
            int itemX = this.x + this.padLeft;
            Font itemFont;
            TextMetrics itemStyle;
            if(this.selected == index && this.highlightStyle != null) {
               g.setColor(this.highlightStyle.getFillColor());
               // The highlight band starts half a spacing above the row. Its height is the
               // highlight style's line and base metrics plus one spacing.
               g.fillRoundRect(itemX, itemY - (this.itemSpacing >> 1), this.width - (this.padLeft + this.padRight), this.highlightStyle.getLineMetric() + this.highlightStyle.getBaseMetric() + this.itemSpacing, this.highlightStyle.getRight(), this.highlightStyle.getBottom());
               itemStyle = this.highlightStyle;
               itemFont = this.highlightFont;
            } else {
               itemStyle = this.style;
               itemFont = this.font;
            }

            if(itemStyle != null) {
               g.setColor(itemStyle.getTextColor());
               g.setFont(itemFont);
               // When Layout.reversed is true, rows are anchored on the left, with the number
               // after itemPadding and the text after numberWidth plus itemPadding. Otherwise the
               // same offsets are mirrored from the right edge using RIGHT anchoring.
               if(Layout.reversed) {
                  itemX += this.itemPadding;
                  // Only the first nine rows get a number, which matches the '1'..'9' keys handled
                  // in keyPressed.
                  if(this.numbered && index < 9) {
                     g.drawString(String.valueOf(index + 1), itemX, itemY, Graphics.TOP | Graphics.LEFT);
                  }

                  g.drawString(text, itemX + (this.numberWidth + this.itemPadding), itemY, Graphics.TOP | Graphics.LEFT);
               } else {
                  itemX = this.x + this.width - this.padRight - this.itemPadding;
                  if(this.numbered && index < 9) {
                     g.drawString(String.valueOf(index + 1), itemX, itemY, Graphics.TOP | Graphics.RIGHT);
                  }

                  g.drawString(text, itemX - (this.numberWidth + this.itemPadding), itemY, Graphics.TOP | Graphics.RIGHT);
               }

               if(itemStyle != null) {
                  g.setColor(3355443);
               }

               // separator line above the item
               g.drawLine(this.x + this.padLeft, itemY - (this.itemSpacing >> 1), this.width + 999, itemY - (this.itemSpacing >> 1));
               // The row advances by the height of the font it used. The highlighted row may
               // differ in height, and pointerPressed's hit test adds highlightFont height for the
               // selected row to match.
               itemY += itemFont.getHeight() + this.itemSpacing;
            }
         }

         // The translation is undone and the outer list clip restored before the base class paints
         // its own parts.
         g.translate(0, scrollOffset);
         g.setClip(this.x, this.y, this.width, this.height);
         super.paint(g);
         g.setClip(clip[0], clip[1], clip[2], clip[3]);
         g.setColor(color);
         g.setFont(oldFont);
      }
   }

   public final void updateLayout() {
      super.enableNotifyOnMove(true);
      if(this.style != null) {
         this.font = this.style.getFont();
      } else {
         this.font = Font.getDefaultFont();
      }

      if(this.highlightStyle != null) {
         this.highlightFont = this.highlightStyle.getFont();
      } else {
         // With no highlight style, the highlighted row reuses the normal style and font. This
         // leaves highlightStyle non-null whenever style is set, and keyReleased relies on that
         // when it reads getBaseMetric().
         this.highlightStyle = this.style;
         this.highlightFont = this.font;
      }

      // The insets are reloaded from the paddings on every layout pass, so the doubling below
      // never builds up across repeated updateLayout calls.
      this.topInset = this.padTop;
      this.bottomInset = this.padBottom;
      this.itemHeight = this.font.getHeight() + this.itemSpacing;
      // numberWidth reserves room for one digit, the width of '9' in the highlight font.
      this.numberWidth = this.numbered?this.highlightFont.charWidth('9'):0;
      // Width is computed only while it is -1; item changes reset it. For example, padLeft 4,
      // itemPadding 5, numberWidth 8, widest text 100 and padRight 4 give 4 + 15 + 8 + 100 + 4 =
      // 131, capped at maxWidth if one is set.
      if(this.width == -1) {
         int widest = 0;

         for(int index = 0; index < this.items.size(); ++index) {
            int textWidth;
            if((textWidth = this.highlightFont.stringWidth((String)this.items.elementAt(index))) > widest) {
               widest = textWidth;
            }
         }

         int preferredWidth = this.padLeft + this.itemPadding * 3 + this.numberWidth + widest + this.padRight;
         if(this.maxWidth > -1 && preferredWidth > this.maxWidth) {
            this.width = this.maxWidth;
         } else {
            this.width = preferredWidth;
         }
      }

      // The first row is counted at highlight font height and each further row at font height plus
      // spacing, with one extra spacing. For example, insets 6 and 6, highlight 20, font 18,
      // spacing 10 and 5 items give 6 + 20 + 112 + 10 + 6 = 154.
      int contentHeight = this.topInset + this.highlightFont.getHeight() + (this.items.size() - 1) * (this.font.getHeight() + this.itemSpacing) + this.itemSpacing + this.bottomInset;
      if(this.height == -1) {
         if(this.maxHeight > -1 && contentHeight > this.maxHeight) {
            this.height = this.maxHeight;
         } else {
            this.height = contentHeight;
         }
      }

      // When the content overflows, the base is given the content height without insets as its
      // range and the list height minus the doubled insets as its view. The step is one row. The
      // doubled insets also narrow the pointer hit band and the text clip.
      if(contentHeight > this.height) {
         this.scrollable = true;
         int scrollRange = contentHeight - (this.topInset + this.bottomInset);
         this.bottomIndex = this.topIndex = 0;
         this.topInset <<= 1;
         this.bottomInset <<= 1;
         super.start(scrollRange, this.height - (this.topInset + this.bottomInset), this.font.getHeight() + this.itemSpacing, true);
      }

      // An anchored edge wins. Otherwise the edge is stored from the current position, so later
      // layouts keep the list in place.
      if(this.bottom >= 0) {
         this.y = this.bottom - this.height;
      } else {
         this.bottom = this.y + this.height;
      }

      if(this.right >= 0) {
         this.x = this.right - this.width;
      } else {
         this.right = this.x + this.width;
      }

      this.centerX = this.x + this.width / 2;
      this.centerY = this.y + this.height / 2;
      this.dragThreshold = this.itemHeight / 3;
      super.updateLayout();
      this.dirty = false;
   }

   public final boolean keyPressed(int keyCode, int gameAction) {
      if(!this.visible) {
         return false;
      } else {
         // keys '1'..'9' jump straight to an item
         int digit;
         // keyCode - '1' maps '1' to 0 through '9' to 8. A press only selects the row; the release
         // on the same row fires it.
         if(this.numbered && (digit = keyCode - '1') >= 0 && digit <= 8) {
            return this.selectIndex(digit);
         } else {
            return false;
         }
      }
   }

   /**
    * On the first key after a pointer interaction with nothing selected, the default selection is
    * restored. The key is consumed and calls advance with the whole current getAhead() value when
    * hasAhead.
    */
   public final boolean keyReleased(int keyCode, int gameAction) {
      if(!this.visible) {
         return false;
      } else if(this.selected < 0) {
         this.selected = this.defaultSelected;
         if(super.hasAhead()) {
            super.advance(super.getAhead());
         } else {
            BaseScreen.repaintRegion(this.x, this.y, this.width, this.height);
         }

         return true;
      } else {
         if(this.numbered) {
            for(int index = 0; index <= 8; ++index) {
               // A digit key fires its item only when that item is already selected; keyPressed
               // is what selects it.
               if(keyCode == Canvas.KEY_NUM1 + index && this.selected == index) {
                  this.fireEvent(this.itemIds.elementAt(index));
                  return true;
               }
            }
         }

         int distance;
         int minVisible;
         if(gameAction == Canvas.UP && this.selected > 0) {
            // distance is how far the selected row's top sits below the scroll offset. For
            // example, itemHeight 28, base metric 4, selected 3 and ahead 70 give distance 84 - 70
            // = 14 and minVisible 32, so the view advances by 18.
            distance = this.selected * this.itemHeight - super.getAhead();
            minVisible = this.itemHeight + this.highlightStyle.getBaseMetric();
            --this.selected;
            if(distance < minVisible && super.hasAhead()) {
               super.advance(minVisible - distance);
            } else {
               BaseScreen.repaintRegion(this.x, this.y, this.width, this.height);
            }

            return true;
         } else if(gameAction == Canvas.DOWN && this.selected < this.items.size() - 1) {
            // DOWN mirrors UP, counting rows left below the selection against getBehind() and
            // using retreat for the shortfall.
            distance = (this.items.size() - this.selected - 1) * this.itemHeight - super.getBehind();
            minVisible = this.itemHeight + this.highlightStyle.getBaseMetric();
            ++this.selected;
            if(distance < minVisible && super.hasBehind()) {
               super.retreat(minVisible - distance);
            } else {
               BaseScreen.repaintRegion(this.x, this.y, this.width, this.height);
            }

            return true;
         } else if(this.selected >= 0 && Layout.isForwardKey(keyCode, gameAction)) {
            this.fireEvent(this.itemIds.elementAt(this.selected));
            return true;
         } else if(Layout.isBackKey(keyCode)) {
            this.hideList();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Only UP and DOWN repeat, by replaying keyReleased. Held digit or forward keys therefore never
    * fire again.
    */
   public final boolean keyRepeated(int keyCode, int gameAction) {
      if(!this.visible) {
         return false;
      } else {
         return gameAction != Canvas.UP && gameAction != Canvas.DOWN?false:this.keyReleased(keyCode, gameAction);
      }
   }

   public final boolean pointerPressed(int pointerX, int pointerY) {
      if(!this.visible) {
         return false;
      } else {
         // The hit test works in content coordinates by adding the scroll offset. itemBottom
         // starts at the first row's bottom minus half a spacing and walks down row by row, using
         // the highlight font height for the currently selected row as paint does.
         if(pointerY > this.y + this.topInset && pointerY < this.bottom - this.bottomInset) {
            int contentY = pointerY + super.getAhead();
            int itemBottom = this.y + this.topInset + this.itemHeight - this.itemSpacing / 2;

            for(int index = 0; index < this.items.size(); ++index) {
               if(contentY <= itemBottom) {
                  this.selected = index;
                  this.pressY = pointerY;
                  super.applyBounds();
                  break;
               }

               if(index == this.selected) {
                  itemBottom += this.highlightFont.getHeight() + this.itemSpacing;
               } else {
                  itemBottom += this.itemHeight;
               }
            }
         }

         // A press outside the inner band selects nothing and is not forwarded to the base, but is
         // still consumed.
         if(pointerY > this.y + this.topInset && pointerY < this.bottom - this.bottomInset) {
            super.pointerPressed(pointerX, pointerY);
            this.pointerInside = true;
         } else {
            this.pointerInside = false;
         }

         return true;
      }
   }

   public final boolean pointerReleased(int pointerX, int pointerY) {
      if(!this.visible) {
         return false;
      } else {
         // An item fires only if the selection survived any drag, and the release lies inside the
         // band, within dragThreshold vertically of pressY, and between the list's left and right
         // edges.
         if(this.selected >= 0 && pointerY > this.y + this.topInset && pointerY < this.bottom - this.bottomInset && pointerY >= this.pressY - this.dragThreshold && pointerY <= this.pressY + this.dragThreshold && pointerX >= this.x && pointerX <= this.x + this.width) {
            this.fireEvent(this.itemIds.elementAt(this.selected));
         }

         // The selection is always cleared afterwards, so in pointer mode no row stays
         // highlighted.
         this.selected = -1;
         BaseScreen.repaintRegion(this.x, this.y, this.width, this.height);
         this.dragging = false;
         this.armed = false;
         super.pointerReleased(pointerX, pointerY);
         return true;
      }
   }

   public final boolean pointerDragged(int pointerX, int pointerY) {
      if(!this.visible) {
         return false;
      } else {
         boolean handled = false;
         // Moving more than dragThreshold vertically, or leaving the list horizontally, cancels
         // the selection so that the release will not fire.
         if(this.selected >= 0 && (pointerY > this.pressY + this.dragThreshold || pointerY < this.pressY - this.dragThreshold || pointerX < this.x || pointerX > this.x + this.width)) {
            this.selected = -1;
         }

         if(this.pointerInside) {
            handled = super.pointerDragged(pointerX, pointerY);
         }

         if(!handled) {
            super.applyBounds();
         }

         // The result is always false, even when the base handled the drag.
         return false;
      }
   }

   private boolean selectIndex(int index) {
      if(index >= 0 && index < this.items.size()) {
         this.selected = index;
         // top is the row's offset in content coordinates. The range up to the highlight font
         // height is passed to adjustIfOutside.
         int top = index * this.itemHeight;
         if(this.scrollable) {
            super.adjustIfOutside(top, top + this.highlightFont.getHeight());
         }

         BaseScreen.repaintRegion(this.x, this.y, this.width, this.height);
         return true;
      } else if(this.scrollable) {
         // An out-of-range index on a scrollable list passes the range 0 to 1 to adjustIfOutside
         // and still reports the key as handled.
         super.adjustIfOutside(0, 1);
         return true;
      } else {
         return false;
      }
   }
}
