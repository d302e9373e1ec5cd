/*
 * Lays out a markup string into lines of positioned items inside a scrollable widget, paints the
 * lines that fall in the viewport, and moves focus between link items by keys and by pointer.
 * Setters only set dirty, and paint calls updateLayout when dirty is set. updateLayout builds the
 * lines through ShamlParser.buildLayout, records every line height, registers hit areas and starts
 * scrolling when the content is taller than the widget. paint and adjustIfOutside work out the
 * visible line range, and key navigation searches only inside that range. An activated link either
 * scrolls to a line or is passed on through fireEvent.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RichTextField extends ValueSlider {

    private String  text;
    private Font    font;
    /**
     * Falls back to the widget style when layout runs; its line metric sets the pointer drag
     * tolerance.
     */
    private TextMetrics baseStyle;
    private TextMetrics activeStyle;
    private TextMetrics disabledStyle;
    private TextMetrics highlightStyle;
    /**
     * Widget centre, used as the anchor for the background image; centerX also horizontally
     * centres images and buttons during layout.
     */
    private int     centerX;
    private int     centerY;
    /**
     * A value of -1 means no cap when width or height is sized from the content.
     */
    private int     maxWidth  = -1;
    private int     maxHeight = -1;
    private int     viewportHeight;   // visible content height (height minus vertical margins)
    /**
     * Y of the last press; a drag further than pointerSlop from it cancels the pressed item.
     */
    private int     lastPointerY;
    private int     pointerSlop;
    /**
     * Vertical extent of the pressed item in unscrolled content coordinates, compared against the
     * drag y plus the scroll offset.
     */
    private int     focusTop;
    private int     focusBottom;
    private int     bottomBound;      // y + height - padBottom (pointer drag bound)
    /**
     * Each element is a Vector of LayoutItems for one line; null when the parser returned no
     * lines.
     */
    private Vector  lines;
    private int     lineCount;       // number of laid-out lines
    private int     contentHeight;       // total content height including vertical margins
    /**
     * Indexed like lines; their sum plus the top and bottom padding gives contentHeight.
     */
    private int[]   lineHeights;
    private SelectableLabel focusedItem   = null;
    /**
     * Both stay -1 while no item has key focus; pointer presses also reset them to -1.
     */
    private int     focusedLine;            // line index of focused item
    private int     focusedIndex;            // elementAt index of focused item within its line
    /**
     * Inclusive range of lines touching the viewport, refreshed by paint and adjustIfOutside and
     * bounding every key focus search.
     */
    private int     firstVisibleLine;
    private int     lastVisibleLine;
    /**
     * Holds rectangles in unscrolled content coordinates, so lookups add the scroll offset to the
     * pointer y.
     */
    private ScreenStack hitMap        = new ScreenStack();
    private boolean linksChecked;           // set on first paint with content
    private boolean active             = true;
    private boolean editable;
    private boolean borderEnabled;
    private int     borderWidth;

    public final void setEditable (boolean value) { editable = value; }
    /**
     * Keeps the focused item's selected state in step with the widget's active state.
     */
    public final void setActive            (boolean active)            { this.active = active; if (focusedItem != null) { focusedItem.setSelected(active); applyBounds(); } }
    /**
     * Clears the selected flag on every link in every line, but leaves focusedItem and its indices
     * as they are.
     */
    public final void resetSelection() {
        setActive(false);
        if (lines == null) return;
        int lineCount = lines.size();
        for (int li = 0; li < lineCount; li++) {
            Vector line = (Vector) lines.elementAt(li);
            for (int ei = 0; ei < line.size(); ei++) {
                Object el = line.elementAt(ei);
                if (el instanceof SelectableLabel) {
                    SelectableLabel link = (SelectableLabel) el;
                    link.setSelected(false);
                }
            }
        }
    }

    public final boolean isActive                    ()                       { return active; }
    public final void    setBorder (boolean enable, int width)              { borderEnabled = enable; borderWidth = width; }
    public final int     getContentHeight                       ()                       { return contentHeight; }
    /**
     * Each setter only marks the layout dirty; the rebuild happens on the next paint.
     */
    public final void    setText                (String text)         { this.text = text; dirty = true; }
    public final void    setBaseStyle             (TextMetrics style)    { this.baseStyle = style; dirty = true; }
    public final void    setActiveStyle                (TextMetrics style)    { this.activeStyle = style; dirty = true; }
    public final void    setDisabledStyle       (TextMetrics style)    { this.disabledStyle = style; dirty = true; }
    public final void    setHighlightStyle        (TextMetrics style)    { this.highlightStyle = style; dirty = true; }

    public final void paint(Graphics g) {
        // Layout must exist before painting because the line heights and visible range come from
        // it.
        if (dirty) updateLayout();
        // The caller's clip, colour and font are saved here and restored after the content is
        // drawn.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int savedColor = g.getColor();
        Font  savedFont  = g.getFont();
        g.setClip(x, y, width, height);
        if (background != null) {
            g.drawImage(background, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        } else if (style != null && style.hasFillColor()) {
            g.setColor(style.getFillColor());
            g.fillRect(x, y, width, height);
        }
        super.paint(g);
        // The content clip is inset horizontally by padLeft + padRight and vertically by
        // padTop + padBottom, which are the same insets used by layout.
        g.setClip(padLeft + x, padTop + y, width - (padLeft + padRight), height - (padTop + padBottom));
        if (style != null && style.hasTextColor()) { g.setColor(style.getTextColor()); }

        // Items were placed in unscrolled coordinates, so shifting up by the scroll offset draws
        // them at their scrolled positions; the shift is undone after the lines.
        g.translate(0, -super.getAhead());
        g.setFont(font);
        int accum = 0;
        if (lines != null) {
            // Skip lines above viewport, still painting lines holding a single box
            int li;
            for (li = 0; accum + lineHeights[li] < super.getAhead(); accum += lineHeights[li], li++) {
                Vector line = (Vector) lines.elementAt(li);
                if (line.size() == 1 && line.elementAt(0) instanceof RoundedBox) {
                    RoundedBox box = (RoundedBox)  line.elementAt(0);
                    box.paint(g);
                }
            }
            this.firstVisibleLine = li;
            // Paint only lines within viewport
            for (; li < lineCount; li++) {
                Vector line = (Vector) lines.elementAt(li);
                for (int ei = 0; ei < line.size(); ei++) {
                    ((LayoutItem) line.elementAt(ei)).paint(g);
                }
                accum += lineHeights[li];
                if (accum > super.getAhead() + viewportHeight) { li++; break; }
            }
            // Without a break li equals lineCount here, so the last visible line is the last line.
            this.lastVisibleLine = li - 1;
        }

        g.translate(0, super.getAhead());
        g.setClip(clipX, clipY, clipW, clipH);
        g.setFont(savedFont);
        // Draws a two-pixel frame, one rectangle inside the other, with its width taken from
        // borderWidth when that is positive, else from the widget width.
        if (active && borderEnabled) {
            int width_ = (borderWidth > 0 ? borderWidth : width) - 1;
            g.setColor(AppConfig.getResources().getSection((byte) 1).getTextColor());
            g.drawRect(x, y, width_, height - 1);
            g.drawRect(x + 1, y + 1, width_ - 2, height - 3);
        }
        g.setColor(savedColor);
        // Auto-focus the first visible link on first paint, unless pointer input is used.
        if (lines != null && !linksChecked) {
            // updateLayout clears this flag, so each relayout allows one more auto-focus.
            linksChecked = true;
            if (!BaseScreen.supportsPointerMotion()) focusForward(firstVisibleLine, lastVisibleLine);
        }
    }

    public final synchronized void updateLayout () {
        super.enableNotifyOnMove(true);
        if   (style != null) { font = style.getFont(); }
        else               font = Font.getDefaultFont();
        // Missing base and active styles fall back to the widget style; without either, pointerSlop
        // below is one font line.
        if   (baseStyle == null)                  baseStyle = style;
        if   (activeStyle  == null)        activeStyle = style;
        super.reset();
        // Only the indices are cleared; focusedItem keeps its reference.
        focusedLine  = -1;
        focusedIndex = -1;
        linksChecked = false;
        // Hit areas are registered again below as the items are placed.
        hitMap.clear();

        // For example, padding 4 and 4 around text 100 wide gives 108, which becomes 80 if
        // maxWidth is 80.
        if (width == -1 && text != null) { // width taken from the text, capped by maxWidth
            int w = padLeft + font.stringWidth(text) + padRight;
            width = (maxWidth > -1 && w > maxWidth) ? maxWidth : w;
        }
        // Starts at the vertical padding, and each line height is added to it below.
        int contentHeight = padTop + padBottom;
        if (text != null) {
            firstVisibleLine = 0;
            try {
                // Lines are broken to the inner width. An empty result is stored as null so that
                // painting and navigation skip it. When text is null, lines keeps its previous
                // value.
                lines = ShamlParser.buildLayout(text, width - (padLeft + padRight), style, baseStyle, activeStyle, disabledStyle, highlightStyle);
                if (lines != null && lines.size() == 0) lines = null;
            } catch (Throwable error) {
                // Any failure is shown as error text laid out the same way; if that fails too,
                // lines keeps its previous value.
                try {
                    lines = ShamlParser.buildLayout("Parsing exception: " + error.toString(), width - (padLeft + padRight), style, baseStyle, activeStyle, disabledStyle, highlightStyle);
                } catch (Throwable ignored) {  }
            }
        }
        // Uses the width after autosizing, so centred items follow the final width.
        this.centerX = x + width / 2;
        if (lines != null) {
            lineCount = lines.size();
            lineHeights = new int[lineCount];
            int leftEdge = x + padLeft;
            int rightEdge = x + width - padRight;
            int cursorY = y + padTop;
            int cursorX;
            // In reversed mode items flow from the left edge and the cursor moves right after each
            // item. Otherwise the cursor starts at the right edge and each item's width is
            // subtracted before it is placed: at edge 100, items 20 and 30 wide land at 80 and 50.
            if (Layout.reversed) cursorX = leftEdge; else cursorX = rightEdge;
            RoundedBox pendingHighlight = null;
            int pendingHighlightHeight = 0;
            for (int li = 0; li < lineCount; li++) {
                Vector line = (Vector) lines.elementAt(li);
                int lineHeight = 0;
                for (int ei = 0; ei < line.size(); ei++) {
                    LayoutItem item = (LayoutItem) line.elementAt(ei);
                    if (item instanceof RoundedBox) {
                        if (pendingHighlight == null) { pendingHighlight = (RoundedBox) item; pendingHighlightHeight = 0; }
                        else { pendingHighlightHeight += pendingHighlight.getHeight(); pendingHighlight.setFillHeight(pendingHighlightHeight); pendingHighlight = null; }
                    }
                    if (item.getHeight() > lineHeight) lineHeight = item.getHeight();
                    if (!Layout.reversed) cursorX = cursorX - item.getWidth();
                    if (item instanceof RoundedBox) {
                        // Boxes ignore the flow and sit at the left edge plus the highlight inset,
                        // so highlightStyle must be set whenever the markup yields boxes.
                        cursorX = leftEdge + highlightStyle.getLeft();
                    } else if (item instanceof ImageSprite || item instanceof Button) {
                        cursorX = centerX - item.getWidth() / 2;
                    }
                    item.place(cursorX, cursorY);
                    // Only buttons and links become pointer targets, with rectangles in unscrolled
                    // content coordinates.
                    if (item instanceof Button || item instanceof SelectableLabel) {
                        hitMap.add(cursorX, cursorY, cursorX + item.getWidth(),
                                       cursorY + item.getHeight(), item, 0);
                    }
                    if (Layout.reversed) cursorX = cursorX + item.getWidth();
                }
                // A line with no height, such as an empty one, still takes one font line.
                if (lineHeight == 0) lineHeight = font.getHeight();
                if (pendingHighlight != null) pendingHighlightHeight = pendingHighlightHeight + lineHeight;
                // Each new line restarts at its edge; inside an open highlight region the start is
                // pulled in by twice the highlight inset.
                if (Layout.reversed) cursorX = leftEdge + 2 * (pendingHighlight != null ? highlightStyle.getLeft() : 0);
                else cursorX = rightEdge - 2 * (pendingHighlight != null ? highlightStyle.getLeft() : 0);
                cursorY = cursorY + lineHeight;
                lineHeights[li] = lineHeight;
                contentHeight += lineHeight;
            }
        }
        this.contentHeight = contentHeight;
        // -1 means the height comes from the content, capped by maxHeight when that is set.
        if   (height == -1) {
            if (maxHeight > -1 && contentHeight > maxHeight) height = maxHeight;
            else                                                                   height = contentHeight;
        }
        this.viewportHeight = height - (padTop + padBottom);
        // Scrolling is set up only when the content overflows: the range is the content height
        // without padding, the page is the viewport and the step is one font line.
        if (contentHeight > height) {
            super.start(contentHeight - (padTop + padBottom), viewportHeight, font.getHeight(), true);
        }
        // Without a base style or widget style the drag tolerance is one font line.
        this.pointerSlop  = baseStyle != null ? baseStyle.getLineMetric() : font.getHeight();
        this.bottomBound  = y + height - padBottom;
        this.centerY      = y + height / 2;
        super.updateLayout();
        dirty = false;
        // For each line, the first checked toggle is reported through fireEvent, so every relayout
        // reports the current toggle states again.
        int lc = lines != null ? lines.size() : 0;
        for (int li = 0; li < lc; li++) {
            Vector line = (Vector) lines.elementAt(li);
            int ei = 0, es = line.size();
            for (; ei < es; ei++) {
                if (line.elementAt(ei) instanceof ToggleItem) {
                    ToggleItem toggle = (ToggleItem) line.elementAt(ei);
                    if (toggle.isChecked()) { fireEvent(toggle); break; }
                }
            }
        }
    }

    // key codes are game actions: 1 up, 2 left, 5 right, 6 down, 8 fire
    public final boolean keyReleased(int keyCode, int gameAction)                { if (gameAction == 8) { if (focusedItem != null && focusedLine <= lastVisibleLine && focusedLine >= firstVisibleLine) { followLink(focusedItem); return true; }
    else if (this.editable) { super.fireEvent(new Boolean(true)); return true; } }
    // A fire press that followed no link and had no editable handling falls through to moveFocus,
    // which enters the list only when nothing is focused. The superclass always gets the key
    // afterwards.
    if (gameAction == 8 ||  gameAction == 1 || gameAction == 6 || gameAction == 2 || gameAction == 5) { moveFocus(gameAction); } return super.keyReleased(keyCode, gameAction); }
    public final boolean pointerPressed  (int x,   int y)                   { super.pointerPressed(x, y); int focusChanged = 0;
    if (focusedItem != null) { focusedItem.setSelected(false);
    focusedLine  = -1; focusedIndex = -1;
    focusChanged = 1; }
    // The press position is converted to content coordinates by adding the scroll offset. Every hit
    // area belongs to a SelectableLabel (a Button is one too).
    this.focusedItem = (SelectableLabel) hitMap.find(x, y + super.getAhead()); if (focusedItem != null) {
        // The item's extent is saved for the drag checks. focusedLine and focusedIndex stay -1, so
        // a later key press treats the field as unfocused and re-enters the visible range.
        focusedItem.setSelected(true); focusTop = focusedItem.getTop(); focusBottom = focusTop + focusedItem.getHeight();
        focusChanged = 1; setActive(true);
    } else if (editable) { if (!this.active) { fireEvent(new Boolean(false)); } }
    // The y of the press is kept as the reference point for drag tolerance.
    lastPointerY = y; if (focusChanged != 0) { applyBounds(); } return true;
}
    /**
     * The item is deselected and cleared before followLink runs, so whatever handles the link sees
     * no pressed item. This method always returns false.
     */
    public final boolean pointerReleased (int x,   int y)                   { super.pointerReleased(x, y); if (focusedItem != null) { SelectableLabel selected = focusedItem; focusedItem.setSelected(false);
    this.focusedItem = null; applyBounds(); this.followLink(selected); } else if (editable) { if (active) fireEvent(new Boolean(true)); } return false; }
    /**
     * The pressed item is cancelled when the pointer leaves the padded content area, leaves the
     * item's extent, or moves vertically more than pointerSlop from the press. With slop 12 and a
     * press at 100, a drag to 113 cancels it.
     */
    public final boolean pointerDragged  (int x,   int y)                   { int repaintNeeded = 0;
    if (focusedItem != null && (y < padTop + this.y
            || y > bottomBound
            || y + super.getAhead() < focusTop
            || y + super.getAhead() > focusBottom
            || y < lastPointerY - pointerSlop
            || y > lastPointerY + pointerSlop
            || x < focusedItem.getLeft()
            || x > focusedItem.getLeft() + focusedItem.getWidth())) { focusedItem.setSelected(false);
    // Drag handling goes to the superclass; when it reports no drag, applyBounds runs here
    // instead.
    this.focusedItem = null; } else if (editable) { if (y < this.y || y >= this.y + height) fireEvent(null); } boolean drag = super.pointerDragged(x, y); if (!drag) applyBounds(); return true; }
    /**
     * Repeats paint's visible-range scan without drawing, so key navigation sees the right lines
     * after a scroll that happens before the next paint.
     */
    public final boolean adjustIfOutside (int from, int to) {
        boolean result = super.adjustIfOutside(from, to);
        // Recompute the visible line range for the new scroll position
        int accum = 0;
        if (lines != null) {
            int li = 0;
            for (; accum + lineHeights[li] < super.getAhead(); accum += lineHeights[li], li++) {}
            this.firstVisibleLine = li;
            for (; li < lineCount; li++) {
                accum += lineHeights[li];
                if (accum > super.getAhead() + viewportHeight) { li++; break; }
            }
            this.lastVisibleLine = li - 1;
            return result;
        }
        return result;
    }

    /**
     * Directions use the game-action codes listed above keyReleased. Up and down move between lines
     * within the visible range, and left and right move within the focused line.
     */
    private void moveFocus(int dir) {
        // Fire, down, right and left enter the list from the first visible line. Up enters from
        // the last visible line and searches upward.
        if (lines == null) return;
        if (focusedItem == null || focusedLine < 0 || focusedIndex < 0) {
            // No current focus — enter the list
            if (dir == 8 || dir == 6 || dir == 5 || dir == 2) {
                focusForward(firstVisibleLine, lastVisibleLine);
            } else if (dir == 1) {
                focusBackward(lastVisibleLine, firstVisibleLine);
            }
            return;
        }
        switch (dir) {
            // Down searches the following visible lines; if no link is found, focus stays put.
            case 6:
                focusForward(focusedLine + 1, lastVisibleLine);
                break;
            // Right moves to the next higher element index on the same line, and nothing happens
            // at the end of the line.
            case 5: {
                Vector line = (Vector) lines.elementAt(focusedLine);
                for (int i = focusedIndex + 1; i < line.size(); i++) {
                    if (line.elementAt(i) instanceof SelectableLabel) {
                        focusedItem.setSelected(false);
                        focusedItem = (SelectableLabel) line.elementAt(i);
                        focusedItem.setSelected(true);
                        focusedIndex = i;
                        applyBounds();
                        break;
                    }
                }
                break;
            }
            // Up searches the earlier visible lines, stopping at the first visible one.
            case 1:
                focusBackward(focusedLine - 1, firstVisibleLine);
                break;
            // Left moves to the next lower element index on the same line and does not wrap.
            case 2: {
                Vector line = (Vector) lines.elementAt(focusedLine);
                for (int i = focusedIndex - 1; i >= 0; i--) {
                    if (line.elementAt(i) instanceof SelectableLabel) {
                        focusedItem.setSelected(false);
                        focusedItem = (SelectableLabel) line.elementAt(i);
                        focusedItem.setSelected(true);
                        focusedIndex = i;
                        applyBounds();
                        break;
                    }
                }
                break;
            }
            default: break;
        }
    }

    /**
     * Scans from lineIdx down to firstLine and takes the lowest-index link on the first line that
     * has one. If no line has a link, or lineIdx is below firstLine, the current focus is kept.
     */
    private void focusBackward(int lineIdx, int firstLine) {
        if (lines == null) return;
        for (int li = lineIdx; li >= firstLine; li--) {
            Vector line = (Vector) lines.elementAt(li);
            for (int ei = 0; ei < line.size(); ei++) {
                if (line.elementAt(ei) instanceof SelectableLabel) {
                    if (focusedItem != null) focusedItem.setSelected(false);
                    focusedItem = (SelectableLabel) line.elementAt(ei);
                    focusedItem.setSelected(true);
                    focusedLine = li; focusedIndex = ei;
                    applyBounds();
                    return;
                }
            }
        }
    }

    /**
     * Runs the same search that an up key would run, without changing focus, to tell whether that
     * key would find a link.
     */
    public final boolean hasPreviousFocus() {
        if (lines == null) return false;
        // With valid focus the search starts one line above it; without focus it starts from the
        // last visible line, matching moveFocus.
        int searchFrom = (focusedItem != null && focusedLine >= 0 && focusedIndex >= 0) ? focusedLine - 1 : lastVisibleLine;
        int searchTo = firstVisibleLine;
        for (int li = searchFrom; li >= searchTo; li--) {
            Vector line = (Vector) lines.elementAt(li);
            int ei = 0, lineCount = line.size();
            for (; ei < lineCount; ei++) {
                if      (line.elementAt(ei) instanceof SelectableLabel) return true;
            }
        }
        return false;
    }

    /**
     * Scans from lineIdx up to lastLine and focuses the first link found. When none is found,
     * focus and the visible state are left unchanged.
     */
    private void focusForward (int lineIdx, int lastLine) {
        if (lines == null) return;
        for (int li = lineIdx; li <= lastLine; li++) {
            Vector line = (Vector) lines.elementAt(li);
            for (int ei = 0; ei < line.size(); ei++) {
                if (line.elementAt(ei) instanceof SelectableLabel) {
                    if (focusedItem != null) focusedItem.setSelected(false);
                    focusedItem = (SelectableLabel) line.elementAt(ei);
                    focusedItem.setSelected(true);
                    focusedLine = li; focusedIndex = ei;
                    applyBounds();
                    return;
                }
            }
        }
    }

    /**
     * An attribute value of "#n" scrolls so that line n is shown. Other values are reported through
     * notifyEvent. For example, with line heights 10, 12 and 14, "#2" asks for the range 22 to 36.
     * Line 0 and out-of-range or non-numeric targets do nothing.
     */
    private void followLink(SelectableLabel link) {
        String value = link.getAttributeValue();
        String name = link.getAttributeName();
        // Links without an attribute name or value do nothing when activated.
        if (name == null || value == null) return;
        if (value.startsWith("#")) {
            try {
                int targetLine = Integer.parseInt(value.substring(1));
                if (targetLine > 0 && targetLine < lineCount) {
                    int targetPeriod = 0;
                    for (int li = 0; li < targetLine; li++) targetPeriod += lineHeights[li];
                    super.adjustIfOutside(targetPeriod, targetPeriod + lineHeights[targetLine]);
                }
            } catch (NumberFormatException ignored) {   }
        } else {
            // The link itself is the event payload, so listeners read its attribute themselves.
            super.fireEvent(link);
        }
    }

    public final SelectableLabel getFocusedItem   () { return focusedItem; }

    /**
     * d is the diameter; the square bounding box is centred on cx, cy.
     */
    static void fillCircle   (Graphics g, int cx, int cy, int d) { g.fillArc(cx - (d >> 1), cy - (d >> 1), d, d, 0, 360); }

    /**
     * The outline is drawn on a d - 1 square because drawArc covers one pixel more than its width,
     * so it matches the area filled by fillCircle.
     */
    static void drawCircle   (Graphics g, int cx, int cy, int d) { g.drawArc(cx - (d >> 1), cy - (d >> 1), d - 1, d - 1, 0, 360); }

    /**
     * Values, when given, are substituted first; then every newline becomes a markup line break,
     * so "a\nb" turns into "a<br/>b". Text with no newline is returned as substituted.
     */
    public static String formatText(String text, Hashtable values) {
        StringBuffer result = new StringBuffer();
        String substituted = (values != null) ? Strings.substitute(text, values) : text;
        int lineIndex = substituted.indexOf('\n');
        if (lineIndex >= 0) {
            int start = 0;
            while ((lineIndex = substituted.indexOf('\n', start)) >= 0) { result.append(substituted.substring(start, lineIndex) + "<br/>"); start = lineIndex + 1; }
            result.append(substituted.substring(start, substituted.length()));
            return result.toString();
        }
        return substituted;
    }
}
