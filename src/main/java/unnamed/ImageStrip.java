/*
 * Draws a horizontal row of image items, one highlighted, with disabled items shown as a separator
 * image, and turns key and pointer input into selection changes and events. Items live in three
 * parallel vectors (normal image, selected image, enabled flag) that share an index. layout
 * measures the images and fixes the row's start, end, gap and vertical bounds. paint and the
 * pointer hit tests both depend on those values, so layout must run first; paint calls it whenever
 * the widget is dirty. Choosing an item sends fireEvent with its index as an Integer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageStrip extends ListenableWidget {
    
    // Members
    // -------------------------------------------------
    
    private int centerX, centerY;
    
    /**
     * Normal images, one per item; selectedImages and enabled run parallel to this at the same
     * index.
     */
    private Vector images = new Vector();
       
    private Vector selectedImages = new Vector();
    
    private Vector enabled = new Vector();
    
    /**
     * Count of true entries in enabled, kept in step by addItem and setItemEnabled.
     */
    private int enabledCount = 0;
    
    private Image separator;
    
    /**
     * Index of the highlighted item; -1 means none, which a pointer release or a drag off the item
     * sets.
     */
    private int selectedIndex;
    
    /**
     * Horizontal span of the item hit by the last press; a release fires only when it lands inside
     * this span.
     */
    private int dragStartX, dragEndX;
    
    /**
     * Left edge of the first item and right end of the row, set by layout and used by paint and
     * pointerPressed.
     */
    private int currentX, endX;
    
    private int gap;
    
    /**
     * Lower edge of the strip; negative means not yet fixed, and layout then derives it from y
     * plus height.
     */
    private int bottom = -1;
    
    // Editing
    // -------------------------------------------------
    
    public final void setBottom(int y) {
        this.bottom = y;
        this.dirty = true;
    }
    
    
    /**
     * A pair with a null image is dropped silently, so the three vectors always grow together and
     * stay index-aligned.
     */
    public final void addItem(Image normal, Image selected) {
        if (normal != null && selected != null) {
            this.images.addElement(normal);
            this.selectedImages.addElement(selected);
            this.enabled.addElement(new Boolean(true));
            ++this.enabledCount;
        }
    }
    
    
    /**
     * An in-range but disabled index moves the selection to the first enabled item, or leaves it
     * unchanged if none is enabled; an out-of-range index such as -1 is stored as given.
     */
    public final void setSelected(int index) {
        if (index >= 0 && index < this.enabled.size()) {
            Boolean check = (Boolean)this.enabled.elementAt(index);
            if (!check.booleanValue()) {
                for (int i = 0; i < this.enabled.size(); ++i) {
                    check = (Boolean)this.enabled.elementAt(i);
                    if (check.booleanValue()) {
                        this.selectedIndex = i;
                        break;
                    }
                }
                return;
            }
        }
        this.selectedIndex = index;
    }
    
    /**
     * Enables/disables an item in the strip.
     */
    public final void setItemEnabled(int index, boolean enable) {
        // Only a real change of state moves enabledCount, so disabling an item twice counts once.
        if (index >= 0 && index < this.enabled.size()) {
            boolean wasEnabled = ((Boolean)this.enabled.elementAt(index)).booleanValue();
            this.enabled.setElementAt(new Boolean(enable), index);
            if (wasEnabled && !enable) {
                --this.enabledCount;
            } else if (!wasEnabled && enable) {
                ++this.enabledCount;
            }
        }
    }
    
    
    public final int getEnabledCount() {
        return this.enabledCount;
    }
    
    
    public final void setSeparator(Image separator) {
        this.separator = separator;
    }
    
    
    // Render
    // -------------------------------------------------
    
    public final void paint(Graphics canvas) {
        
        // Positions, gap and centre come from layout, so it must run before anything is drawn.
        if (this.dirty) {
            layout();
        }
        
        // Cache state
        int clip[] = { 
            canvas.getClipX(), 
            canvas.getClipY(), 
            canvas.getClipWidth(), 
            canvas.getClipHeight(), 
        };
        // Clip, colour and font are saved here and restored at the end, so the caller's Graphics
        // state is left as it was.
        int color = canvas.getColor();
        Font font = canvas.getFont();
        
        // Clip to the component bounds for the background
        canvas.setClip(this.x, this.y, this.width, this.height);
        
        if (this.background != null) {
            canvas.drawImage(this.background, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.style != null) {
            canvas.setColor(this.style.getFillColor());
            canvas.fillRect(this.x, this.y, this.width, this.height);
        }
      
        // Set the clip of the canvas correctly now for rendering
        canvas.setClip(this.x + this.padLeft, this.y + this.padTop, 
                            this.width - (this.padLeft + this.padRight), 
                            this.height - (this.padTop + this.padBottom));
        
        int xOffset = currentX;
        int imgOffset;
        Image image;
        for (int i = 0; i < this.images.size(); ++i) {
            image = (Image)this.images.elementAt(i);
            if (!((Boolean)this.enabled.elementAt(i)).booleanValue()) {
                // A disabled item shows the separator centred on the item's slot: a 10-pixel
                // separator over a 30-pixel image gives imgOffset -20, so it is drawn at xOffset +
                // 10. A separator must be set once any item is disabled.
                imgOffset = this.separator.getWidth() - image.getWidth();
                canvas.drawImage(this.separator, xOffset - (imgOffset / 2), this.centerY, 
                                 Graphics.LEFT | Graphics.VCENTER);
            } else if (this.selectedIndex == i) {
                // The selected image is centred on the normal image's slot the same way, so a
                // wider highlight spreads equally to both sides.
                imgOffset = ((Image)this.selectedImages.elementAt(i)).getWidth() - image.getWidth();
                canvas.drawImage((Image)this.selectedImages.elementAt(i), xOffset - (imgOffset / 2), this.centerY, 
                                 Graphics.LEFT | Graphics.VCENTER);
            } else {
                canvas.drawImage(image, xOffset, this.centerY, 
                                 Graphics.LEFT | Graphics.VCENTER);
            }
            // The step always uses the normal image's width, so spacing does not change with
            // selection or enabling.
            xOffset += image.getWidth() + this.gap;
        }
        
        // Reset the canvas state
        canvas.setClip(clip[0], clip[1], clip[2], clip[3]);
        canvas.setColor(color);
        canvas.setFont(font);
    }
    
    
    public final void layout() {        
        // 1. Get the width of all the images
        int totalWidth = 0;
        // The height covers both image sets, so a taller selected image still fits.
        int maxHeight = 0;
        Image image, selImage;
        for (int i = 0; i < this.images.size(); ++i) {
            image = (Image)this.images.elementAt(i);
            selImage = (Image)this.selectedImages.elementAt(i);
            totalWidth += image.getWidth();
            if (image.getHeight() > maxHeight) {
                maxHeight = image.getHeight();
            }
            if (selImage.getHeight() > maxHeight) {
                maxHeight = selImage.getHeight();
            }
        }
        
        // A width of -1 means fit to content: the strip grows to the images plus padding, and gap
        // keeps its earlier value, 0 at first.
        if (this.width == -1) {
            this.width = totalWidth + this.padLeft + this.padRight;
            this.currentX = this.x + this.padLeft;
            this.endX = this.currentX + totalWidth;
        } else {
            // 2. Get the gap left
            this.gap = (this.width - totalWidth) / this.images.size();
            // With a fixed width, spare space is split into one gap per item, with half a gap
            // before the first: width 200 and three 40-pixel images give gap (200 - 120) / 3 = 26,
            // currentX = x + 13 and endX = currentX + 198. This path needs at least one image,
            // since the gap divides by the count.
            this.currentX = this.x + (this.gap / 2);
            this.endX = this.currentX + totalWidth + (this.images.size() * this.gap);
        }
        
        if (this.height == -1) {
            this.height = maxHeight + this.padTop + this.padBottom;
        } 
        // A set bottom anchors the strip, so y is recomputed upward from it; otherwise bottom
        // follows from y.
        if (this.bottom >= 0) {
            this.y = this.bottom - this.height;
        } else {
            this.bottom = this.y + this.height;
        }
        
        // 3. Center the component
        this.centerX = this.x + (this.width / 2);
        this.centerY = this.y + (this.height / 2);
        
        this.dirty = false;
    }
    
    
    // Input
    // -------------------------------------------------    

    /**
     * Moves the current selection forward or back.
     */
    public final boolean keyRepeated(int keyCode, int gameAction) {
        // Only held left and right keys repeat the move; other repeats are not consumed.
        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            return keyReleased(keyCode, gameAction);
        } else {
            return false;
        }
    }

    /**
     * Moves the current selection forward or back.
     */
    public final boolean keyReleased(int keyCode, int gameAction) {
        boolean updated = false;
        // After a pointer release the selection is -1; any key first restores it to item 0 and
        // counts as handled, even if the key does nothing else.
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
            super.applyBounds();
            updated = true;
        }
        // The forward key reports the current index to listeners without moving the selection.
        if (Layout.isForwardKey(keyCode, gameAction)) {
            fireEvent(new Integer(this.selectedIndex));
            return true;
        } else if (gameAction == Canvas.LEFT && this.selectedIndex > 0) {
            // Left moves to the nearest enabled item on the left; if there is none, the selection
            // stays and the method falls through to return updated.
            for (int i = this.selectedIndex - 1; i >= 0; --i) {
                if (((Boolean)this.enabled.elementAt(i)).booleanValue()) {
                    this.selectedIndex = i;
                    super.applyBounds();
                    return true;
                }
            }
        }
        // Right mirrors left, scanning forward for the next enabled item.
        if (gameAction == Canvas.RIGHT && this.selectedIndex < (this.images.size() - 1)) {
            for (int i = this.selectedIndex + 1; i < this.images.size(); ++i) {
                if (((Boolean)this.enabled.elementAt(i)).booleanValue()) {
                    this.selectedIndex = i;
                    super.applyBounds();
                    return true;
                }
            }
        }
        return updated;
    }
    

    /**
     * Notifies when the pointer is pressed on the strip.
     */
    public final boolean pointerPressed(int x, int y) {
        // Hit testing walks the row as paint does, each item spanning its normal width with both
        // ends inclusive; gaps and disabled items never select.
        if (x >= currentX && x < endX) {
            // Get which icon is pressed
            int xOffset = currentX;
            for (int i = 0; i < this.images.size(); ++i) {
                int endX = xOffset + ((Image)this.images.elementAt(i)).getWidth();
                if (((Boolean)this.enabled.elementAt(i)).booleanValue()
                        && x >= xOffset && x <= endX) {
                    this.selectedIndex = i;
                    this.dragStartX = xOffset;
                    this.dragEndX = endX;
                    super.applyBounds();
                    break;
                }
                xOffset = endX + this.gap;
            }
        }
        // With nothing selected, the empty span 0 to -1 makes the x test in pointerReleased fail,
        // so no event fires.
        if (this.selectedIndex < 0) {
            this.dragStartX = 0;
            this.dragEndX = -1;
        }
        return true;
    }
    
    
    /**
     * Notifies when the pointer is released on the strip.
     */
    public final boolean pointerReleased(int x, int y) {
        // The event fires only when the release stays within the strip vertically and inside the
        // pressed item's span; either way the highlight is cleared and that span is repainted.
        if (y >= this.y + this.padTop && y <= this.bottom) {
            if (x >= this.dragStartX && x <= this.dragEndX) {
                fireEvent(new Integer(this.selectedIndex));
            }
        }
        this.selectedIndex = -1;
        Layout.applyBoundsTo(this.dragStartX, this.y, this.dragEndX - this.dragStartX, this.height);
        return true;
    }

    
    /**
     * This method is called when the pointer is dragged on the surface of 
     * this strip.
     */
    public final boolean pointerDragged(int x, int y) {
        // Moving outside the strip vertically, or outside the pressed item horizontally, drops the
        // highlight and repaints that item's span.
        if (this.selectedIndex >= 0) {
            if (y < this.y || y > this.bottom) {
                this.selectedIndex = -1;
                Layout.applyBoundsTo(this.dragStartX, this.y, this.dragEndX - this.dragStartX, this.height);
            } else if (x < this.dragStartX || x > this.dragEndX) {
                this.selectedIndex = -1;                
                Layout.applyBoundsTo(this.dragStartX, this.y, this.dragEndX - this.dragStartX, this.height);
            }
        }
        return true;
    }
    
}
