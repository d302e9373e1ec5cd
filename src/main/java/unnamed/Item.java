/*
 * A mutable holder for one advert's image encoding, image address, link location and decoded
 * image. It is filled field by field through setters.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An advert: its image's encoding and address, the location it links to, and the loaded image.
 */
public final class Item {

    private String encoding;
    private String imageUrl;
    private String location;
    private Image image;
    
    /**
     * The options string is not stored, so every field stays null until its setter is called.
     */
    public Item(String options) {}
    
    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    
    public final void setLocation(String location) {
        this.location = location;
    }
    
    public final void setImage(Image image) {
        this.image = image;
    }
    
    public final String getEncoding() {
        return encoding;
    }
    
    public final String getImageUrl() {
        return imageUrl;
    }
    
    public final String getLocation() {
        return location;
    }
    
    public final Image getImage() {
        return image;
    }
}
