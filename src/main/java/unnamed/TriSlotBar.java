/*
 * Draws a bar with three slots, left, centre and right, each holding a string, an image or
 * nothing. The setters store into the slot array and mark the bar dirty. paint recomputes the
 * centre point and text top only when dirty, fills the background, and then draws each slot
 * aligned to its own edge inside the padding. Canvas clip, colour and font are saved before
 * drawing and restored afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The TriSlotBar is a three slot container. It can accept strings and images
 * in all three slots. 1 is the center.
 */
public final class TriSlotBar extends Layout { 

   
    private int centerX, centerY;
    private int textY;
    
    /**
     * Index 0 is drawn at the left padding, 1 at the centre and 2 at the right padding; paint
     * casts any non-string entry to Image.
     */
    private Object[] slots = new Object[3];
    
    public final void setSlotText(byte slot, String text) {
        // Any slot outside 0 to 2 writes the centre slot instead of failing.
        if (slot < 0 || slot > 2) {
            slot = 1;
        }
        this.slots[slot] = text;
        this.dirty = true;
    }
    
    
    public final void setSlotImage(byte slot, Image image) {
        // An out-of-range slot falls back to the centre slot, as for text.
        this.slots[slot < 0 || slot > 2 ? 1 : slot] = image;
        this.dirty = true;
    }
    
    
    public final void paint(Graphics canvas) {
        
        if (this.dirty) {
            this.centerX = this.x + (this.width / 2);
            this.centerY = this.y + (this.height / 2);
            // textY centres one text line vertically: with a height of 30 and a 14-pixel line, the
            // text top is y + 8. The line height comes from the style's line and base metrics, or
            // from the default font's height when there is no style.
            if (this.style != null)
                this.textY = this.y + ((this.height - (this.style.getLineMetric() + this.style.getBaseMetric())) / 2);
            else 
           this.textY = this.y + ((this.height - Font.getDefaultFont().getHeight()) / 2);
            this.dirty = false;
        }
        
        // Cache canvas state
        int clip[] = { 
            canvas.getClipX(), 
            canvas.getClipY(), 
            canvas.getClipWidth(), 
            canvas.getClipHeight(), 
        };
        int color = canvas.getColor();
        Font font = canvas.getFont();
        
        // Clip to the component bounds for the background
        canvas.setClip(this.x, this.y, this.width, this.height);
        
        if (this.background != null) {
            canvas.drawImage(this.background, this.centerX, this.centerY, 
                             Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.style != null) {
            canvas.setColor(this.style.getFillColor());
            canvas.fillRect(this.x, this.y, this.width, this.height);
        }
      
        // Set the clip of the canvas correctly now for rendering
        canvas.setClip(this.x + this.padLeft, this.y + this.padTop, 
                            this.width - (this.padLeft + this.padRight), 
                            this.height - (this.padTop + this.padBottom));
        
        // Without a style, text is drawn in whatever colour and font the caller's Graphics already
        // had.
        if (this.style != null) {
            canvas.setColor(this.style.getTextColor());
            canvas.setFont(this.style.getFont());
        }
        
        Object item;
        // Strings are placed by their top at textY, while images are centred on centerY, so text
        // and images line up by different reference points.
        if ((item = this.slots[0]) != null) {
            if (item instanceof String) {
                final String text = (String)item;
                canvas.drawString(text, this.x + this.padLeft, 
                                  this.textY, 
                                  Graphics.TOP | Graphics.LEFT);
            } else {
                canvas.drawImage((Image)item, this.x + this.padLeft, 
                                 this.centerY, 
                                 Graphics.LEFT | Graphics.VCENTER);    
            }
        }
        
        if ((item = this.slots[1]) != null) {
            if (item instanceof String) {
                final String text = (String)item;
                canvas.drawString(text, this.centerX, this.textY, 
                                  Graphics.TOP | Graphics.HCENTER);
            } else {
                canvas.drawImage((Image)item, this.centerX, this.centerY, 
                                 Graphics.HCENTER | Graphics.VCENTER);    
            }
        }
            
        if ((item = this.slots[2]) != null) {
            if (item instanceof String) {
                final String text = (String)item;
                canvas.drawString(text, this.x + this.width - this.padRight, 
                                  this.textY, 
                                  Graphics.TOP | Graphics.RIGHT);
            } else {
                canvas.drawImage((Image)item, this.x + this.width - this.padRight, 
                                 this.centerY, 
                                 Graphics.RIGHT | Graphics.VCENTER);    
            }
        }
        
        // Reset the canvas state
        canvas.setClip(clip[0], clip[1], clip[2], clip[3]);
        canvas.setColor(color);
        canvas.setFont(font);
    }
    
}
