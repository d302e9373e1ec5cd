package unnamed;

/**
 * Reply to a content request (size 14). It holds the one top-level item of the reply: a track, an
 * artist, a product or a lyrics text. Items nested in it are attached to their parent by the parser.
 */
public final class MediaEvent extends Measurable {

	private Object payload;

	public final int size() {
		return 14;
	}

	public final void addTrack(Track track) {
		// The first item added wins. Later items of any type are ignored.
		if (payload == null) payload = track;
	}

	public final void addArtist(Artist artist) {
		if (payload == null) payload = artist;
	}

	public final void addProduct(LyricsInfo product) {
		if (payload == null) payload = product;
	}

	public final void addLyrics(TitledValue lyrics) {
		if (payload == null) payload = lyrics;
	}

	/**
	 * Returns null when the reply held no item.
	 */
	public final Object getPayload() {
		return payload;
	}
}
