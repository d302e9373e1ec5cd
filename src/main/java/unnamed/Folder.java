package unnamed;

import java.util.Vector;

/**
 * A folder is a track reference that can hold child entries.
 */
public final class Folder extends TrackRef {
    
    private Vector children = new Vector();

    public Folder(final long id, final String name) {
        super(id, name);
    }
    
    public final void addChild(TrackInfo child) {
        children.addElement(child);
    }

    /**
     * Checks to see if this folder has any children.
     */
    public final boolean hasChildren() {
        // This is true once at least one child has been added.
        if(children.size() > 0){
            return true;
        }
        else{
            return false;
        }
    }
            
    /**
     * Obtains children of this folder if it has any.
     */   
    public final TrackInfo[] getChildren() {
        // Returns a copy, which is an empty array when the folder has no children.
        TrackInfo[] ci = new TrackInfo[children.size()];
        
        children.copyInto(ci);

        return ci;
    }
}
