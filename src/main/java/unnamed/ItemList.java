/*
 * Lays out, paints and drives a scrollable list of icon-and-text rows topped by wrapped header and
 * footer text, with an optional thin progress bar along the bottom. Most setters store a value and
 * raise the inherited dirty flag; updateLayout then measures every row, sizes the box, wraps the
 * texts and starts or resets the inherited scrolling, and both show and paint run it first
 * whenever the flag is set. Key and pointer handlers move selectedIndex, scroll through the
 * inherited slider calls and report a chosen row with fireEvent carrying its index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList extends ValueSlider
{
	private Vector		items			=new Vector();
	private byte		alignment		=0;

	/**
	 * maxWidth and maxHeight cap the automatic width and height chosen by updateLayout; -1 means
	 * no cap.
	 */
	private int			maxWidth		=-1;

	private int			maxHeight		=-1;
	
	/**
	 * Once non-negative, this is the bottom edge that layout keeps fixed by moving y; updateLayout
	 * records it after the first pass, so later passes keep that bottom.
	 */
	private int			bottomY			=-1;

	private int			selectedIndex;
	private int			spacing, itemPadding;
	private TextMetrics		selectedStyle, itemStyle, lineStyle;
	private Font		footerFont, headerFont;
	private String		header;
	private Vector		headerLines;
	private String		footer;
	private Vector		footerLines;
	private int			borderWidth;
	private int			pressY, pressTop, pressBottom, halfItemHeight;
	private int			itemMaxWidth	=0, itemHeight	=0;
	/**
	 * Height of the wrapped header and footer text above the first row, including the spacing
	 * after the header.
	 */
	private int			contentHeight;
	private int			centerX, centerY;
	private boolean		scrollable, visible;
	private int			progressMax, progress;
	private int			progressWidth, progressTrackWidth,
						progressX, progressY;

	
	public final void setAlignment(byte alignment)
	{
		if (alignment == 0)
			this.alignment = 0;
		else if (alignment == 1)
			this.alignment = 1;
	}

	public final void setBottomY(int bottomY)
	{
		this.bottomY = bottomY;
		this.dirty = true;
	}
	
	public final void setItemPadding(int itemPadding)
	{
		this.itemPadding = itemPadding;
		this.dirty = true;
	}
	
	public final void setSpacing(int spacing)
	{
		this.spacing = spacing;
		this.dirty = true;
	}
	
	public final void setBorderWidth(int borderWidth)
	{
		this.borderWidth = borderWidth;
	}
	
	public final void setSelectedStyle(TextMetrics selectedStyle)
	{
		this.selectedStyle = selectedStyle;
		this.dirty = true;
	}

	public final void setItemStyle(TextMetrics itemStyle)
	{
		this.itemStyle = itemStyle;
		this.dirty = true;
	}

	public final void setLineStyle(TextMetrics lineStyle)
	{
		this.lineStyle = lineStyle;
		this.dirty = true;
	}
	
	public final void setHeader(String text)
	{
		header = text;
		dirty = true;
	}
	
	public final void setFooter(String text)
	{
		footer = text;
		dirty = true;
	}
	
	public final synchronized void addItem(String text, Image icon, Image altIcon)
	{
		MenuItem			item;
		
		item = new MenuItem();
		item.setText(text);
		item.setIcons(icon, altIcon);
		
		items.addElement(item);
		
		dirty = true;
	}

	public final synchronized void setItem(int index, String text, Image icon, Image altIcon)
	{
		MenuItem			item;
		
		item = (MenuItem) items.elementAt(index);
		item.setText(text);
		item.setIcons(icon, altIcon);
		
		dirty = true;
	}

	public final synchronized void setItemIcon(int index, Image icon)
	{
		((MenuItem) items.elementAt(index)).setLeftIcon(icon);
		dirty = true;
	}

	public final synchronized void setItemAltIcon(int index, Image altIcon)
	{
		((MenuItem) items.elementAt(index)).setRightIcon(altIcon);
		dirty = true;
	}

	public final synchronized void clearItems()
	{
		items.removeAllElements();
		selectedIndex = -1;
		dirty = true;
	}
	
	public final int getItemCount()
	{
		return items.size();
	}
	
	public final void selectFirst(int viewWidth)
	{		
		selectedIndex = 0;
	}

	public final void show()
	{
		if (dirty)
			updateLayout();
		
		// An empty list leaves selectedIndex at -1 after these clamps.
		selectedIndex = (selectedIndex < 0 ? 0 : selectedIndex);
		selectedIndex = (selectedIndex >= items.size() ? items.size() - 1 : selectedIndex);
		int index = selectedIndex;

		// Content offset of the selected row: with contentHeight 10, spacing 2, row height 20 and
		// index 3, top is 12 + 66 = 78.
		int	top = contentHeight + spacing;
		top += (selectedIndex * (itemHeight + spacing));

		// When pointer motion is supported no row starts highlighted; the scroll position still
		// uses the clamped index.
		if (BaseScreen.supportsPointerMotion())
			selectedIndex = -1;

		if (scrollable)
		{
			if (index == 0)
				adjustIfOutside(0, itemHeight);
			else
				adjustIfOutside(top, top + itemHeight);
		}

		visible = true;
	}
	
	public final boolean isShown()
	{
		return visible;
	}
	
	public final void hide()
	{
		visible = false;
		if (BaseScreen.supportsPointerMotion())
			selectedIndex = -1;
		else
			selectedIndex = 0;
	}
	
	public final void paint(Graphics g)
	{
		if (!visible)
			return;
		
		if (dirty)
			this.updateLayout();
	
		int[]				clip;
		MenuItem			item;
		Font				font;
		int 				color, top, n, left;
		
		clip = new int[4];
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = g.getClipHeight();
		
		color = g.getColor();
		font = g.getFont();
		
		g.setClip(x, y, width, height);
		if (style != null && borderWidth > 0)
		{
			g.setColor(style.getBorderColor());
			g.fillRoundRect(x, y, width, height, style.getRight(), style.getBottom());
		}

		if (background != null)
			g.drawImage(background, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
		else if (style != null)
		{
			g.setColor(style.getFillColor());
			g.fillRoundRect(x + borderWidth, y + borderWidth, width - 2 * borderWidth, height - 2 * borderWidth, style.getRight(), style.getBottom());
		}

		super.paint(g);
		
		// A zero maximum hides the bar; otherwise the unfilled track is drawn in the fill colour
		// and the filled part, from the left, in the line style's colour.
		if (progressMax != 0)
		{
			left = x + progressX;
			top = y + progressY;
			g.setColor(style != null ? style.getFillColor() : 0x000000);
			g.drawLine(left + progressWidth, top, left + progressTrackWidth, top);
			g.setColor(lineStyle != null ? lineStyle.getFillColor() : 0xFFFFFF);
			g.drawLine(left, top, left + progressWidth, top);			
		}
		
		
		g.setClip(x + padLeft, y + padTop, width - (padLeft + padRight), height - (padTop + padBottom));

		// All content is drawn shifted up by the scroll offset from getAhead and is shifted back
		// before the clip is restored.
		g.translate(0, -super.getAhead());

		top = y + padTop;
		if (Layout.reversed)
			left = x + padLeft;
		else
			left = x + width - padRight;
		// Header and footer are drawn only while part of them is still inside the scrolled view;
		// otherwise top jumps past them so row positions stay the same.
		if (super.getAhead() < contentHeight + spacing)
		{
			if (headerLines != null)
			{
				if (selectedStyle != null)
					g.setColor(selectedStyle.getTextColor());
				g.setFont(headerFont);
				for (n = 0; n < headerLines.size(); n++)
				{
					if (Layout.reversed)
						g.drawString((String) headerLines.elementAt(n), left, top, Graphics.TOP | Graphics.LEFT);
					else
						g.drawString((String) headerLines.elementAt(n), left, top, Graphics.TOP | Graphics.RIGHT);
					top += headerFont.getHeight();
				}
				top += spacing;
			}
			if (footerLines != null)
			{
				if (style != null)
					g.setColor(style.getTextColor());
				g.setFont(footerFont);
				for (n = 0; n < footerLines.size(); n++)
				{
					if (Layout.reversed)
						g.drawString((String) footerLines.elementAt(n), left, top, Graphics.TOP | Graphics.LEFT);
					else
						g.drawString((String) footerLines.elementAt(n), left, top, Graphics.TOP | Graphics.RIGHT);
					top += footerFont.getHeight();
				}
				top += spacing;
			}
		}
		else
			top += contentHeight + spacing;
		
		// Skips rows scrolled fully above the top, e.g. offset 130, contentHeight 10, rows 40 with
		// spacing 0 give n = 3. An empty list with no spacing has no row height and skips nothing.
		n = spacing + itemHeight > 0 ? (super.getAhead() - contentHeight) / (spacing + itemHeight) : 0;
		if (n > 0)
		{
			top += (n * (spacing + itemHeight));
		}
		else
			n = 0;
		for (; n < items.size(); n++)
		{
			item = (MenuItem) items.elementAt(n);
			
			// The translation supplies each row's vertical place; the selected row paints once
			// with its secondary style, which is then switched off again.
			g.translate(0, top);
			if (selectedIndex == n)
			{
				item.setUseSecondary(true);
				item.paint(g);
				item.setUseSecondary(false);
			}
			else
			{
				item.paint(g);
			}

			// draw border lines
			g.setColor(0x333333);
			// Separator lines sit half the spacing above and below each row, drawn wide enough to
			// cover any clip.
			g.drawLine(0, -(spacing >> 1), 10000, -(spacing >> 1));
			g.drawLine(0, (spacing >> 1) + itemHeight + 1, 10000, (spacing >> 1) + itemHeight + 1);

			g.translate(0, -top);
			
			top += (itemHeight + spacing);
			// Stops after the first row that starts below the padded bottom edge of the visible
			// area.
			if (top - padTop - super.getAhead() > y + height - padBottom)
				break;
		}
		
		g.translate(0, super.getAhead());

		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		g.setColor(color);
		g.setFont(font);
	}
	
	public final void updateLayout()
	{
		// enable move notifications within the list
		super.enableNotifyOnMove(true);

		// Missing styles fall back to the base style: the header uses the selected style's font,
		// the footer the base style's font, and rows use the base style for both their normal and
		// selected look.
		if (style != null)
			footerFont = style.getFont();
		else
			footerFont = Font.getDefaultFont();
		
		if (selectedStyle != null)
			headerFont = selectedStyle.getFont();
		else
		{
			selectedStyle = style;
			headerFont = footerFont;
		}
		
		MenuItem			item;
		int 				i, top, textWidth;
		boolean				leftAligned;

		if (itemStyle == null)
			itemStyle = style;
		if (lineStyle == null)
			lineStyle = style;
		
		leftAligned = (alignment == 0);
		// Row border is borderWidth - 1 for left-aligned lists with a border wider than 1, else 1.
		int fillSpace = (leftAligned && borderWidth > 1) ? (borderWidth - 1) : 1;

		itemMaxWidth = 0;
		itemHeight = 0;
		for (i = 0; i < items.size(); i++)
		{
			item = (MenuItem) items.elementAt(i);
			item.setStyle(itemStyle);
			item.setSecondaryStyle(lineStyle);
			item.setCentered(leftAligned);
			item.setBorder(fillSpace);
			// Width and height -1 let the item size itself in computeLayout before the widest and
			// tallest values are taken.
			item.setBounds(0, 0, -1, -1);
			if (leftAligned)
				item.setPadding(itemPadding, itemPadding, itemPadding * 3, itemPadding * 3);
			item.setIconGap(itemPadding);
			item.setExtraHeight(spacing);
			item.computeLayout();

			// itemMaxWidth and itemHeight end as the widest and tallest measured row; every row is
			// later given that same height.
			if (item.getWidth() > itemMaxWidth)
				itemMaxWidth = item.getWidth();
			if (item.getHeight() > itemHeight)
				itemHeight = item.getHeight();
		}
		
		// Automatic width: padding 4 on each side and a widest row of 80 give 88, capped by
		// maxWidth; if no row has a positive width, 100 is assumed for the rows.
		if (width == -1)
		{
			if (itemMaxWidth <= 0)
				itemMaxWidth = 100;
			top = padLeft + itemMaxWidth + padRight;
			if (maxWidth > -1 && top > maxWidth)
				width = maxWidth;
			else
				width = top;
		}
		textWidth = width - (padLeft + padRight);
		// Texts are rewrapped only when more than 20 pixels are available; otherwise the previous
		// lines are kept.
		if (textWidth > 20)
		{
			if (header != null)
				headerLines = TextWrapper.wrap(header, headerFont, textWidth, textWidth);
			else
				headerLines = null;

			if (footer != null)
				footerLines = TextWrapper.wrap(footer, footerFont, textWidth, textWidth);
			else
				footerLines = null;
		}

		// When Layout.reversed is set rows start at the left padding edge; otherwise their right
		// edges line up at the right padding edge.
		if (Layout.reversed)
			top = x + padLeft;
		else
			top = x + width - padRight;
		for (i = 0; i < items.size(); i++)
		{
			item = (MenuItem) items.elementAt(i);

			// alignment 0 gives every item the width of the widest one
			if (alignment == 0)
			{
				if (Layout.reversed)
					item.setBounds(top, 0, itemMaxWidth, itemHeight);
				else
					item.setBounds(top - itemMaxWidth, 0, itemMaxWidth, itemHeight);
			}
			else
			{
				if (Layout.reversed)
					item.setBounds(top, 0, item.getWidth(), itemHeight);
				else
					item.setBounds(top - item.getWidth(), 0, item.getWidth(), itemHeight);
			}

			item.setMaxWidth(textWidth);
		}
		
		// Total content height, e.g. padding 4 and 4, two header lines of 12 plus spacing 2, no
		// footer and three rows of 20 with spacing 2 give 4 + 26 + 66 + 4 = 100.
		top = padTop
			+ (headerLines != null ? headerLines.size() * headerFont.getHeight() + spacing : 0)
			+ (footerLines != null ? footerLines.size() * footerFont.getHeight() : 0)
			+ (items.size() * (itemHeight + spacing))
			+ padBottom;
		
		if (height == -1)
		{
			if (maxHeight > -1 && top > maxHeight)
				height = maxHeight;
			else
				height = top;
		}
		
		// Content taller than the box turns on scrolling over the padded content and view heights,
		// stepping one row plus spacing at a time.
		if (top > height)
		{
			scrollable = true;
			super.start(top - (padTop + padBottom), height - (padTop + padBottom), itemHeight + spacing, true);
		}
		else
			super.reset();
		
		if (bottomY >= 0)
			y = bottomY - height;
		else
			bottomY = y + height;

		contentHeight = (headerLines != null ? headerLines.size() * headerFont.getHeight() + spacing : 0)
						+ (footerLines != null ? footerLines.size() * footerFont.getHeight() : 0);

		centerX = x + width / 2;
		centerY = y + height / 2;
		halfItemHeight = itemHeight / 2;

		// update other layout values
		super.updateLayout();

		// The bar is inset by half the style's right value plus the border, and sits half the
		// bottom padding above the border.
		fillSpace = (style == null ? 0 : style.getRight() / 2) + borderWidth;
		top = padLeft + padRight;

		progressX = fillSpace;
		progressTrackWidth = width - (2 * fillSpace + top / 2);
		progressY = height - (borderWidth + padBottom / 2);
		
		dirty = false;
	}

	public final boolean keyReleased(int keyCode, int gameAction)
	{
		if (!visible)
			return false;
		
		// The first key with no selection only selects row 0 and brings it into view; it moves no
		// further.
		if (selectedIndex < 0 && items.size() > 0)
		{
			selectedIndex = 0;
			if (super.hasAhead())
				super.adjustIfOutside(contentHeight + spacing, contentHeight + spacing + itemHeight);
			else
				super.applyBounds();
				
			return true;
		}
		
		if (gameAction == Canvas.UP)
		{
			if (selectedIndex > 0)
			{
				int	top = itemHeight + spacing;
				// ahead is how far the selected row's top lies below the scroll offset:
				// contentHeight 10, spacing 2, row 20, index 3 and offset 60 give 78 - 60 = 18,
				// less than the step of 22, so the slider advances by 4.
				int ahead = contentHeight + spacing + (selectedIndex * top) - super.getAhead();
				selectedIndex--;
				if (ahead < top && super.hasAhead())
					super.advance(top - ahead);
				else
					Layout.applyBoundsTo(x, y, width, height);
			}
			else
				super.advance(super.getStep());
			return true;
		}
		else if (gameAction == Canvas.DOWN)
		{
			int remain = items.size() - selectedIndex - 1;
			int step = itemHeight + spacing;
			// hidden is the remaining rows' height less spacing and getBehind: with 5 rows, index
			// 1, step 22, spacing 2 and getBehind 40 it is 66 - 2 - 40 = 24, not below one step,
			// so bounds are just reapplied.
			int hidden = (remain * step) - spacing - super.getBehind();
			if (selectedIndex < items.size() - 1 && super.getBehind() < (items.size() - 1) * step - spacing)
			{
				selectedIndex++;
				if (hidden < step && super.hasBehind())
					super.retreat(step - hidden);
				else
					super.applyBounds();
			}
			else
				super.retreat(super.getStep());
			
			return true;
		}
		else if (selectedIndex >= 0)
		{
			if (Layout.isForwardKey(keyCode, gameAction))
			{
				fireEvent(new Integer(selectedIndex));

				return true;
			}
		}
		
		if (Layout.isBackKey(keyCode))
		{
			hide();

			return true;
		}

		return false;
	}
	
	public final boolean keyRepeated(int keyCode, int gameAction)
	{
		if (!visible)
			return false;
			
		// Only repeated up and down keys act, reusing the release logic so a held key moves one
		// row per repeat.
		if (gameAction != Canvas.UP && gameAction != Canvas.DOWN)
			return false;

		return keyReleased(keyCode, gameAction);
	}
	
	public final boolean pointerPressed(int x, int y)
	{
		if (!visible)
			return false;
		
		// The hit test works in content coordinates: the pointer y plus the scroll offset is
		// matched against each row's band, which begins half the spacing below the header area and
		// reaches one spacing above the row.
		if (y >= this.y + padTop && y <= bottomY - padBottom)
		{
			int scrolledY = y + getAhead();
			int top = this.y + contentHeight + padTop + (spacing / 2);

			MenuItem	item;

			for (int n = 0; n < items.size(); n++)
			{
				item = (MenuItem) items.elementAt(n);
				if (x >= item.getX() && x <= item.getX() + width && scrolledY >= top - spacing && scrolledY <= top + itemHeight)
				{
					selectedIndex = n;
					// Stores the pressed row's band in screen coordinates for the release and drag
					// checks.
					pressTop = top - (spacing + getAhead());
					pressBottom = pressTop + itemHeight + spacing;
					applyBounds();
					pressY = y;
					break;
				}
				
				top += itemHeight + spacing;
				pressY = -1;
			}
		}
		
		// The press is always passed on for scrolling and reported as handled while the list is
		// visible.
		super.pointerPressed(x, y);
		
		return true;
	}

	public final boolean pointerReleased(int x, int y)
	{
		if (!visible)
			return false;
		
		if (selectedIndex >= 0)
		{
			MenuItem	item = (MenuItem) items.elementAt(selectedIndex);

			// A release fires the row only if it lands inside the pressed row's band; the
			// selection is cleared either way.
			if (y >= pressTop && y <= pressBottom &&
				x >= item.getX() && x <= item.getX() + width)
			{
				fireEvent(new Integer(selectedIndex));
			}
		}
		
		selectedIndex = -1;

		applyBounds();
		super.pointerReleased(x, y);

		return true;
	}

	public final boolean pointerDragged(int x, int y)
	{
		if (!visible)
			return false;
		
		int				delta = 0;

		if (selectedIndex >= 0)
		{		
			MenuItem	item = (MenuItem) items.elementAt(selectedIndex);

			// Dragging outside the list, outside the pressed row, more than half a row height from
			// the press point or sideways beyond the row drops the highlight, so the later release
			// fires nothing.
			if (y < this.y + padTop || y > bottomY ||
				y < pressTop || y > pressBottom ||
				y < pressY - halfItemHeight || y > pressY + halfItemHeight ||
				x < item.getX() || x > item.getX() + width)
			{
				selectedIndex = -1;
			}
		}

		boolean handled = super.pointerDragged(x, y);
		if (!handled)
			applyBounds();

		return true;
	}

	public final void clearProgress()
	{
		progressMax = 0;
		progress = 0;
		updateProgress();
	}

	public final void setProgressMax(int value)
	{
		progressMax = value;
		updateProgress();
	}
	
	public final void setProgress(int value)
	{
		progress = value;
		updateProgress();
	}
	
	private final void updateProgress()
	{
		// A positive maximum scales directly, e.g. progress 3 of 4 on a 200 track gives 150; a
		// negative maximum repeats, e.g. progress 5120 gives 5120 * 200 / 10240 = 100 and 10240
		// wraps back to 0.
		if (progressMax == 0)
			progressWidth = 0;
		else if (progressMax < 0)
			progressWidth = ((progress % 10240) * progressTrackWidth) / 10240;
		else
			progressWidth = (progress * progressTrackWidth) / progressMax;
		
		// Repaints only when visible and laid out, since the track width comes from the last
		// layout.
		if (visible && !dirty)
			BaseScreen.repaintRegion(x, y + progressY, width, y + progressY);
	}
}
