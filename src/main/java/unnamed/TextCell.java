package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A component to draw text.
 */
public final class TextCell extends Component {

  /** Source of the text, if any. */
  private Artist label;

  /** Style for a focused cell. */
  private TextMetrics focusStyle;

  /** Horizontal padding around the text. */
  private int padding;

  /** Vertical padding around the text. */
  private int textPadding;

  /**
   * Constructs an instance with the specified styles.
   */
  public TextCell(TextMetrics style, TextMetrics focusStyle) {
    // The styles are not null-checked; paint reads focusStyle when focused and style when not.
    this.style = style;
    this.focusStyle = focusStyle;
  }

  /**
   * Draws the component.
   */
  public final void paint(Graphics g, boolean isFocused) {
    String text = null;

    // Highlight the background.
    if (isFocused) {
      g.setColor(focusStyle.getTextColor());
      // The 200-pixel overshoot hides the right rounded corners outside the clip.
      g.fillRoundRect(x, y, width + 200, height, focusStyle.getRight(),
          focusStyle.getBottom());
    } else {
      g.setColor(style.getFillColor());
      g.fillRoundRect(x, y, width + 200, height, 0,
          0);
    }

    if (label != null && ((text = label.getName()) != null)) {
      int x1;
      int align;
      if (Layout.reversed) {
        x1 = x + padLeft + padding;
        align = Graphics.LEFT;
      } else {
        x1 = x + width - (padRight + padding);
        align = Graphics.RIGHT;
      }
      // Padding is applied twice from the edge: once in x1 and once here.
      int x = x1;

      int y = this.y;

      if (Layout.reversed) {
        x += padding;
      } else {
        x -= padding;
      }

      Font f = style != null
                   ? style.getFont() : Font.getDefaultFont();
      g.setColor(style != null
                     ? style.getTextColor() : 0x00FFFFFF);

      // Truncate the text to fit the cell width.
      text = StringUtil.truncate(text, f, width - (padding << 1));

      g.setFont(f);
      // Center the text vertically.
      g.drawString(text, x, y + (height - f.getHeight()) / 2, align | Graphics.TOP);
    }
  }

  /**
   * Returns the cell height: the font height plus the vertical padding above and below.
   */
  public final int getHeight() {
    Font f = style != null
                 ? style.getFont()
                 : Font.getDefaultFont();
    return f.getHeight() + (textPadding << 1);
  }

  /**
   * Sets the text source of this cell.
   */
  public final void setTextSource(Artist label) {
    this.label = label;
  }

  /**
   * Sets the horizontal padding around the text.
   */
  public final void setPadding(int padding) {
    this.padding = padding;
    dirty = true;
  }

  /**
   * Sets the vertical padding around the text.
   */
  public final void setTextPadding(int padding) {
    textPadding = padding;
    dirty = true;
  }
}
