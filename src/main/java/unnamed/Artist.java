package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Artist implements Persistable {

    /**
     * This field is overwritten by readState with the stored format version.
     */
    private short version = (short)1;
    
    public Artist() {
        reset();
    }
    
    public Artist(long id, String name, String sortName) {
        this.id = id;
        this.name = name;
        this.sortName = sortName;
    }
    
    public final long getId() { return this.id; }    
  
    private long id;
    
    // The artist's name
    private String name;

    // Vector<LyricsInfo> : Artist's albums
    private Vector albums;
    // The second name stored with the artist
    private String sortName;

    // cover art image data
    private byte[] coverArt;
      
        private String coverArtUrl;
        
        /** Marks a fully loaded artist. */
        private boolean loaded;
        
        /**
         * The thumb art image data.
         */
        private byte[] thumbArt;
         
        /**
         * The image of the artist.
         */
        private Image picture;
        
        /**
         * The address of the artist's thumb art.
         */
        private String thumbArtUrl;
    
    public final String getName() {
        return name;
    }
    
    public final void setName(String name) {
        this.name = name;
    }
    
    public final void addAlbum(LyricsInfo album) {
        if (this.albums == null) {
            this.albums = new Vector();            
        }
        this.albums.addElement(album);
    }
    
    /**
     * Returns null until an album has been added, and a copy after that.
     */
    public final LyricsInfo[] getAlbums() {
        LyricsInfo[] albums = null;
        if (this.albums == null) {
            return null;
        }
        albums = new LyricsInfo[this.albums.size()];
        this.albums.copyInto(albums);
        return albums;
    }

    /**
     * This clears only the id and the two names. Albums, images and their addresses are kept.
     */
    public final void reset() {
        this.id = 0L;
        this.name = null;
        this.sortName = null;
    }    
    
     public final void setCoverArt(final byte[] data) {
        this.coverArt = data;
    }
     
         /**
         * Sets the cover art address for this Artist.
         */
        public final void setCoverArtUrl(final String coverArtUrl) { this.coverArtUrl = coverArtUrl; }
        
        /**
     * Returns true if this object represents a fully loaded artist object.
     */
    public final boolean isLoaded() { return this.loaded; }
    
    /**
     * Marks the artist as fully loaded or not.
     */
    public final void setLoaded(final boolean loaded) { this.loaded = loaded; }
      
        /**
         * Sets the thumb art data for this artist.
         */
        public final void setThumbArt(final byte[] data) { 
            this.thumbArt = data; 
        }
        
        /**
         * Sets the thumb art address.
         */
        public final void setThumbArtUrl(final String thumbArtUrl) { 
            this.thumbArtUrl = thumbArtUrl; 
        }
        
        private static final short PERSIST_VER = (short)2;
    
    /**
     * The field order here is the stored format, and readState relies on it.
     */
    public final void writeState(final DataOutputStream out) throws IOException {
        out.writeShort(Artist.PERSIST_VER);
        out.writeLong(this.id);
        StreamIo.writeString(this.name, out);
        StreamIo.writeString(this.sortName, out);
        StreamIo.writeString(this.coverArtUrl, out);
        StreamIo.writeString(this.thumbArtUrl, out);
        StreamIo.writeBytes(this.coverArt, out);
        StreamIo.writeBytes(this.thumbArt, out);
    }
    
    /**
     * Version 1 data ends after sortName, so the images and their addresses stay as they were. The
     * read order must match writeState exactly.
     */
    public final void readState(final DataInputStream in) throws IOException {
        this.version = StreamIo.readVersion(in, PERSIST_VER, "artist");
        this.id = in.readLong();
        this.name = StreamIo.readString(in);
        this.sortName = StreamIo.readString(in);
        if (this.version >= 2) {
            this.coverArtUrl = StreamIo.readString(in);
            this.thumbArtUrl = StreamIo.readString(in);
            this.coverArt = StreamIo.readBytes(in);
            this.thumbArt = StreamIo.readBytes(in);
        }
    }
    
    /**
     * Only fields that are non-null in the other artist overwrite this one, so merging a partial
     * record never clears known data. The album vector is shared with the other artist, not
     * copied. The id and the loaded flag are never taken over.
     */
    public final void merge(final Artist other) {
            if (this.id != other.id) {
                throw new IllegalArgumentException("Artist ids are not equal: "
                         + this.id + " vs " + other.id);
            }
            
            if (other.picture != null) {
                this.picture = other.picture;
            }
            if (other.coverArt != null) {
                this.coverArt = other.coverArt;
            }
            if (other.coverArtUrl!= null) {
                this.coverArtUrl = other.coverArtUrl;
            }
            if (other.name!= null) {
                this.name = other.name;
            }
            if (other.sortName!= null) {
                this.sortName = other.sortName;
            }
            if (other.albums!= null) {
                this.albums = other.albums;
            }
            if (other.thumbArt != null) {
                this.thumbArt = other.thumbArt;
            }
            if (other.thumbArtUrl != null) {
                this.thumbArtUrl = other.thumbArtUrl;
            }
        }

    
}
