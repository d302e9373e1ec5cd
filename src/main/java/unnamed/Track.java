package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A recognised track (a tag), stored one record per track in the RecordCache stores.
 *
 * Stream layout (version 1): short version, int rating (the record id), long timestamp, which is
 * all readHeader reads; then int count (artwork record id), long trackId, boolean flagged, the
 * strings title, artist, credit, notes, extra, genre, sample type, sample url, comment, lyrics,
 * album and subtitle, the thumbnail bytes, the four references, then the credits (vector header,
 * then each reference and its art string) and the chapters (vector header, then each add-on).
 * The artwork, the cover, the category and the source caches are not serialised.
 */
public final class Track implements Persistable {

	private long trackId;

	/** The record id in the main store. */
	private int rating;

	/** The record id of the artwork in the artwork store; below 1 means none. */
	private int count;

	private long timestamp;

	/** True once the details have been fetched. */
	private boolean flagged;

	private String title;

	private String artist;

	private String credit;

	private String notes;

	private String extra;

	private String genre;

	private String sampleType;

	private String sampleUrl;

	private String comment;

	private String lyrics;

	/** The disc number, used to group the tracks of an album. */
	private String album;

	/** The content id (smoid). */
	private String subtitle;

	private byte[] artwork;

	private byte[] thumbnail;

	private Image cover;

	private TrackRef primaryRef;

	private TrackRef secondaryRef;

	private TrackRef tertiaryRef;

	private TrackRef quaternaryRef;

	/** TrackRef per credit, with the art string at the same position in creditArt. */
	private Vector credits;

	private Vector creditArt;

	/** TrackInfo add-ons. */
	private Vector chapters;

	private TitledValue category;

	private String sourceName;

	private String sourceUrl;

	public Track() {
		reset();
	}

	public Track(long trackId) {
		this();
		this.trackId = trackId;
	}

	public Track(DataInputStream in) throws IOException {
		this();
		readState(in);
	}

	public final long getTrackId() {
		return trackId;
	}

	public final int getRating() {
		return rating;
	}

	public final void setRating(int rating) {
		this.rating = rating;
	}

	public final int getCount() {
		return count;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final boolean isFlagged() {
		return flagged;
	}

	public final void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public final byte[] getArtwork() {
		return artwork;
	}

	public final void setArtwork(byte[] artwork) {
		this.artwork = artwork;
	}

	public final byte[] getThumbnail() {
		return thumbnail;
	}

	public final void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public final Image getCover() {
		return cover;
	}

	public final void setCover(Image cover) {
		this.cover = cover;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getDisplayName() {
		return title;
	}

	public final void setArtist(String artist) {
		this.artist = artist;
	}

	public final void addCredit(long id, String name, String art) {
		credits.addElement(new TrackRef(id, name));
		creditArt.addElement(art != null ? art : "");
	}

	/**
	 * The artist line sent by the server, or else the credit names joined with " / ".
	 */
	public final String getCreditText() {
		if (artist != null || credits.size() == 0) {
			return artist;
		}
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < credits.size(); i++) {
			if (i > 0) {
				b.append(" / ");
			}
			b.append(((TrackRef) credits.elementAt(i)).getTitle());
		}
		return b.toString();
	}

	public final void setPrimaryRef(long id, String name) {
		primaryRef = new TrackRef(id, name);
	}

	public final void setSecondaryRef(long id, String name) {
		secondaryRef = new TrackRef(id, name);
	}

	public final void setTertiaryRef(long id, String name) {
		tertiaryRef = new TrackRef(id, name);
	}

	public final void setQuaternaryRef(long id, String name) {
		quaternaryRef = new TrackRef(id, name);
	}

	public final String getPrimaryName() {
		return primaryRef != null ? primaryRef.getTitle() : null;
	}

	public final String getSecondaryName() {
		return secondaryRef != null ? secondaryRef.getTitle() : null;
	}

	/**
	 * The sub-genre when set, else the parent genre.
	 */
	public final String getPreferredName() {
		if (quaternaryRef != null && quaternaryRef.getTitle() != null) {
			return quaternaryRef.getTitle();
		}
		return tertiaryRef != null ? tertiaryRef.getTitle() : null;
	}

	/**
	 * Null when no timestamp is set.
	 */
	public final String getFormattedDate() {
		return timestamp != 0 ? DateUtil.formatTimestamp(timestamp) : null;
	}

	public final String getCredit() {
		return credit;
	}

	public final void setCredit(String credit) {
		this.credit = credit;
	}

	public final String getNotes() {
		return notes;
	}

	public final void setNotes(String notes) {
		this.notes = notes;
	}

	public final String getExtra() {
		return extra;
	}

	public final void setExtra(String extra) {
		this.extra = extra;
	}

	public final void setGenre(String genre) {
		this.genre = genre;
	}

	public final void setSortKeys(String type, String url) {
		this.sampleType = type;
		this.sampleUrl = url;
	}

	public final void setComment(String comment) {
		this.comment = comment;
	}

	public final void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}

	public final void setAlbum(String album) {
		this.album = album;
	}

	public final String getGroupNumber() {
		return album;
	}

	public final String getSubtitle() {
		return subtitle;
	}

	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public final TitledValue getCategory() {
		return category;
	}

	public final void setCategory(TitledValue category) {
		this.category = category;
	}

	public final String getSourceName() {
		return sourceName;
	}

	public final void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public final String getSourceUrl() {
		return sourceUrl;
	}

	public final void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public final void addChapter(TrackInfo chapter) {
		chapters.addElement(chapter);
	}

	public final Vector getChapterList() {
		return chapters;
	}

	/**
	 * The add-ons that pass their channel filters.
	 */
	public final TrackInfo[] getChapters() {
		TrackInfo[] list = new TrackInfo[countActiveChapters()];
		int n = 0;
		for (int i = 0; i < chapters.size(); i++) {
			TrackInfo c = (TrackInfo) chapters.elementAt(i);
			if (c.matchesFilters()) {
				list[n++] = c;
			}
		}
		return list;
	}

	public final int countActiveChapters() {
		int n = 0;
		for (int i = 0; i < chapters.size(); i++) {
			if (((TrackInfo) chapters.elementAt(i)).matchesFilters()) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The playable add-ons.
	 */
	public final TrackInfo[] getVisibleChapters() {
		TrackInfo[] list = new TrackInfo[countVisibleChapters()];
		int n = 0;
		for (int i = 0; i < chapters.size(); i++) {
			TrackInfo c = (TrackInfo) chapters.elementAt(i);
			if (c.isPlayable()) {
				list[n++] = c;
			}
		}
		return list;
	}

	public final int countVisibleChapters() {
		int n = 0;
		for (int i = 0; i < chapters.size(); i++) {
			if (((TrackInfo) chapters.elementAt(i)).isPlayable()) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Takes every field of the given track.
	 */
	public final void copyFrom(Track src) {
		trackId = src.trackId;
		rating = src.rating;
		count = src.count;
		timestamp = src.timestamp;
		flagged = src.flagged;
		title = src.title;
		artist = src.artist;
		credit = src.credit;
		notes = src.notes;
		extra = src.extra;
		genre = src.genre;
		sampleType = src.sampleType;
		sampleUrl = src.sampleUrl;
		comment = src.comment;
		lyrics = src.lyrics;
		album = src.album;
		subtitle = src.subtitle;
		artwork = src.artwork;
		thumbnail = src.thumbnail;
		cover = src.cover;
		primaryRef = src.primaryRef;
		secondaryRef = src.secondaryRef;
		tertiaryRef = src.tertiaryRef;
		quaternaryRef = src.quaternaryRef;
		credits = src.credits;
		creditArt = src.creditArt;
		chapters = src.chapters;
		category = src.category;
		sourceName = src.sourceName;
		sourceUrl = src.sourceUrl;
	}

	public final void reset() {
		trackId = 0L;
		rating = -1;
		count = 0;
		timestamp = 0L;
		flagged = false;
		title = null;
		artist = null;
		credit = null;
		notes = null;
		extra = null;
		genre = null;
		sampleType = null;
		sampleUrl = null;
		comment = null;
		lyrics = null;
		album = null;
		subtitle = null;
		artwork = null;
		thumbnail = null;
		cover = null;
		primaryRef = null;
		secondaryRef = null;
		tertiaryRef = null;
		quaternaryRef = null;
		credits = new Vector();
		creditArt = new Vector();
		chapters = new Vector();
		category = null;
		sourceName = null;
		sourceUrl = null;
	}

	/**
	 * The field order must match readHeader and readState exactly.
	 */
	public final void writeState(DataOutputStream out) throws IOException {
		out.writeShort(1);
		out.writeInt(rating);
		out.writeLong(timestamp);
		out.writeInt(count);
		out.writeLong(trackId);
		out.writeBoolean(flagged);
		StreamIo.writeString(title, out);
		StreamIo.writeString(artist, out);
		StreamIo.writeString(credit, out);
		StreamIo.writeString(notes, out);
		StreamIo.writeString(extra, out);
		StreamIo.writeString(genre, out);
		StreamIo.writeString(sampleType, out);
		StreamIo.writeString(sampleUrl, out);
		StreamIo.writeString(comment, out);
		StreamIo.writeString(lyrics, out);
		StreamIo.writeString(album, out);
		StreamIo.writeString(subtitle, out);
		StreamIo.writeBytes(thumbnail, out);
		StreamIo.writeBean(primaryRef, out);
		StreamIo.writeBean(secondaryRef, out);
		StreamIo.writeBean(tertiaryRef, out);
		StreamIo.writeBean(quaternaryRef, out);
		StreamIo.writeVector(credits, out);
		for (int i = 0; i < credits.size(); i++) {
			StreamIo.writeBean((TrackRef) credits.elementAt(i), out);
			StreamIo.writeString((String) creditArt.elementAt(i), out);
		}
		StreamIo.writeVector(chapters, out);
		for (int i = 0; i < chapters.size(); i++) {
			((TrackInfo) chapters.elementAt(i)).writeState(out);
		}
	}

	/**
	 * Reads only the leading fields: the version, the record id and the timestamp.
	 */
	public final void readHeader(DataInputStream in) throws IOException {
		StreamIo.readVersion(in, (short) 1, "track");
		rating = in.readInt();
		timestamp = in.readLong();
	}

	public final void readState(DataInputStream in) throws IOException {
		readHeader(in);
		count = in.readInt();
		trackId = in.readLong();
		flagged = in.readBoolean();
		title = StreamIo.readString(in);
		artist = StreamIo.readString(in);
		credit = StreamIo.readString(in);
		notes = StreamIo.readString(in);
		extra = StreamIo.readString(in);
		genre = StreamIo.readString(in);
		sampleType = StreamIo.readString(in);
		sampleUrl = StreamIo.readString(in);
		comment = StreamIo.readString(in);
		lyrics = StreamIo.readString(in);
		album = StreamIo.readString(in);
		subtitle = StreamIo.readString(in);
		thumbnail = StreamIo.readBytes(in);
		primaryRef = StreamIo.readBean(in);
		secondaryRef = StreamIo.readBean(in);
		tertiaryRef = StreamIo.readBean(in);
		quaternaryRef = StreamIo.readBean(in);
		credits = StreamIo.readVector(in);
		creditArt = new Vector();
		if (credits == null) {
			credits = new Vector();
		}
		for (int i = credits.capacity(); i > 0; i--) {
			credits.addElement(StreamIo.readBean(in));
			creditArt.addElement(StreamIo.readString(in));
		}
		chapters = StreamIo.readVector(in);
		if (chapters == null) {
			chapters = new Vector();
		}
		for (int i = chapters.capacity(); i > 0; i--) {
			TrackInfo c = new TrackInfo();
			c.readState(in);
			chapters.addElement(c);
		}
	}
}
