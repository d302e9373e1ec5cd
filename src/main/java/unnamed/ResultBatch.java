package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class ResultBatch extends Measurable {
	private long expiry;
	private Vector items;

	/**
	 * Expiry is 2am on the day after the next Monday, where today counts if it is Monday. A batch
	 * made Wednesday expires at 2am the following Tuesday.
	 */
	public ResultBatch() {
		// Calculate expiry - 2am on the day after the next Monday
		long aDay = 24 * 60 * 60 * 1000;
		// Now
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		Date dt = new Date(now);
		cal.setTime(dt);

		// Add days until it is Monday
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			now += aDay;
			dt.setTime(now);
			cal.setTime(dt);
		}
		// Move to the following day
		now += aDay;
		dt.setTime(now);
		// Set to 2am
		cal.setTime(dt);
		cal.set(Calendar.HOUR_OF_DAY, 2);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		this.expiry = cal.getTime().getTime();
		items = new Vector();
	}

	public final int size() {
		return 5;
	}

	/**
	 * Add item to list
	 * @param item
	 */
	public final void addItem(Object item) {
		items.addElement(item);
	}

	/**
	 * Return as array typed after the first item
	 */
	public final Object[] toArray() {
		// Array type follows the first item so callers can cast the result; empty or other batches
		// give Object[].
		Object[] ret = null;
		if (items.size() > 0) {
			Object sample = items.firstElement();
			if (sample instanceof Track) {
				ret = new Track[items.size()];
			} else if (sample instanceof Artist) {
				ret = new Artist[items.size()];
			} else if (sample instanceof LyricsInfo) {
				ret = new LyricsInfo[items.size()];
			}
		}
		if (ret == null) {
			ret = new Object[items.size()];
		}
		items.copyInto(ret);
		return ret;
	}

	/**
	 * Get date batch expires
	 */
	public final long getExpiry() {
		return expiry;
	}
}
