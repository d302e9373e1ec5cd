package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Simple list component that contains images and text. */
public final class ImageTextList extends ValueSlider {

  /** Spacing between the rows. */
  private int dividerHeight = 1;

  /** Height of each row */
  private int rowHeight;

  /** Pitch between rows */
  private int rowPitch;

  /** The width of the text, which may be smaller than {@link #textAreaWidth} */
  private int textWidth;

  /** The size of the image icons. */
  private int iconSize;

  /** Gap between the image and text. */
  private int horizontalOffset;

  /** Padding above and below the content of each row. */
  private int verticalPadding;

  /** Minimum row height. Ignored when zero. */
  private int minRowHeight;

  /** Vertical offset of the icon within a row. */
  private int iconYOffset;

  private int centerX;

  private int centerY;

  private int bottomLimit;

  /** Height of the visible track. */
  private int maxScrollY;

  private Image[] images;
  private String[] labels;

  private Font font;
  private TextMetrics separatorStyle;
  private TextMetrics selectionStyle;
  private int count;

  /** Width of the area used for the text. */
  private int textAreaWidth;

  /** Vertical offset of the text within a row. */
  private int textYOffset;

  /** true if we can scroll. */
  private boolean scrollable;

  /** The selected row, -1 if none. */
  private int selectedIndex;

  private int firstVisible = -1;

  /** Initial Y for a pointer operation. */
  private int pressY;

  /** Threshold for pointer drag ops. */
  private int dragSlop;

  /** Top and bottom Y of the row for a pointer operation. */
  private int selectTop, selectBottom;

  /**
   * Sets the images and labels for the list.
   */
  public final void setItems(Image[] images, String[] labels) {
    // Arrays are kept by reference; count comes from labels, so images must be null or at least as
    // long as labels, or paint throws on a missing index.
    this.images = images;
    this.labels = labels;
    count = labels.length;
    // Reset to the first row; the layout pass that dirty triggers then scrolls it into view.
    selectedIndex = 0;
    dirty = true;
  }

  /**
   * Returns the list text at the specified row.
   */
  public final String getLabel(int index) {
    return labels[index];
  }

  /**
   * Sets the horizontal padding between an icon and the text. Pass 0 for
   * no gap.
   */
  public final void setHorizontalOffset(int offset) {
    horizontalOffset = offset;
    dirty = true;
  }

  /**
   * Sets the vertical padding around each cell. Pass 0 for no padding.
   */
  public final void setVerticalPadding(int padding) {
    verticalPadding = padding;
    dirty = true;
  }

  /**
   * Sets the desired minimum row height. Pass 0 to size to contents.
   */
  public final void setMinRowHeight(int height) {
    minRowHeight = height;
    dirty = true;
  }

  /**
   * Sets the separator style. May be <var>null</var> to keep the current color.
   */
  public final void setSeparatorStyle(TextMetrics style) {
    separatorStyle = style;
  }

  /**
   * Sets the selection style. May be <var>null</var> to use the current color.
   */
  public final void setSelectionStyle(TextMetrics style) {
    selectionStyle = style;
  }

  /**
   * Selects the specified list item.
   */
  public final void selectItem(int index) {
    // While dirty the row pitch is stale, so scrolling waits for updateLayout, which calls
    // scrollToIndex itself.
    selectedIndex = index;
    if (!dirty) {
      scrollToIndex(selectedIndex);
    }
  }

  public final void paint(Graphics g) {
    if (dirty) {
      updateLayout();
    }

    int[] clip = new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
    int color = g.getColor();
    Font font = g.getFont();

    // Draw the background
    g.setClip(this.x, this.y, width, height);
    if (background != null) {
      g.drawImage(background, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    } else if (style != null) {
      // No theme backgorund, just fill in the box
      g.setColor(style.getFillColor());
      g.fillRect(this.x, this.y, width, height);
    }

    // Scroll to the right part of the content
    g.setClip(this.x, this.y + padTop, width, height - (padTop + padBottom));
    g.translate(0, -super.getAhead());

    // Figure out where to start and end drawing
    int y = this.y + padTop;
    int imgX, textOrigin, maxVisible;
    if (Layout.reversed) {
      imgX = this.x + padLeft;
      textOrigin = Graphics.LEFT;
    } else {
      imgX = this.x + width - padRight - iconSize;
      textOrigin = Graphics.RIGHT;
    }
    // Top of the clip area in translated coordinates
    int clipY = super.getAhead() + this.y + padTop;

    // Row index from scroll position, e.g. offset 45 with pitch 21 starts drawing at row 2.
    firstVisible = super.getAhead() / rowPitch;
    // Last row touching the track; clamped below because the track can extend past the final row.
    maxVisible = (super.getAhead() + maxScrollY) / rowPitch;
    if (maxVisible >= count) {
      maxVisible = count - 1;
    }

    // Step in by rows and draw
    int imgY = y + (firstVisible * rowPitch);
    for (int row = firstVisible; row <= maxVisible; ++row) {
      // Fill the row background
      int iconX = imgX;
      int iconY = imgY;
      if (row == selectedIndex) {
        if (selectionStyle != null) {
          g.setColor(selectionStyle.getTextColor());
          // Width is overshot by 200 so the rounded right edge falls outside the clip and only the
          // left corners show.
          g.fillRoundRect(this.x, iconY, width + 200, rowHeight, selectionStyle.getRight(),
              selectionStyle.getBottom());
        } else {
          g.fillRoundRect(this.x, iconY, width + 200, rowHeight, 0, 0);
        }
      }

      // Draw the icon
      g.clipRect(iconX, iconY + iconYOffset, iconSize, iconSize);
      if (images != null && images[row] != null) {
        Image image = images[row];
        g.drawImage(image, iconX + (iconSize - image.getWidth()) / 2,
            iconY + (rowHeight - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
      }
      // Restores the track clip in translated coordinates, since clipY already includes the scroll
      // offset.
      g.setClip(this.x, clipY, width, height - (padTop + padBottom));

      // Draw the text
      int x;
      if (Layout.reversed) {
        x = iconX + (iconSize + horizontalOffset);
        g.clipRect(x, iconY, textWidth, rowHeight);
      } else {
        // In this direction text is right-aligned, so x is its right edge just left of the icon
        // gap.
        x = iconX - horizontalOffset;
        g.clipRect(this.x + padLeft, iconY, textWidth, rowHeight);
      }
      int textY = iconY + textYOffset;
      if (style != null) {
        g.setColor(style.getTextColor());
      }
      g.setFont(this.font);
      g.drawString(labels[row], x, textY, textOrigin | Graphics.TOP);
      g.setClip(this.x, clipY, width, height - (padTop + padBottom));

      // Compute the next row position
      imgY += rowHeight;

      // Draw the separator between rows.
      if (row < count - 1) {
        if (separatorStyle != null) {
          g.setColor(separatorStyle.getTextColor());
        }
        // The separator goes after the row and before the next one; no line follows the last row.
        g.drawLine(this.x, imgY, this.x + width, imgY);
        imgY += dividerHeight;
      }

    }

    // Let the base class draw on top
    g.translate(0, super.getAhead());
    super.paint(g);

    // Restore graphics context
    g.setClip(clip[0], clip[1], clip[2], clip[3]);
    g.setColor(color);
    g.setFont(font);
  }

  /**
   * Computes the layout parameters.
   */
  public final void updateLayout() {
    // Font must be set before the row height is measured from it.
    if (style != null) {
      font = style.getFont();
    } else {
      font = Font.getDefaultFont();
    }

    // Compute the largest icon dimension.
    iconSize = 0;
    if (images != null) {
      for (int i = 0; i < images.length; ++i) {
        if (images[i] == null) {
          continue;
        }
        int width = images[i].getWidth();
        int height = images[i].getHeight();
        if (width > iconSize) {
          iconSize = width;
        }
        if (height > iconSize) {
          iconSize = height;
        }
      }
    }

    // Figure out the row height (the max of the text height and icon height).
    int textHeight = font.getHeight();
    // Row height is the taller of text and icon plus padding, e.g. icon 24, font 16, padding 2
    // gives 28.
    if (iconSize > textHeight) {
      rowHeight = iconSize;
    } else {
      rowHeight = textHeight;
    }
    rowHeight += 2 * verticalPadding;

    // Apply the minimum rowHeight, if necessary
    if (minRowHeight > 0 && rowHeight < minRowHeight) {
      rowHeight = minRowHeight;
    }

    // Pitch counts one divider per row, matching how paint advances y.
    rowPitch = rowHeight + dividerHeight;

    // Icon and text are centered in the row, e.g. row 28 with icon 24 gives offset 2.
    iconYOffset = (rowHeight - iconSize) / 2;
    textYOffset = (rowHeight - textHeight) / 2;

    // Set horizontal offsets.
    textAreaWidth = width - padLeft - padRight;
    // Text width can go negative if the icon and gap exceed the padded width.
    textWidth = textAreaWidth - (iconSize + horizontalOffset);

    // Compute the overall content size to see if scrolling is necessary.
    int contentHeight = padTop + (rowHeight * count) + (dividerHeight * (count - 1))
        + padBottom;
    maxScrollY = height - (padTop + padBottom);
    if (contentHeight > height) {
      // Scrolling steps one pitch at a time over the content height without outer padding.
      scrollable = true;

      // Scroll one row at a time.
      super.start(contentHeight - (padTop + padBottom), maxScrollY,
          rowHeight + dividerHeight, true);
    } else {
      scrollable = false;
      super.reset();
    }

    // Compute a drag slop of 1/3 row height.
    dragSlop = rowHeight / 3;

    // Center of the component, for the background image
    centerX = x + width / 2;
    centerY = y + height / 2;
    bottomLimit = y + height - padBottom;
    // The base layout runs before dirty is cleared, so scrollToIndex sees the new pitch.
    super.updateLayout();

    // Cleanup
    dirty = false;

    // Make sure we're scrolled to the right spot.
    scrollToIndex(selectedIndex);
  }

  public final boolean keyRepeated(int keyCode, int gameAction) {
    // Up and down move the selection
    if (gameAction != Canvas.UP && gameAction != Canvas.DOWN) {
      return super.keyRepeated(keyCode, gameAction);
    }
    return keyReleased(keyCode, gameAction);
  }

  public final boolean keyReleased(int keyCode, int gameAction) {
    // Check for selection keys.
    if (selectedIndex < 0 && count > 0) {
      // Unselected list: select the first visible row.
      selectedIndex = firstVisible;
      if (super.hasAhead()) {
        // Scroll to selected row.
        super.adjustIfOutside(firstVisible * (rowHeight + dividerHeight), rowHeight);
      }
    } else if (gameAction == Canvas.UP && selectedIndex > 0) {
      // Check bounds to avoid blowing up on 1-item lists.
      int y = selectedIndex * rowPitch - super.getAhead();
      selectedIndex--;

      // Scroll by a small amount if the newly-selected row wasn't in the visible
      // track.
      if (y < rowPitch && super.hasAhead()) {
        super.advance(rowPitch - y);
      }
    } else if (gameAction == Canvas.DOWN && selectedIndex < count - 1) {
      // Check bounds to avoid blowing up on 1-item lists.
      int y = count - selectedIndex - 1;
      y *= rowPitch;
      y -= dividerHeight;
      y -= super.getBehind();
      selectedIndex++;

      // Scroll by a small amount if the newly-selected row wasn't in the visible
      // track.
      if (y < rowPitch && super.hasBehind()) {
        super.retreat(rowPitch - y);
      }
    } else if (selectedIndex >= 0
        && Layout.isForwardKey(keyCode, gameAction)) {
      // Fire the selected item
      fireEvent(new Integer(selectedIndex));
    }

    // Move the scrollbar.
    super.applyBounds();
    return true;
  }

  // Mouse input handling.

  public final boolean pointerPressed(int x, int y) {
    if (y >= this.y + padTop && y <= bottomLimit) {
      // Compute the row being clicked on.
      selectedIndex = (y - this.y - padTop + super.getAhead()) / rowPitch;

      if (selectedIndex < count) {
        // Update the selection rect.
        selectTop = (selectedIndex * rowPitch) - super.getAhead() + this.y + padTop;
        selectBottom = selectTop + rowHeight;
        pressY = y;
      } else {
        // A tap below the last row clears the selection.
        selectedIndex = -1;
      }
      // Uses the previous selectTop and selectBottom when no row was hit.
      Layout.applyBoundsTo(this.x, selectTop, width, selectBottom - selectTop);
    }

    super.pointerPressed(x, y);
    return true;
  }

  public final boolean pointerReleased(int x, int y) {
    // Check for the up being in the selection rect.
    if (selectedIndex >= 0 && y >= selectTop && y <= selectBottom) {
      fireEvent(new Integer(selectedIndex));
    }

    super.pointerReleased(x, y);

    // Selection is only shown while pressed; it is always cleared on release.
    selectedIndex = -1;
    applyBounds();
    return true;
  }

  public final boolean pointerDragged(int x, int y) {
    // If the pointer is outside the selection rect, cancel the selection.
    boolean changed = false;

    // Leaving the list area, the pressed row or the slop band cancels the tap so a drag becomes a
    // scroll.
    if (selectedIndex >= 0 && (
        y < this.y + padTop || y > bottomLimit
            || y < selectTop || y > selectBottom
            || y < pressY - dragSlop || y > pressY + dragSlop)) {
      selectedIndex = -1;
      changed = true;
    }

    // Let the scroller handle drags
    changed |= super.pointerDragged(x, y);

    if (changed) {
      applyBounds();
    }
    return true;
  }

  /**
   * Scrolls the specified index onto the screen, if necessary.
   */
  private void scrollToIndex(int index) {
    if (index >= 0 && index < count) {
      selectedIndex = index;
      int y = selectedIndex * rowPitch;

      // On pointer devices no row stays highlighted, but the target row is still scrolled in.
      if (BaseScreen.supportsPointerMotion()) {
        selectedIndex = -1;
      }

      // Bring the row into view if the list can scroll.
      if (scrollable) {
        super.adjustIfOutside(y, y + rowHeight);
      }
    }
  }
}
