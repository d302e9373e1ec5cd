package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * This list model delivers an album head, group labels and the album's
 * tracks grouped by their group number.
 */
public final class ItemAdapter implements ListModel {    
    
    // Static
    // ------------------------------------------------- 
    
    /**
     * Model type for album items.
     */
    public static final int TYPE_ALBUM = 1;
    
    /**
     * Model type for track or song items.
     */
    public static final int TYPE_TRACK = 2;
    
    /**
     * Model type for lines of text.
     */
    public static final int TYPE_LINE = 3;
    
    
    // Members
    // ------------------------------------------------- 
    
    /**
     * The presentation renderer for each album.
     */
    private TweetItem albumView;
    
    /**
     * The presentation renderer for each track.
     */
    private NumberedItem trackView;
    
    /**
     * The presentation renderer for each text line.
     */
    private LabelItem textView;
    
    /**
     * The data model for the album.
     */
    private LyricsInfo playlist;
    
    /**
     * The list entries: the album, group labels and tracks.
     */
    private Object[] items;
    
    /**
     * All tracks of the current album in list order.
     */
    private Vector tracks;
    
    // Construction
    // -------------------------------------------------    
       
    public ItemAdapter(TextMetrics headerMetrics, TextMetrics labelMetrics,
                       TextMetrics entryMetrics, TextMetrics artistMetrics, 
                       TextMetrics textMetrics, TextMetrics lineMetrics,
                       Image artworkPlaceholder, 
                       int borderSize, int scoreSlot) {
        this.albumView = new TweetItem(headerMetrics, labelMetrics, 
                                       entryMetrics, artistMetrics,
                                       artworkPlaceholder,
                                       borderSize, scoreSlot);
        this.trackView = new NumberedItem(headerMetrics, entryMetrics, 
                                                  textMetrics, borderSize);
        this.textView = new LabelItem(lineMetrics, borderSize);
    }
    
    // Public Methods
    // -------------------------------------------------    
    
    /**
     * Returns the number of items in the underlying model.
     */
    public final int getCount() {
        // A null playlist leaves the list empty.
        return this.items != null ? this.items.length : 0;
    }
    
    
    /**
     * Gets the data item at the specified index.
     */
    public final Object getItemAt(int i) {
        // There is no bounds check here, so an index outside 0 to getCount()-1 throws once items
        // are set.
        return this.items != null ? this.items[i] : null;
    }
    
    
    /**
     * Returns a type identifier.
     */
    public final int getItemType(int i) {
        Object item;
        // Any entry that is not an album, track or string is treated as an error.
        if ((item = getItemAt(i)) instanceof LyricsInfo) {
            return ItemAdapter.TYPE_ALBUM;
        } else if (item instanceof Track) {
            return ItemAdapter.TYPE_TRACK;
        } else if (item instanceof String) {
            return ItemAdapter.TYPE_LINE;
        }
        throw new IllegalStateException();
    }
    
    
    /**
     * Replace the data item in the given view with data from the underlying 
     * model at the given index.
     */
    public final Component replaceItem(int i, Component returning) {
        Object item; 
        if ((item = getItemAt(i)) instanceof LyricsInfo) {
            // Without a recycled view, every row of a type shares the single renderer created in
            // the constructor.
            if (returning == null) {
                returning = this.albumView;
            }
            ((TweetItem)returning).bindAlbum((LyricsInfo)item);
        } else if (item instanceof Track) {
            if (returning == null) {
                returning = this.trackView;
            }
            // Calculate the number of the track within its group
            NumberedItem numbered = (NumberedItem)returning;
            Track track = (Track)item;
            int number = -1;
            Object anchor;
            // Counts entries since the most recent label up to this track. The label resets the
            // count to 0 and the following increment makes the first track 1, so numbering is
            // 1-based within each group. The search matches by reference, and the number stays -1
            // if the track is not found.
            for (int k = 0; this.items != null && k < this.items.length; ++k) {
                if (this.items[k] instanceof String) {
                    number = 0;
                } else if ((anchor = item) == this.items[k]) {                  
                    break;
                }
                ++number;
            }
            numbered.setItem(track, number);
        } else if (item instanceof String) {
            if (returning == null) {
                returning = this.textView;
            }
            ((LabelItem)returning).setText((String)item);
        }
        return returning;
    }
    
    
    /**
     * Returns the number of distinct types.
     */
    public final int getCapacity() {
        // This must match the number of TYPE_ constants.
        return 3;
    }
    
    
    /**
     * Registers the playlist with the adapter. Setting the same playlist again
     * rebuilds the items only when its tracks or version changed.
     */
    public final void setPlaylist(LyricsInfo playlist) {
        // Return early only when the same object comes back with the same track array reference
        // and version; any difference, or a null playlist, rebuilds the list.
        if (this.playlist == playlist && this.playlist != null
                && this.playlist.getTracks() == playlist.getTracks()
                && this.playlist.getVersion() == playlist.getVersion()) {
            return;
        }
        this.playlist = playlist;
        if (this.playlist != null) {
            this.tracks = new Vector();                
            // Find the tracks for this playlist
            int artistIndex = 0;
            // Starts at 1 to leave room for the album head. Each non-empty bucket then adds one
            // label plus its tracks; for example, two groups of 3 and 2 tracks give 1 + (1+3) +
            // (1+2) = 8.
            int expectedLen = 1;
            int headers = 0;
            Track[] releaseTracks = this.playlist.getTracks();
            Vector buckets = new Vector();
            if (releaseTracks != null) {
                Track track;
                for (int k = 0; k < releaseTracks.length; ++k) {
                    if ((track = releaseTracks[k]) != null) {
                        int groupNumber;
                        try {
                            // A missing or non-numeric group number falls into group 0, so such
                            // tracks are grouped together rather than dropped.
                            groupNumber = Integer.parseInt(track.getDiscNumber());
                        } catch (NumberFormatException e) {
                            groupNumber = 0;
                        }
                        // Buckets are keyed by the group number plus one as text, so group 0 gets
                        // the key "1". The key is also the label text used in the group heading.
                        final String spec = String.valueOf(groupNumber + 1);
                        TrackBucket existing = null;
                        int pos;
                        // A throwaway bucket is used as the search key, so this lookup depends on
                        // TrackBucket equality comparing the key rather than object identity.
                        // Buckets keep first-seen order, not numeric order.
                        if ((pos = buckets.indexOf(new TrackBucket(this, spec))) > -1) {
                           existing = (TrackBucket)buckets.elementAt(pos);                                
                        }
                        if (existing == null) {
                            existing = new TrackBucket(this, spec);
                            buckets.addElement(existing);
                        }
                        // Append to the bucket
                        Vector items;
                        items = existing.tracks;
                        items.addElement(track);
                        // The flat track list keeps the album's original order, skipping nulls,
                        // while the list entries below follow bucket order.
                        tracks.addElement(track);
                    }
                }
                for (int k = 0; k < buckets.size(); ++k) {
                    TrackBucket bucket; Vector items;
                    if ((items = (bucket = (TrackBucket)buckets.elementAt(k)).tracks) != null) {
                        ++expectedLen;
                        ++headers;
                        expectedLen += items.size();
                    }
                }
            }
            // Allocate backing storage
            this.items = new Object[expectedLen];
            // Add the album head to the start of the list
            this.items[artistIndex++] = this.playlist;                
            for (int k = 0; k < buckets.size(); ++k) {
                TrackBucket bucket; Vector items;
                if ((items = (bucket = (TrackBucket)buckets.elementAt(k)).tracks) != null) {
                    String label = null;
                    // Add the sub category label
                    if (headers == 1) {
                        label = AppConfig.getErrorText(6713);
                    } else {
                        label = StringUtil.replace(StringUtil.replace(AppConfig.getErrorText(6714), 
                                                        "{0}", bucket.name), "{1}", 
                                                        String.valueOf(headers));
                    }
                    this.items[artistIndex++] = label;
                    // Add all the track pointers
                    for (int a = 0; a < items.size(); ++a) {
                        this.items[artistIndex++] = items.elementAt(a);
                    }
                }
            }
            // Only the bucket list is cleared. The track vectors stay referenced by items.
            buckets.removeAllElements();
        } else {
            this.items = null;               
        }
    }
    
    
    /**
     * Get the underlying item buffer.
     */
    public final Object[] getItems() {
        return this.items;
    }

    /**
     * Get all tracks of the current album, or null if none was set.
     */
    public final Track[] getTracks() {
        Track[] tracks = null;
        if (this.tracks != null) {
            // Returns a copy, so callers cannot change the adapter's list.
            tracks = new Track[this.tracks.size()];
            this.tracks.copyInto(tracks);
        }
        return tracks;
    }
    
    /** 
     * Determine the index of the track among the album's tracks.
     */
    public final int indexOfTrack(Track track) {
        int idx = -1;
        if (tracks != null) {
            idx = tracks.indexOf(track);
        }
        return idx;
    }
    
    /**
     * Determines if the item is selectable.
     */
    public final boolean isSelectable(int index) {
        Object item;
        // Only track rows can be selected; the album head and labels cannot.
        return (item = getItemAt(index)) instanceof Track;
    }
}
