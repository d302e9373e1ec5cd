package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Base of every widget: bounds, style, the four insets, an optional background image and the
 * dirty flag that tells a widget to recompute its layout on the next paint. Also holds the
 * static helpers the widgets share (layout direction, rounding, key tests, region repaint).
 */
public abstract class Layout {

    /** Layout direction: true means left-to-right (text anchored left from the left inset). */
    public static boolean reversed;

    protected int x;
    protected int y;
    /** -1 means "size to content". */
    protected int width;
    protected int height;
    protected TextMetrics style;
    /** Layout cache invalid; set by every bounds, padding or style change. */
    protected boolean dirty = true;
    protected Image background;
    // insets, in the order of setPadding
    protected int padTop;
    protected int padBottom;
    protected int padLeft;
    protected int padRight;

    public static void setReversed(boolean leftToRight) {
        reversed = leftToRight;
    }

    /** Rounds to the nearest int, halves away from zero. */
    public static int round(float value) {
        // A cast truncates toward zero, hence the split by sign: 2.5 gives 3, -2.5 gives -3, 2.4
        // gives 2. Out-of-range values saturate at the int limits.
        if (value < 0.0f) {
            return -(int) (-value + 0.5f);
        }
        return (int) (value + 0.5f);
    }

    /** True for the select key. */
    public static boolean isForwardKey(int keyCode, int gameAction) {
        // keyCode is ignored. Only the FIRE game action counts.
        return gameAction == Canvas.FIRE;
    }

    /** True for the device back or clear key. */
    public static boolean isBackKey(int keyCode) {
        // Without a canvas, no key counts as back. The cast requires the canvas to be a KeyCanvas.
        if (BaseScreen.baseCanvas == null) {
            return false;
        }
        KeyCanvas canvas = (KeyCanvas) BaseScreen.baseCanvas;
        return keyCode == canvas.getBackKey() || keyCode == canvas.getClearKey();
    }

    /** Repaints the given screen rectangle. */
    public static void applyBoundsTo(int x, int y, int width, int height) {
        BaseScreen.repaintRegion(x, y, width, height);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.dirty = true;
    }

    public void setPadding(int top, int bottom, int left, int right) {
        this.padTop = top;
        this.padBottom = bottom;
        this.padLeft = left;
        this.padRight = right;
        this.dirty = true;
    }

    public void setStyle(TextMetrics style) {
        this.style = style;
        this.dirty = true;
    }

    public TextMetrics getStyle() {
        return style;
    }

    public void setBackground(Image background) {
        // Does not mark the layout dirty.
        this.background = background;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Marks dirty even though only the position changes.
     */
    public void setX(int x) {
        this.x = x;
        this.dirty = true;
    }

    public void setY(int y) {
        this.y = y;
        this.dirty = true;
    }

    public int getWidth() {
        return width;
    }

    /** Overridden by rows that report a preferred height. */
    public int getHeight() {
        return height;
    }

    /** Repaints this widget's own rectangle (no relayout). */
    public void applyBounds() {
        // Repaints using the current bounds. A pending dirty relayout is not forced here.
        applyBoundsTo(x, y, width, height);
    }
}
