package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 * A chart entry
 */
public final class ChartEntry {
	private String index;
	private String rank;
	/**
	 * Entry date
	 */
	private Date date;
	private Vector items;

	/**
	 * Create chart entry
	 * @param vendor
	 * @param rank
	 * @param index
	 * @param catalogId
	 * @param date
	 */
	public ChartEntry(String vendor, String rank, String index, String catalogId, Date date) {
		this.rank = rank;
		this.index = index;
		this.date = date;
		items = new Vector(1);
	}

	/**
	 * Whether the rank is negative
	 */
	public final boolean isInvalid() {
		// A rank that is not a number parses as 0 and therefore counts as valid.
		if (getRank() < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Get chart index, 0 if not a number
	 */
	public final int getIndex() {
		int ret;
		try {
			ret = Integer.parseInt(index);
		} catch (NumberFormatException nfe) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Get rank position, 0 if not a number
	 */
	private int getRank() {
		int ret;
		try {
			ret = Integer.parseInt(rank);
		} catch (NumberFormatException nfe) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Get date for entry
	 */
	public final Date getDate() {
		return date;
	}

	/**
	 * Add item
	 * @param item
	 */
	public final void addItem(NamedValue item) {
		items.addElement(item);
	}

	/**
	 * Find items whose value matches, ignoring case
	 */
	public final NamedValue[] findItems(String catalogId) {
		Vector tmp = new Vector();
		int len = items.size();
		NamedValue ci;
		String id;
		for (int i = 0; i < len; i++) {
			ci = (NamedValue) items.elementAt(i);
			id = ci.getValue();
			if (id != null) {
				if (id.equalsIgnoreCase(catalogId)) {
					tmp.addElement(ci);
				}
			}
		}
		NamedValue[] ret = new NamedValue[tmp.size()];
		tmp.copyInto(ret);
		return ret;
	}
}
