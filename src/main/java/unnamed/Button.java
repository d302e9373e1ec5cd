package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Markup button: a label in a filled rounded box. The style gives the fill colour (primary), the
 * text colour (third), the inner insets (left, top) and the corner arcs (right, bottom). While
 * selected it is drawn in the shared selection colours of SelectableLabel.
 */
public final class Button extends SelectableLabel {

	private TextMetrics style;

	public Button(String text, Font font, String primaryToken, String secondaryToken, TextMetrics style) {
		super(text, font, primaryToken, secondaryToken);
		this.style = style;
		// Size is fixed here. A text width of 40 with a left inset of 4 gives 48. Later text or
		// style changes do not resize it.
		this.width = font.stringWidth(text) + 2 * style.getLeft();
		this.height = font.getHeight() + 2 * style.getTop();
	}

	/**
	 * The value of the button's name attribute.
	 */
	public final String getName() {
		return getAttributeValue();
	}

	public final void paint(Graphics g) {
		boolean selected = SelectableLabel.isSelected(this);
		g.setColor(selected ? selectionColor : style.getFillColor());
		// Right and bottom act as the arc width and height.
		g.fillRoundRect(x, y, width, height, style.getRight(), style.getBottom());
		g.setColor(selected ? selectedTextColor : style.getTextColor());
		g.setFont(font);
		// The text sits at the left and top insets. The right and bottom margins come from
		// doubling those insets in the size.
		g.drawString(text, x + style.getLeft(), y + style.getTop(), Graphics.TOP | Graphics.LEFT);
	}
}
