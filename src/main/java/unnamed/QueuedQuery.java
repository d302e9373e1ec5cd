package unnamed;

import java.util.Vector;

/**
 * A queued lookup of the image cache
 *
 */
final class QueuedQuery {
	private ImageCacheItem query;
	/**
	 * The revision of the image asked for.
	 */
	private int revision;
	/**
	 * May need to remember the ids of several requests
	 */
	private Vector ids;

	/**
	 * Create entry
	 * @param imageQuery Query for the image
	 * @param revision Revision asked for
	 * @param id Id of the request
	 */
	public QueuedQuery(ImageCacheItem imageQuery, int revision, long id) {
		query = imageQuery;
		this.revision = revision;
		ids = new Vector();
		ids.addElement(new Long(id));
	}

	/**
	 * Get query
	 */
	public final ImageCacheItem getQuery() {
		return query;
	}

	/**
	 * Get the ids of the requests
	 */
	public final Vector getIds() {
		return ids;
	}

	/**
	 * Get the revision asked for
	 */
	public final int getRevision() {
		return revision;
	}

	/**
	 * Add another request
	 * @param id
	 */
	public final void addId(long id) {
		ids.addElement(new Long(id));
	}
}
