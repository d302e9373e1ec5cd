package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An album (a product) and its tracks. Only id, title and sortName are persisted and reset; the
 * other fields live in memory and are carried over only through merge().
 */
public final class LyricsInfo implements Persistable {

	/** Unique id */
	private long id;
	
	/** Album's title */
	private String title;
	
	/** Album's sub-genre */
	private String subGenre;
	
	/** Album's label */
	private String label;

	/** Album's artist */
	private String artist;
	
	/** Album's artist override, preferred over the artist when set */
	private String artistOverride;
	
	/** Album's artist names string, joined with " / " */
	private String artistNames;
	
	/** Album's artist names list */
	private Vector artistList;
	
	/** Album's genre */
	private String genre;
	
	/** Thumb art url */
	private String thumbArtUrl;

	/** Cover art url */
	private String coverArtUrl;

	/** Release date, 0 when unknown */
	private long releaseDate;

	/** Bumped whenever tracks are added or merged in */
	private int version;

	/** Raw picture data */
	private byte[] artwork;
	
	/** Small thumbnail image data */
	private byte[] thumbnail;
	
	/** Cover image */
	private Image cover;
	
	/** Tracks */
	private Vector tracks;
	
	/** Sort name */
	private String sortName;
	
	/** Loaded flag */
	private boolean loaded;
    
    /**
     * Starts with id 0 and no title or sort name.
     */
    public LyricsInfo() {
        reset();
    }
    
    /**
     * Sets only the persisted fields. Everything else stays null until set or merged in.
     */
    public LyricsInfo(long id, String title, String sortName) {
    	this.id = id;
    	this.title = title;
    	this.sortName = sortName;
    }
    
	/**
	 * Returns Item id
	 * @return Item id
	 */
	public final long getId() {
		return id;
	}
	
	/**
	 * Returns Item Title
	 */
	public final String getTitle() {
		return title;
	}
	
	/**
	 * Sets album's title
	 * @param title Album's title
	 */
	public final void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Sets album's sub-genre
	 * @param subGenre Album's sub-genre
	 */
	public final void setSubGenre(String subGenre) {
		this.subGenre = subGenre;
	}
	
	/**
	 * Returns the label, if any
	 * @return Label, if any
	 */
	public final String getLabel() {
		return label;
	}
	
	/**
	 * Sets album's label
	 * @param label Album's label
	 */
	public final void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Sets album's artist
	 * @param artist Album's artist
	 */
	public final void setArtist(String artist) {
		this.artist = artist;
	}
	
	/**
	 * Sets album's artist override
	 * @param override Album's artist override
	 */
	public final void setArtistOverride(String override) {
		this.artistOverride = override;
	}
	
	/**
	 * Returns the artist override or the artist, ignoring "unknown" values
	 * @return Artist, if any
	 */
	public final String getArtist() {
		// The override wins over the artist. Either one is skipped when it equals "unknown" in any
		// letter case, so this returns null when both are missing or unknown.
		String trackArtist = null;
		if(artistOverride != null && !artistOverride.equalsIgnoreCase("unknown")) {
			trackArtist = artistOverride;
		} else if(artist != null && !artist.equalsIgnoreCase("unknown")) {
			trackArtist = artist;
		} else {
			trackArtist = null;
		}
		return trackArtist;
	}
	
	/**
	 * Returns all artist names, joined with " / "
	 * @return All artist names, joined with " / "
	 */
	public final String getArtistNames() {
		// The joined string is built once and cached. Artists added after the first call are not
		// reflected unless artistNames is replaced, for example by merge().
		if(artistNames == null && artistList != null) {
			StringBuffer stringBuffer = new StringBuffer();
			for(int i = 0; i < artistList.size(); i++) {
				if(i > 0) {
					stringBuffer.append(" / ");
				}
				// Example: a list of "A" and "B" gives "A / B"; a single entry gives just that
				// name.
				stringBuffer.append((String)artistList.elementAt(i));
			}
			artistNames = stringBuffer.toString();
		}
		return artistNames;
	}
	
	/**
	 * Adds an artist to the list
	 * @param artist Artist
	 */
	public final void addArtist(String artist) {
		// The list is created lazily, so it stays null for an album with no artists added.
		if(artistList == null) {
			artistList = new Vector();
		}
		artistList.addElement(artist);
	}
	
	/**
	 * Sets the genre
	 * @param genre Genre
	 */
	public final void setGenre(String genre) {
		this.genre = genre;
	}

	/**
	 * Returns the genre
	 * @return Genre, if any
	 */
	public final String getGenre() {
		return genre;
	}

	/**
	 * Sets the release date from a year ("2009") or a date ("2009-03-07")
	 * @param year Release year or date
	 */
	public final void setYear(String year) {
		Date date = null;
		try {
			date = DateUtil.parseTimestamp(year);
			if(date == null) {
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cal.setTime(new Date(0L));
				cal.set(Calendar.YEAR, Integer.parseInt(year.trim()));
				date = cal.getTime();
			}
		} catch(RuntimeException e) {
		}
		this.releaseDate = date != null ? date.getTime() : 0L;
	}

	/**
	 * Returns the release date
	 * @return Release date in ms, 0 when unknown
	 */
	public final long getReleaseDate() {
		return releaseDate;
	}

	/**
	 * Sets the cover art url
	 * @param url Cover art url
	 */
	public final void setCoverArtUrl(String url) {
		this.coverArtUrl = url;
	}
	
	/**
	 * Sets the thumb art url
	 * @param url Thumb art url
	 */
	public final void setThumbArtUrl(String url) {
		this.thumbArtUrl = url;
	}
	
	/**
	 * Sets raw artwork
	 * @param rawArtwork Artwork
	 */
	public final void setArtwork(byte[] rawArtwork) {
		this.artwork = rawArtwork;
	}
	
	/**
	 * Returns small thumbnail image
	 * @return Small thumbnail image
	 */
	public final byte[] getThumbnail() {
		return thumbnail;
	}
	
	/**
	 * Sets small thumbnail image
	 * @param thumbnail Small thumbnail image
	 */
	public final void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	/**
	 * Returns cover image
	 * @return Cover image
	 */
	public final Image getCover() {
		return cover;
	}
	
	/**
	 * Sets cover image
	 * @param cover Cover image
	 */
	public final void setCover(Image cover) {
		this.cover = cover;
	}
	
	/**
	 * Adds a track
	 * @param track Track
	 */
	public final void addTrack(Track track) {
		// The vector is created lazily. This is what lets getTracks() return null instead of an
		// empty array.
		if(tracks == null) {
			tracks = new Vector();
		}
		tracks.addElement(track);
		version++;
	}

	/**
	 * Returns the version, which changes whenever tracks are added or merged in
	 * @return Version
	 */
	public final int getVersion() {
		return version;
	}
	
	/**
	 * Returns the tracks, or null if no tracks are present
	 * @return Tracks, or null if no tracks are present
	 */
	public final Track[] getTracks() {
		if(tracks == null) {
			return null;
		}
		// Returns a new array on each call, so callers can change it without touching the stored
		// vector.
		Track[] tracksArray = new Track[tracks.size()];
		tracks.copyInto(tracksArray);
		return tracksArray;
	}

    /*
     * Completion state.
     */
    
	/**
	 * Returns true if LyricsInfo has been fully loaded.
	 * @return True if LyricsInfo has been fully loaded.
	 */
	public final boolean isLoaded() {
		return loaded;
	}     
	
	/**
	 * Marks as loaded; the argument is ignored.
	 * @param loaded Ignored.
	 */
	public final void setLoaded(boolean loaded) {
		this.loaded = true;
	}    	
    
    public final void reset() {
    	id = 0L;
    	title = null;
        sortName = null;
    }
    
    /*
     * Persistence.
     */
    
    /**
     * Saves LyricsInfo state to output stream.
     * @param writeTo Stream.
     * @throws IOException I/O error.
     */
    public final void writeState(DataOutputStream writeTo) throws IOException {
    	// Version header 2. It must match the version that readState() passes to
    	// StreamIo.readVersion.
    	writeTo.writeShort(2);
        // The field order id, title, sortName must match readState() exactly.
        writeTo.writeLong(id);
        StreamIo.writeString(title, writeTo);
        StreamIo.writeString(sortName, writeTo);
    }

    /**
     * Loads LyricsInfo state from an input stream.
     * @param readFrom Stream.
     * @throws IOException I/O error.
     */
    public final void readState(DataInputStream readFrom) throws IOException {
        // Checks the header written by writeState() before any fields are read.
        StreamIo.readVersion(readFrom, (short) 2, "artist");
        id = readFrom.readLong();
        title = StreamIo.readString(readFrom);
        sortName = StreamIo.readString(readFrom);
    }
    
    /**
     * Merges given source LyricsInfo object into current LyricsInfo object. Members that
     * are null in the source object are not copied into the current object.
     * @param src Source LyricsInfo object.
     */
    public final void merge(LyricsInfo src) {
        // Merging is only allowed between records with the same id. A mismatch throws and leaves
        // this object unchanged.
        if(id != src.id) {
            throw new IllegalArgumentException("Product ids are not equal: " + id + " vs " + src.id);
        }
        if(src.artistList != null) {
        	// Non-null source references are shared, not copied, so both objects then point to the
        	// same vector, array or image.
        	this.artistList = src.artistList;
        }
        if(src.artwork != null) {
            this.artwork = src.artwork;
        }
        if(src.genre != null) {
            this.genre = src.genre;
        }
        if(src.artistNames != null) {
            this.artistNames = src.artistNames;
        }
        if(src.label != null) {
            this.label = src.label;
        }
        if(src.artist != null) {
            this.artist = src.artist;
        }
		if(src.sortName != null) {
		    this.sortName = src.sortName;
		}
        if(src.artistOverride != null) {
            this.artistOverride = src.artistOverride;
        }
        if(src.cover != null) {
            this.cover = src.cover;
        }
        if(src.thumbnail != null) {
            this.thumbnail = src.thumbnail;
        }
        if(src.thumbArtUrl != null) {
            this.thumbArtUrl = src.thumbArtUrl;
        }
        if(src.title != null) {
            this.title = src.title;
        }
        if(src.tracks != null) {
            this.tracks = src.tracks;
            version++;
        }
        if(src.coverArtUrl != null) {
            this.coverArtUrl = src.coverArtUrl;
        }
        if(src.releaseDate != 0L) {
            this.releaseDate = src.releaseDate;
        }
        if(src.subGenre != null) {
        	this.subGenre = src.subGenre;
        }
        // Unlike the other fields, loaded is always taken from the source, even when it is false.
        this.loaded = src.loaded;
    }    
}
