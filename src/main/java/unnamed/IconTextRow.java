/*
 * Draws one list row for a Track: a background fill, a square icon slot, and text lines beside it.
 * paint fills the background, decodes the track's thumbnail into a cover once and stores it back
 * on the track, draws the icon under a narrowed clip, restores the clip, and then draws the
 * display name. The static Layout.reversed flag either puts the icon at the left edge with
 * left-anchored text after it, or at the right edge with right-anchored text before it. drawIcon
 * and drawLabels each compute that icon position on their own, so the two must stay in step.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconTextRow extends Component
{
	protected Track	track;
	private TextMetrics	selectedStyle;
	private Image	fallbackImage;
	private int	iconSize;
	protected int	horizontalPadding;
	protected int	verticalMargin;
	/**
	 * styles and texts are single-entry arrays handed to drawLabels; styles[0] is the normal
	 * style, and texts[0] is overwritten with the display name on each paint.
	 */
	protected TextMetrics[]	styles;
	protected String[]	texts;

	public IconTextRow(TextMetrics normalStyle, TextMetrics selectedStyle, int iconSize, Image fallbackImage)
	{
		this.style = normalStyle;
		this.selectedStyle = selectedStyle;
		this.iconSize = iconSize;
		this.fallbackImage = fallbackImage;
		this.styles = new TextMetrics[1];
		this.styles[0] = normalStyle;
		this.texts = new String[1];
	}

	public void paint(Graphics graphics, boolean selected)
	{
		this.drawBackground(graphics, selected);
		if (this.track != null)
		{
			if (this.track.getCover() == null && this.track.getThumbnail() != null)
			{
				this.track.setCover(StringUtil.decodeImage(this.track.getThumbnail()));
			}
			Image image = this.track.getCover();
			// drawIcon narrows the clip to the icon square with clipRect, so the clip is saved
			// here and restored before the labels, which lie outside that square.
			int[] clip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
			this.drawIcon(graphics, image);
			graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
			this.texts[0] = this.track.getDisplayName();
			this.drawLabels(graphics, this.texts, this.styles);
		}
	}

	protected final void drawLabels(Graphics graphics, String[] lines, TextMetrics[] lineStyles)
	{
		// Each line needs a matching style; if the lengths differ, nothing is drawn.
		if (lines.length != lineStyles.length)
		{
			return;
		}
		int i = sumFontHeights(lineStyles, lineStyles.length);
		int j;
		int k;
		// k is the text anchor: Graphics.LEFT (4) when reversed, with text starting one padding
		// after the icon, else Graphics.RIGHT (8), with text ending one padding before the icon.
		if (Layout.reversed)
		{
			j = this.x + this.padLeft + this.horizontalPadding;
			k = 4;
		}
		else
		{
			j = this.x + this.width - (this.padRight + this.horizontalPadding);
			k = 8;
		}
		int l;
		if (Layout.reversed)
		{
			l = j;
		}
		else
		{
			l = j - this.iconSize;
		}
		int i1 = this.y + this.verticalMargin;
		int j1;
		if (Layout.reversed)
		{
			j1 = l + (this.iconSize + this.horizontalPadding);
		}
		else
		{
			j1 = l - this.horizontalPadding;
		}
		for (int k1 = 0; k1 < lines.length; k1++)
		{
			TextMetrics screenstyle;
			Font font = (screenstyle = lineStyles[k1]) != null ? screenstyle.getFont() : Font.getDefaultFont();
			graphics.setColor(screenstyle != null ? screenstyle.getTextColor() : 16777215);
			String s;
			if ((s = lines[k1]) != null)
			{
				String s1 = StringUtil.truncate(s, font, this.width - (this.horizontalPadding << 1) - this.iconSize);
				graphics.setFont(font);
				// The block of all lines is centred in the height left after both margins, and
				// each line sits below the summed heights of the lines before it; e.g. height 40,
				// margin 4 and two 12-pixel fonts give (40-8-24)/2 = 4, so the lines start at y+8
				// and y+20.
				graphics.drawString(s1, j1, i1 + (this.height - 2 * this.verticalMargin - i) / 2 + sumFontHeights(lineStyles, k1), k | Graphics.TOP);
			}
		}
	}

	/**
	 * Sums the font heights of the first count styles, with a null style counting as the default
	 * font; count 0 gives 0.
	 */
	private static int sumFontHeights(TextMetrics[] lineStyles, int count)
	{
		int i = 0;
		for (int j = 0; j < count; j++)
		{
			TextMetrics style;
			Font font = (style = lineStyles[j]) != null ? style.getFont() : Font.getDefaultFont();
			i += font.getHeight();
		}
		return i;
	}

	protected final void drawBackground(Graphics graphics, boolean selected)
	{
		if (selected)
		{
			graphics.setColor(this.selectedStyle.getTextColor());
			graphics.fillRoundRect(this.x, this.y, this.width + 200, this.height, this.selectedStyle.getRight(), this.selectedStyle.getBottom());
		}
		else
		{
			graphics.setColor(this.style.getFillColor());
			graphics.fillRoundRect(this.x, this.y, this.width + 200, this.height, 0, 0);
		}
	}

	protected final void drawIcon(Graphics graphics, Image image)
	{
		int i;
		if (Layout.reversed)
		{
			i = this.x + this.padLeft + this.horizontalPadding;
		}
		else
		{
			i = this.x + this.width - (this.padRight + this.horizontalPadding);
		}
		int j;
		if (Layout.reversed)
		{
			j = i;
		}
		else
		{
			j = i - this.iconSize;
		}
		int k = this.y + this.verticalMargin;
		// clipRect intersects the current clip, so a cover larger than iconSize is cut to the icon
		// square.
		graphics.clipRect(j, k, this.iconSize, this.iconSize);
		if (image != null)
		{
			// The image is centred horizontally in the icon slot and vertically in the row height
			// less both margins; with no cover the fallback image is used, and with neither
			// nothing is drawn.
			graphics.drawImage(image, j + (this.iconSize - image.getWidth()) / 2, k + (this.height - 2 * this.verticalMargin - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}
		else if (this.fallbackImage != null)
		{
			graphics.drawImage(this.fallbackImage, j + (this.iconSize - this.fallbackImage.getWidth()) / 2, k + (this.height - 2 * this.verticalMargin - this.fallbackImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Returns the row height: the larger of the icon size and the primary
	 * style's font height, plus the vertical margins.
	 */
	public int getHeight()
	{
		Font font = this.style != null ? this.style.getFont() : Font.getDefaultFont();
		int i = font.getHeight();
		int val = 0;
		if (this.iconSize > i)
		{
			val = this.iconSize;
		}
		else
		{
			val = i;
		}
		// e.g. iconSize 32, font height 14 and margin 4 give 32 + 8 = 40.
		return val += 2 * this.verticalMargin;
	}

	/**
	 * Sets the item whose cover and name are drawn.
	 */
	public final void setTrack(Track track)
	{
		this.track = track;
	}

	/**
	 * Sets the horizontal padding around the icon and the text.
	 */
	public final void setHorizontalPadding(int horizontalPadding)
	{
		this.horizontalPadding = horizontalPadding;
		this.dirty = true;
	}

	/**
	 * Sets vertical inset between icon/text block and bounds.
	 */
	public final void setVerticalMargin(int verticalMargin)
	{
		this.verticalMargin = verticalMargin;
		this.dirty = true;
	}
}
