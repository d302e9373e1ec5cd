/*
 * Scrolling list of tracks, drawn as rows that each hold a thumbnail, a title, an artist line, a
 * date and a trailing icon, with divider lines between rows. bindModel supplies the record cache
 * and the loader and registers this view as the loader's callback. As the scroll offset moves,
 * updateWindow works out which rows to keep loaded. onRangeLoaded swaps in the new window of Track
 * objects under the lock, and paint reads that window. Setters that change geometry set dirty, and
 * the next paint then calls updateLayout. Key and pointer handlers move selectedIndex and report
 * activation through fireEvent, passing an Integer index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TweetListView extends ValueSlider implements PairCallback
{
  public final void bindModel(RecordCache model,
                              ImageLoader imageLoader)
  {
    this.model = model;
    // The item count is taken once here, so later growth of the model is not seen until the model
    // is bound again.
    this.itemCount = model.size();
    this.imageLoader = imageLoader;
    imageLoader.setListener(this);
  }

  public final void setEmptyText(String text)
  {
    this.emptyText = text;
  }

  public final void setIconSize(int newIconSize)
  {
    this.iconSize = newIconSize;
    // Geometry setters only set the flag; the real work waits for the next paint, which calls
    // updateLayout.
    dirty = true;
  }

  public final void setPlaceholderIcon(Image image)
  {
    this.placeholderIcon = image;
  }

  public final void setIcon(Image icon)
  {
    this.icon = icon;
  }

  public final void setSelectedIcon(Image icon)
  {
    this.selectedIcon = icon;
  }

  public final void setIconPadding(int spacing)
  {
    this.iconPadding = spacing;
    dirty = true;
  }

  public final void setVerticalPadding(int spacing)
  {
    this.verticalPadding = spacing;
    dirty = true;
  }

  public final void setTitleStyle(TextMetrics style)
  {
    this.titleStyle = style;
    dirty = true;
  }

  public final void setDetailStyle(TextMetrics style)
  {
    this.detailStyle = style;
    dirty = true;
  }

  public final void setSelectionStyle(TextMetrics style)
  {
    this.selectionStyle = style;
  }

  public final int getSelectedIndex()
  {
    return selectedIndex;
  }

  /**
   * While layout is pending, the index is only stored. updateLayout ends by calling
   * selectItem(selectedIndex), so the scroll still happens then.
   */
  public final void setSelectedIndex(int value)
  {
    selectedIndex = value;
    if (!dirty) {
      selectItem(selectedIndex);
    }
  }

  public final void paint(Graphics g)
  {
    // Update layout if dirty
    if (dirty) {
      updateLayout();
    }

    int ahead;
    synchronized (this) {
      // The scroll offset in pixels; reading it under the monitor gives a value that does not
      // change partway through this paint.
      ahead = getAhead();
    }

    // Save pre-enter context
    int[] clip = new int[] { g.getClipX(),
                             g.getClipY(),
                             g.getClipWidth(),
                             g.getClipHeight() };
    // The caller's colour and font are restored at the end of paint, together with the clip saved
    // above.
    int priorColor = g.getColor();
    Font priorFont = g.getFont();

    // Intended clip area
    g.setClip(x, y, width, height);
    if (background != null) {
      g.drawImage(background, contentX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }
    else if (style != null) {
      g.setColor(style.getFillColor());
      g.fillRect(x, y, width, height);
    }

    // Now clip so the scroll position is taken into account
    g.setClip(x, y + padTop, width, height - (padTop + padBottom));
    // After this translation, rows are placed in content coordinates. clipTop is the visible top
    // in the same coordinates: for y 10, padTop 4 and ahead 50 it is 64, which appears on screen
    // at 14.
    g.translate(0, -ahead);

    int top = y + padTop;
    // In a reversed layout, rows start from the left padding edge and text is anchored LEFT.
    // Otherwise they start from the right padding edge and text is anchored RIGHT.
    int left = (Layout.reversed) ?
            (this.x + padLeft) :
            (this.x + this.width - padRight);
    int anchor = (Layout.reversed) ?
                 Graphics.LEFT :
                 Graphics.RIGHT;
    int clipTop = ahead + y + padTop;
    // rows and firstVisible are replaced together under this lock in onRangeLoaded, so a paint
    // never mixes an old window with a new start index.
    synchronized (lock) {
      for (int i = 0; i < itemCount; i++) {
        int right = left;
        int bottom = top;
        // Draw selection?
        if (i == selectedIndex) {
          if (selectionStyle != null) {
            g.setColor(selectionStyle.getTextColor());
            // The highlight is 200 pixels wider than the view and relies on the clip to crop it.
            // The style's right and bottom values are used as the corner arc sizes.
            g.fillRoundRect(x, bottom, width + 200, rowHeight, selectionStyle.getRight(), selectionStyle.getBottom());
          }
          else {
            g.fillRoundRect(x, bottom, width + 200, rowHeight, 0, 0);
          }
        }
        if (style != null) {
          g.setColor(style.getTextColor());
        }
        g.setFont(labelFont);
        if (! Layout.reversed) {
          // When not reversed, the thumbnail sits at the trailing edge, so its box starts iconSize
          // to the left of it.
          right -= iconSize;
        }
        // Title and subtitle
        Track resource;
        String title;
        String subtitle;
        // A row is drawn only when its index lies inside the loaded window and both names exist.
        // Otherwise the empty text is drawn. For example, with firstVisible 10 and visibleCount 9,
        // rows 10 to 18 come from elements 0 to 8.
        if (i >= firstVisible && i < firstVisible + visibleCount &&
            (resource = (Track) rows.elementAt(i - firstVisible)) != null &&
            (title = resource.getDisplayName()) != null &&
            (subtitle = resource.getArtistText()) != null) {
          // Truncate each so text fits in the item area
          subtitle = StringUtil.truncate(subtitle, titleFont, textAreaWidth);
          title = StringUtil.truncate(title, titleFont, textAreaWidth);
          // Draw icon
          g.clipRect(right, bottom + iconOffsetY, iconSize, iconSize);
          Image image = resource.getCover();
          if (image != null) {
            g.drawImage(image,
                                right + (iconSize - image.getWidth()) / 2,
                                bottom + (rowHeight - image.getHeight()) / 2,
                                Graphics.LEFT | Graphics.TOP);
          }
          else if (placeholderIcon != null) {
            g.drawImage(placeholderIcon,
                                right + (iconSize - placeholderIcon.getWidth()) / 2,
                                bottom + (rowHeight - placeholderIcon.getHeight()) / 2,
                                Graphics.LEFT | Graphics.TOP);
          }
          // Reset clip
          g.setClip(x, clipTop, width, height - (padTop + padBottom));
          // Center title/artist/etc. vertically in item
          int tX;
          int tY;
          if (Layout.reversed) {
            // Reversed text begins after the thumbnail and its padding. Otherwise the text's right
            // anchor is the thumbnail's left edge minus the padding, and the clip starts at the
            // left padding.
            right += (iconSize + iconPadding);
            tX = right;
            tY = bottom;
            g.clipRect(tX, tY, textAreaWidth, rowHeight);
          }
          else {
            tX = (right - iconPadding);
            tY = bottom;
            g.clipRect(x + padLeft, tY, textAreaWidth, rowHeight);
          }
          // Draw the title, credit, and date
          tY += titleOffsetY;
          if (titleStyle != null) {
            g.setColor(titleStyle.getTextColor());
          }
          g.setFont(titleFont);
          g.drawString(title, tX, tY, anchor | Graphics.TOP);
          tY += titleFont.getHeight();
          if (style != null) {
            g.setColor(style.getTextColor());
          }
          g.setFont(labelFont);
          g.drawString(subtitle, tX, tY, anchor | Graphics.TOP);
          tY += labelFont.getHeight();
          if (detailStyle != null) {
            g.setColor(detailStyle.getTextColor());
          }
          g.setFont(detailFont);
          String text = resource.getFormattedDate();
          if (text != null) {
            g.drawString(text, tX, tY, anchor | Graphics.TOP);
          }
          // Reset clip
          g.setClip(x, clipTop, width, height - (padTop + padBottom));
          // Draw the row's trailing icon
          if (icon != null) {
            if (i == selectedIndex) {
              // The trailing icon is centred on the row's midline and right-aligned twice the
              // padding in from the view width; selected rows use selectedIcon.
              g.drawImage(selectedIcon, width - (iconPadding << 1), top + (rowHeight >> 1),
                          Graphics.RIGHT | Graphics.VCENTER);
            }
            else {
              g.drawImage(icon, width - (iconPadding << 1), top + (rowHeight >> 1),
                          Graphics.RIGHT | Graphics.VCENTER);
            }
          }
        }
        else {
          if (detailStyle != null) {
            g.setColor(detailStyle.getTextColor());
          }
          g.drawString(emptyText, left + textWidth / 2,
                              bottom + titleOffsetY + titleFont.getHeight(),
                              Graphics.TOP | Graphics.HCENTER);
        }
        // Move to next position
        top += rowHeight;
        // Draw a line?
        if (i < itemCount - 1) {
          if (detailStyle != null) {
            g.setColor(detailStyle.getTextColor());
          }
          g.drawLine(left, top, width - (iconPadding << 1), top);
          top += dividerHeight;
        }
      }
    }

    // Pop scroll and paint the scrollbar
    g.translate(0, ahead);
    super.paint(g);

    // Restore clip information
    g.setClip(clip[0], clip[1], clip[2], clip[3]);
    g.setColor(priorColor);
    g.setFont(priorFont);
  }


  /**
   * Recomputes fonts, row metrics, text width, scroll range, the load window size and cached
   * centre points from the current styles and bounds, then reapplies the selection.
   */
  public final void updateLayout()
  {
    // Choose font for each line
    if (style != null) {
      labelFont = style.getFont();
    }
    else {
      labelFont = Font.getDefaultFont();
    }
    if (titleStyle != null) {
      titleFont = titleStyle.getFont();
    }
    else {
      titleFont = labelFont;
    }
    if (detailStyle != null) {
      detailFont = detailStyle.getFont();
    }
    else {
      detailFont = labelFont;
    }

    // Calculate how tall each row will be.  The basic pattern
    // is multiple rows of text with a thumbnail to the left.
    int height = 0;
    // The row height is the larger of the three font heights and the icon size, plus padding above
    // and below. For fonts of 14, 12 and 12, the text needs 38; with iconSize 32 and
    // verticalPadding 3 the row is 44, and the stride is 45.
    height = titleFont.getHeight() +
                 labelFont.getHeight() +
                 detailFont.getHeight();
    if (this.iconSize > height) {
      this.rowHeight = iconSize;
    }
    else {
      this.rowHeight = height;
    }
    rowHeight += (verticalPadding << 1);
    rowStride = rowHeight + dividerHeight;

    // Figure out vertical centering
    labelFont.getHeight();
    this.iconOffsetY = (rowHeight - this.iconSize) / 2;
    this.titleOffsetY = (rowHeight - height) / 2;

    // Figure out how much room we have.
    this.textWidth = (this.width - padLeft - padRight);
    // The icon must be set before the first layout, because its width is read here without a null
    // check.
    this.iconWidth = this.icon.getWidth();
    // Room is taken from the text width for the trailing icon, the thumbnail and two paddings. For
    // a width of 240 with 4 pixels of padding each side, 232 − (16 + 32 + 8) leaves 176.
    this.textAreaWidth = this.textWidth - (this.iconWidth + this.iconSize + (this.iconPadding << 1));

    // Determine the height the rows need; scroll if it exceeds the view.
    int heightNeeded = padTop + (rowHeight * itemCount) +
                           (dividerHeight * (itemCount - 1)) + padBottom;
    if (heightNeeded > this.height) {
      scrollable = true;
      super.start(heightNeeded - (padTop + padBottom),
                  this.height - (padTop + padBottom),
                  rowHeight + dividerHeight, true);
    }
    else {
      scrollable = false;
    }

    // Calculate page length.
    pageSize = (int) Math.ceil((this.height) / (float) ((float) rowHeight + dividerHeight));

    // Depending on the platform pointer motion, request enough to cover all
    // possibilities.
    paging = BaseScreen.supportsPointerMotion();
    // Devices with pointer motion can fling several rows at once, so they keep three pages loaded
    // (21 rows for a page of 7). Other devices keep the page plus one row on each side (9).
    if (paging) {
      visibleCount = pageSize * 3;
    }
    else {
      visibleCount = pageSize + 2; // display, plus item before & after
    }

    // Padding on drag detection
    dragSlop = rowHeight / 4;

    // Cache coordinates
    this.contentX = x + (this.width / 2);
    this.centerY = this.y + (this.height / 2);
    this.bottomY = this.y + this.height - padBottom;

    // Update scroller
    super.updateLayout();
    // The flag is cleared before selectItem, because selectItem relies on the rowStride and
    // scrollable values computed above.
    dirty = false;
    selectItem(selectedIndex);
  }

  public final boolean keyRepeated(int keyCode, int gameAction)
  {
    // Held UP or DOWN keys are handled like repeated releases, so the selection keeps stepping.
    if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
      return keyReleased(keyCode, gameAction);
    }
    else {
      return super.keyRepeated(keyCode, gameAction);
    }
  }

  public final boolean keyReleased(int keyCode, int gameAction)
  {
    // If nothing is selected, just highlight the top or bottom entry.
    // Otherwise move the scroll by one row and change selection
    if (selectedIndex < 0 && itemCount > 0) {
      selectedIndex = anchorIndex;
      if (super.hasAhead()) {
        super.adjustIfOutside(anchorIndex * (rowHeight + dividerHeight), rowHeight);
      }
    }
    else if (gameAction == Canvas.UP && selectedIndex > 0) {
      // This is the distance from the viewport top to the selected row. If it is less than one
      // stride, the row above lies out of view, and the shortfall is passed to advance. For
      // example, a stride of 45, selected row 5 and ahead 200 give 25, so advance(20) is called.
      int scroller = (selectedIndex * rowStride) - getAhead();
      --selectedIndex;
      if (scroller < rowStride) {
        if (super.hasAhead()) {
          super.advance(rowStride - scroller);
        }
      }
    }
    else if (gameAction == Canvas.DOWN && selectedIndex < itemCount - 1) {
      // This mirrors the UP case against the bottom of the content: the space below the selected
      // row, minus the trailing divider and the hidden content below the view.
      int scroller = ((itemCount - selectedIndex - 1) * rowStride) - dividerHeight - getBehind();
      ++selectedIndex;
      if (scroller < rowStride) {
        if (super.hasBehind()) {
          super.retreat(rowStride - scroller);
        }
      }
    }
    // Check to fire application callback
    else if (selectedIndex >= 0 && Layout.isForwardKey(keyCode, gameAction)) {
      fireEvent(new Integer(selectedIndex));
    }

    // Force scroll correction
    updateWindow();
    super.applyBounds();
    return true;
  }

  public final boolean pointerPressed(int pressX, int pressY)
  {
    if (pressY >= this.y + padTop && pressY <= bottomY) {
      // The content offset of the press is divided by the stride: y 0, padTop 4, a press at 100
      // and ahead 90 give 186 / 45 = row 4. Presses outside the list area leave the selection
      // unchanged.
      selectedIndex = pressY - this.y - padTop + getAhead();
      selectedIndex /= (rowHeight + dividerHeight);
      if (selectedIndex < model.size()) {
        // The hit rectangle of the row is stored in screen coordinates; release and drag test
        // against it.
        hitTop = (selectedIndex * rowStride) - getAhead() + this.y + padTop;
        hitBottom = hitTop + rowHeight;
        this.pressY = pressY;
      }
      else {
        selectedIndex = -1;
      }
      Layout.applyBoundsTo(x, hitTop, width, hitBottom - hitTop);
    }
    super.pointerPressed(pressX, pressY);
    return true;
  }

  public final boolean pointerReleased(int releaseX, int releaseY)
  {
    // A release counts as a tap only inside the pressed row, inside the list area and within
    // dragSlop of the press height. The selection is cleared afterwards either way.
    if (selectedIndex >= 0 && releaseY >= hitTop && releaseY <= hitBottom &&
           releaseY > this.y + padTop && releaseY < bottomY &&
           releaseY > pressY - dragSlop && releaseY < pressY + dragSlop) {
      fireEvent(new Integer(selectedIndex));
    }
    super.pointerReleased(releaseX, releaseY);
    selectedIndex = -1;
    applyBounds();
    return true;
  }

  public final boolean pointerDragged(int dragX, int dragY)
  {
    boolean changed = false;
    if (selectedIndex >= 0) {
      // Moving out of the row, out of the list area or beyond the slop cancels the pending tap, so
      // the drag scrolls instead.
      if (dragY < this.y + padTop || dragY > bottomY ||
           dragY < hitTop || dragY > hitBottom ||
           dragY < pressY - dragSlop || dragY > pressY + dragSlop) {
        changed = true;
        selectedIndex = -1;
      }
    }
    changed |= super.pointerDragged(dragX, dragY);
    if (changed) {
      applyBounds();
    }
    return true;
  }

  protected final void onStep()
  {
    // Each scroller step can change the top row, so the load window is checked again.
    updateWindow();
  }

  public final void onRangeLoaded(int position,
                           int count)
  {
    boolean notifiedDispatcherRelease = false;
    // When the top page is no longer covered by the old window, the area is repainted once the new
    // rows are in place.
    if (anchorIndex < firstVisible ||
           anchorIndex + pageSize > firstVisible + visibleCount) {
      notifiedDispatcherRelease = true;
    }
    Vector items = new Vector();
    for (int i = 0; i < count; i++) {
      // Short title and artist strings are computed only once per Track and stay cached on it.
      Track resource = model.getEntry(i);
      String title = resource.getDisplayName();
      String artistText = resource.getArtistText();
      if (title != null && resource.getShortTitle() == null) {
        resource.setShortTitle(StringUtil.truncate(title, titleFont, textAreaWidth));
      }
      if (title != null && resource.getShortArtistText() == null) {
        resource.setShortArtistText(StringUtil.truncate(artistText, titleFont, textAreaWidth));
      }
      items.addElement(resource);
    }
    // The new list is built outside the lock and swapped in together with its start index.
    synchronized (lock) {
      rows = items;
      firstVisible = position;
    }
    if (notifiedDispatcherRelease) {
      applyBounds();
    }
  }

  private void updateWindow()
  {
    // The top row is found from the scroll offset. Work happens only when that row changes, so
    // repeated calls at the same position do nothing.
    int entry = getAhead() / rowStride;
    if (entry != anchorIndex) {
      anchorIndex = entry;
      // The window is centred on the page. For anchor 20, visibleCount 9 and pageSize 7, it starts
      // at 19. With 25 items, the count is cut to 6 so the window stops at the end.
      int newAnchor = anchorIndex - ((visibleCount - pageSize) / 2);
      int count = this.visibleCount;
      // Make sure the anchor is within bounds
      newAnchor = (newAnchor < 0) ? 0 : newAnchor;
      newAnchor = (newAnchor > itemCount) ? (itemCount - 1) : newAnchor;
      // Make sure we don't overrun the end
      if (newAnchor + count > itemCount) {
        count = itemCount - newAnchor;
      }
      // The first window is loaded synchronously. Later windows are requested from the image loader,
      // which calls onRangeLoaded.
      if (firstLoad) {
        firstLoad = false;
        model.loadWindow(newAnchor, count);
        onRangeLoaded(newAnchor, count);
      }
      else {
        imageLoader.requestRange(newAnchor, count, false);
      }
    }
  }

  /**
   * Scrolls to the item at the specified index and marks it as selected.
   *
   * @param index the item index
   */
  private void selectItem(int index)
  {
    // Indexes outside the list are ignored. Devices with pointer motion clear the selection but
    // still scroll the row into view.
    if (index >= 0 && index < itemCount) {
      this.selectedIndex = index;
      int ahead = selectedIndex * rowStride;
      if (paging) {
        // Use top of view for paging devices
        selectedIndex = -1;
      }
      if (scrollable) {
        super.adjustIfOutside(ahead, ahead + rowHeight);
      }
      updateWindow();
    }
  }

  /**
   * The number of rows kept loaded around the page, set by updateLayout.
   */
  private int visibleCount;
  /**
   * The loaded Track window; element k is row firstVisible + k.
   */
  private Vector rows = new Vector();
  private ImageLoader imageLoader;
  private RecordCache model;
  private TextMetrics titleStyle;
  private TextMetrics detailStyle;
  private Font labelFont;
  private Font titleFont;
  private Font detailFont;
  private String emptyText = "?";
  private TextMetrics selectionStyle;
  private Image placeholderIcon;
  private int iconPadding;
  private int verticalPadding;
  private int contentX;
  private int centerY;
  private int bottomY;
  private int textWidth;
  private int rowHeight;
  private int dividerHeight = 1;
  private int rowStride;
  private Image selectedIcon;
  private Image icon;
  private int iconWidth;
  private int textAreaWidth;
  private int iconSize;
  private int iconOffsetY;
  private int titleOffsetY;
  private int pressY;
  private int dragSlop;
  private int hitTop;
  private int hitBottom;
  private boolean scrollable;
  private boolean firstLoad = true;
  private boolean paging;
  /**
   * Starts at -1, so no row counts as loaded until the first window arrives.
   */
  private int firstVisible = -1;
  /**
   * Starts at -1, so the first updateWindow always differs from it and loads a window.
   */
  private int anchorIndex = -1;
  private int pageSize;
  /**
   * -1 means no row is selected or pressed.
   */
  private int selectedIndex;
  private int itemCount;
  /**
   * Monitor shared by paint and onRangeLoaded for rows and firstVisible.
   */
  private Boolean lock = new Boolean(true);
}
