package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holder for an entry's name, value, label and image.
 */
public final class Item {

    private String name;
    private String value;
    private String label;
    private Image image;
    
    /**
     * The options argument is ignored.
     */
    public Item(String options) {}
    
    public final void setName(String name) {
        this.name = name;
    }
    
    public final void setValue(String value) {
        this.value = value;
    }
    
    public final void setLabel(String label) {
        this.label = label;
    }
    
    public final void setImage(Image image) {
        this.image = image;
    }
    
    public final String getName() {
        return name;
    }
    
    public final String getValue() {
        return value;
    }
    
    public final String getLabel() {
        return label;
    }
    
    public final Image getImage() {
        return image;
    }
}
