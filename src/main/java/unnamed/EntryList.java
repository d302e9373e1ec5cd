/*
 * Collects folders that have children and counts how many of their children are not URLs; size()
 * always reports nine.
 */
package unnamed;

import java.util.Vector;

public final class EntryList extends Measurable {

	private Vector entries;

	public EntryList() {
		super();
		this.entries = new Vector();
	}

	public final int size() {
		return 4 + 1 + 4;
	}

	private int pendingCount = 0;

	public final void addEntry(Folder folder) {
		if (!folder.hasChildren()) {
			return;
		}
		this.entries.addElement(folder);
		TrackInfo[] addOns = folder.getChildren();
		for (int i = 0; i < addOns.length; i++) {
			if (!addOns[i].isUrl()) {
				this.pendingCount++;
			}
		}
	}

}
