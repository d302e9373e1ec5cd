package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An inline item of a laid-out markup line: it knows its size, is placed at a position by the
 * text field that lays out the lines, and paints itself there.
 */
public abstract class LayoutItem {

	protected int x;
	protected int y;
	protected int width;
	protected int height;

	/**
	 * Paints the item at its placed position.
	 */
	public abstract void paint(Graphics g);

	/**
	 * Width and height are set by subclasses, as Button does in its constructor.
	 */
	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getLeft() {
		return x;
	}

	public final int getTop() {
		return y;
	}

	/**
	 * Moves the item's top-left corner to the given position.
	 */
	public final void place(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
