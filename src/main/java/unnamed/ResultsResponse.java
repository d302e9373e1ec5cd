/*
 * Collects the tracks returned in a results reply and lets callers test for and read them by
 * index.
 */
package unnamed;

import java.util.Vector;

public final class ResultsResponse extends Measurable {
    
    private Vector tracks;
    
    public ResultsResponse() {
        tracks = new Vector();
    }
    
    public final int size() {
        return 4;
    }
    
    public final boolean hasTracks() {
        return tracks.size() > 0 ? true : false;
    }
    
    public final void addTrack(Track track) {
        tracks.addElement(track);
    }
    
    public final Track getTrack(int index) {
        // An index outside 0 to count - 1 throws ArrayIndexOutOfBoundsException from
        // Vector.elementAt.
        return (Track)tracks.elementAt(index);
    }
}
