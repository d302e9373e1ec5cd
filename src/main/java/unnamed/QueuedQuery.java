package unnamed;

import java.util.Vector;

/**
 * An entry for the image cache
 *
 */
final class QueuedQuery {
	private ImageCacheItem query;
	/**
	 * Stored as passed in; the constructor's type argument becomes the priority.
	 */
	private int priority;
	/**
	 * May need to remember multiple times
	 */
	private Vector times;

	/**
	 * Create entry
	 * @param imageQuery Query for the image
	 * @param type Priority
	 * @param lastAccessed When item last used
	 */
	public QueuedQuery(ImageCacheItem imageQuery, int type, long lastAccessed) {
		query = imageQuery;
		priority = type;
		times = new Vector();
		times.addElement(new Long(lastAccessed));
	}

	/**
	 * Get query
	 */
	public final ImageCacheItem getQuery() {
		return query;
	}

	/**
	 * Get times items requested
	 */
	public final Vector getTimes() {
		return times;
	}

	/**
	 * Get priority for item
	 */
	public final int getPriority() {
		return priority;
	}

	/**
	 * Add another request
	 * @param time
	 */
	public final void addTime(long time) {
		times.addElement(new Long(time));
	}
}
