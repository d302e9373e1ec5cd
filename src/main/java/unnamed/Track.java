package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A recognised track (a tag), stored one record per track in the RecordCache stores.
 *
 * Stream layout (version 1): short version, int record id, long timestamp, which is all
 * readHeader reads; then int thumbnail id, long trackId, boolean loaded, the strings title,
 * artist, share message, share subject, tweet, snippet, sample type, sample url, cover art url,
 * thumb art url, disc number and smoid, the thumbnail bytes, the four references (label, product,
 * parent genre, sub-genre), then the artists (vector header, then each reference and its art
 * string) and the add-ons (vector header, then each add-on). The artwork, the cover, the lyrics and
 * the shortened texts are not serialised.
 */
public final class Track implements Persistable {

	private long trackId;

	/** The record id in the main store. */
	private int recordId;

	/** The record id of the stored artwork in the thumbnail store; below 1 means none. */
	private int thumbnailId;

	private long timestamp;

	/** True once the details have been fetched. */
	private boolean loaded;

	private String title;

	private String artist;

	private String shareMessage;

	private String shareSubject;

	private String tweet;

	private String snippet;

	private String sampleType;

	private String sampleUrl;

	private String coverArtUrl;

	private String thumbArtUrl;

	/** The disc number, used to group the tracks of an album. */
	private String discNumber;

	/** The content id (smoid). */
	private String smoid;

	private byte[] artwork;

	private byte[] thumbnail;

	private Image cover;

	private TrackRef labelRef;

	private TrackRef productRef;

	private TrackRef parentGenreRef;

	private TrackRef subGenreRef;

	/** TrackRef per artist, with the art string at the same position in artistArt. */
	private Vector artists;

	private Vector artistArt;

	/** TrackInfo add-ons. */
	private Vector addOns;

	private TitledValue lyrics;

	private String shortTitle;

	private String shortArtistText;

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

	public final int getRecordId() {
		return recordId;
	}

	public final void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public final int getThumbnailId() {
		return thumbnailId;
	}

	public final void setThumbnailId(int thumbnailId) {
		this.thumbnailId = thumbnailId;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final void setLoaded(boolean loaded) {
		this.loaded = loaded;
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

	public final void addArtist(long id, String name, String art) {
		artists.addElement(new TrackRef(id, name));
		// A missing art string is stored as "" so artistArt never holds null.
		artistArt.addElement(art != null ? art : "");
	}

	/**
	 * The artist line sent by the server, or else the artist names joined with " / ".
	 */
	public final String getArtistText() {
		// A server artist line wins over the names. With no line and no artists, the result is
		// null.
		if (artist != null || artists.size() == 0) {
			return artist;
		}
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < artists.size(); i++) {
			if (i > 0) {
				b.append(" / ");
			}
			b.append(((TrackRef) artists.elementAt(i)).getTitle());
		}
		return b.toString();
	}

	public final void setLabelRef(long id, String name) {
		labelRef = new TrackRef(id, name);
	}

	public final void setProductRef(long id, String name) {
		productRef = new TrackRef(id, name);
	}

	public final void setParentGenreRef(long id, String name) {
		parentGenreRef = new TrackRef(id, name);
	}

	public final void setSubGenreRef(long id, String name) {
		subGenreRef = new TrackRef(id, name);
	}

	public final String getLabelName() {
		return labelRef != null ? labelRef.getTitle() : null;
	}

	public final String getProductName() {
		return productRef != null ? productRef.getTitle() : null;
	}

	/**
	 * The sub-genre when set, else the parent genre.
	 */
	public final String getGenreName() {
		// A sub-genre without a title falls back to the parent genre.
		if (subGenreRef != null && subGenreRef.getTitle() != null) {
			return subGenreRef.getTitle();
		}
		return parentGenreRef != null ? parentGenreRef.getTitle() : null;
	}

	/**
	 * Null when no timestamp is set.
	 */
	public final String getFormattedDate() {
		// A timestamp of 0 counts as unset.
		return timestamp != 0 ? DateUtil.formatTimestamp(timestamp) : null;
	}

	public final String getShareMessage() {
		return shareMessage;
	}

	public final void setShareMessage(String shareMessage) {
		this.shareMessage = shareMessage;
	}

	public final String getShareSubject() {
		return shareSubject;
	}

	public final void setShareSubject(String shareSubject) {
		this.shareSubject = shareSubject;
	}

	public final String getTweet() {
		return tweet;
	}

	public final void setTweet(String tweet) {
		this.tweet = tweet;
	}

	public final void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public final void setAudioSample(String type, String url) {
		this.sampleType = type;
		this.sampleUrl = url;
	}

	public final void setCoverArtUrl(String coverArtUrl) {
		this.coverArtUrl = coverArtUrl;
	}

	public final void setThumbArtUrl(String thumbArtUrl) {
		this.thumbArtUrl = thumbArtUrl;
	}

	public final void setDiscNumber(String discNumber) {
		this.discNumber = discNumber;
	}

	public final String getDiscNumber() {
		return discNumber;
	}

	public final String getSmoid() {
		return smoid;
	}

	public final void setSmoid(String smoid) {
		this.smoid = smoid;
	}

	public final TitledValue getLyrics() {
		return lyrics;
	}

	public final void setLyrics(TitledValue lyrics) {
		this.lyrics = lyrics;
	}

	public final String getShortTitle() {
		return shortTitle;
	}

	public final void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public final String getShortArtistText() {
		return shortArtistText;
	}

	public final void setShortArtistText(String shortArtistText) {
		this.shortArtistText = shortArtistText;
	}

	public final void addAddOn(TrackInfo addOn) {
		addOns.addElement(addOn);
	}

	public final Vector getAddOnList() {
		return addOns;
	}

	/**
	 * The add-ons that pass their channel filters.
	 */
	public final TrackInfo[] getAddOns() {
		// The array is sized by a first pass and filled by a second. matchesFilters must answer
		// the same both times, or the array overflows or ends with nulls.
		TrackInfo[] list = new TrackInfo[countAddOns()];
		int n = 0;
		for (int i = 0; i < addOns.size(); i++) {
			TrackInfo c = (TrackInfo) addOns.elementAt(i);
			if (c.matchesFilters()) {
				list[n++] = c;
			}
		}
		return list;
	}

	public final int countAddOns() {
		int n = 0;
		for (int i = 0; i < addOns.size(); i++) {
			if (((TrackInfo) addOns.elementAt(i)).matchesFilters()) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The playable add-ons.
	 */
	public final TrackInfo[] getPlayableAddOns() {
		// The same two-pass rule applies to isPlayable.
		TrackInfo[] list = new TrackInfo[countPlayableAddOns()];
		int n = 0;
		for (int i = 0; i < addOns.size(); i++) {
			TrackInfo c = (TrackInfo) addOns.elementAt(i);
			if (c.isPlayable()) {
				list[n++] = c;
			}
		}
		return list;
	}

	public final int countPlayableAddOns() {
		int n = 0;
		for (int i = 0; i < addOns.size(); i++) {
			if (((TrackInfo) addOns.elementAt(i)).isPlayable()) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Takes every field of the given track.
	 */
	public final void copyFrom(Track src) {
		// A shallow copy: the vectors, byte arrays and refs are shared with src, so adding an
		// artist or add-on to either track shows in both.
		trackId = src.trackId;
		recordId = src.recordId;
		thumbnailId = src.thumbnailId;
		timestamp = src.timestamp;
		loaded = src.loaded;
		title = src.title;
		artist = src.artist;
		shareMessage = src.shareMessage;
		shareSubject = src.shareSubject;
		tweet = src.tweet;
		snippet = src.snippet;
		sampleType = src.sampleType;
		sampleUrl = src.sampleUrl;
		coverArtUrl = src.coverArtUrl;
		thumbArtUrl = src.thumbArtUrl;
		discNumber = src.discNumber;
		smoid = src.smoid;
		artwork = src.artwork;
		thumbnail = src.thumbnail;
		cover = src.cover;
		labelRef = src.labelRef;
		productRef = src.productRef;
		parentGenreRef = src.parentGenreRef;
		subGenreRef = src.subGenreRef;
		artists = src.artists;
		artistArt = src.artistArt;
		addOns = src.addOns;
		lyrics = src.lyrics;
		shortTitle = src.shortTitle;
		shortArtistText = src.shortArtistText;
	}

	/**
	 * The vectors are replaced, not cleared, so a track that copied from this one keeps the old
	 * lists.
	 */
	public final void reset() {
		trackId = 0L;
		recordId = -1;
		thumbnailId = 0;
		timestamp = 0L;
		loaded = false;
		title = null;
		artist = null;
		shareMessage = null;
		shareSubject = null;
		tweet = null;
		snippet = null;
		sampleType = null;
		sampleUrl = null;
		coverArtUrl = null;
		thumbArtUrl = null;
		discNumber = null;
		smoid = null;
		artwork = null;
		thumbnail = null;
		cover = null;
		labelRef = null;
		productRef = null;
		parentGenreRef = null;
		subGenreRef = null;
		artists = new Vector();
		artistArt = new Vector();
		addOns = new Vector();
		lyrics = null;
		shortTitle = null;
		shortArtistText = null;
	}

	/**
	 * The field order must match readHeader and readState exactly.
	 */
	public final void writeState(DataOutputStream out) throws IOException {
		// The version readHeader checks. Any change to the field order below must change this
		// value and the value read back.
		out.writeShort(1);
		out.writeInt(recordId);
		out.writeLong(timestamp);
		out.writeInt(thumbnailId);
		out.writeLong(trackId);
		out.writeBoolean(loaded);
		StreamIo.writeString(title, out);
		StreamIo.writeString(artist, out);
		StreamIo.writeString(shareMessage, out);
		StreamIo.writeString(shareSubject, out);
		StreamIo.writeString(tweet, out);
		StreamIo.writeString(snippet, out);
		StreamIo.writeString(sampleType, out);
		StreamIo.writeString(sampleUrl, out);
		StreamIo.writeString(coverArtUrl, out);
		StreamIo.writeString(thumbArtUrl, out);
		StreamIo.writeString(discNumber, out);
		StreamIo.writeString(smoid, out);
		// Only the thumbnail bytes are written; artwork, cover, lyrics and the short texts read
		// back as null.
		StreamIo.writeBytes(thumbnail, out);
		StreamIo.writeBean(labelRef, out);
		StreamIo.writeBean(productRef, out);
		StreamIo.writeBean(parentGenreRef, out);
		StreamIo.writeBean(subGenreRef, out);
		// Only the vector header is written here. Each artist ref is followed by its art string,
		// the pairs readState reads back.
		StreamIo.writeVector(artists, out);
		for (int i = 0; i < artists.size(); i++) {
			StreamIo.writeBean((TrackRef) artists.elementAt(i), out);
			StreamIo.writeString((String) artistArt.elementAt(i), out);
		}
		StreamIo.writeVector(addOns, out);
		// Each add-on writes its own fields, which TrackInfo.readState reads in the same order.
		for (int i = 0; i < addOns.size(); i++) {
			((TrackInfo) addOns.elementAt(i)).writeState(out);
		}
	}

	/**
	 * Reads only the leading fields: the version, the record id and the timestamp.
	 */
	public final void readHeader(DataInputStream in) throws IOException {
		// Checks the stored version against 1 before any field is read.
		StreamIo.readVersion(in, (short) 1, "track");
		recordId = in.readInt();
		timestamp = in.readLong();
	}

	public final void readState(DataInputStream in) throws IOException {
		readHeader(in);
		// Continues exactly where readHeader stopped, in writeState's order.
		thumbnailId = in.readInt();
		trackId = in.readLong();
		loaded = in.readBoolean();
		title = StreamIo.readString(in);
		artist = StreamIo.readString(in);
		shareMessage = StreamIo.readString(in);
		shareSubject = StreamIo.readString(in);
		tweet = StreamIo.readString(in);
		snippet = StreamIo.readString(in);
		sampleType = StreamIo.readString(in);
		sampleUrl = StreamIo.readString(in);
		coverArtUrl = StreamIo.readString(in);
		thumbArtUrl = StreamIo.readString(in);
		discNumber = StreamIo.readString(in);
		smoid = StreamIo.readString(in);
		thumbnail = StreamIo.readBytes(in);
		labelRef = StreamIo.readBean(in);
		productRef = StreamIo.readBean(in);
		parentGenreRef = StreamIo.readBean(in);
		subGenreRef = StreamIo.readBean(in);
		artists = StreamIo.readVector(in);
		artistArt = new Vector();
		if (artists == null) {
			artists = new Vector();
		}
		// The element count is taken from the capacity of the vector readVector returned. The
		// elements are then appended one by one.
		for (int i = artists.capacity(); i > 0; i--) {
			artists.addElement(StreamIo.readBean(in));
			artistArt.addElement(StreamIo.readString(in));
		}
		addOns = StreamIo.readVector(in);
		if (addOns == null) {
			addOns = new Vector();
		}
		for (int i = addOns.capacity(); i > 0; i--) {
			TrackInfo c = new TrackInfo();
			c.readState(in);
			addOns.addElement(c);
		}
	}
}
