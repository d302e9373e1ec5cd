package unnamed;

import java.util.Vector;

/**
 * A section holds a list of add-on products.
 */
public final class Section extends Measurable {   
    
    /**
     * The list of items within the section.
     */
    private Vector items = new Vector();
        
    /**
     * This returns a fixed value, independent of the number of items added.
     */
    public final int size() {
        return 10;
    }
    
    public final void addItem(AddOnProduct item) {
        items.addElement(item);
    }
}
