package unnamed;

import java.util.Vector;

/**
 * Sorts a Vector of ChoiceList entries in place by their names, ignoring letter case. The sort is
 * a stable insertion sort, so entries with equal names keep their order.
 */
public final class VectorSorter {

	private VectorSorter() {
	}

	/**
	 * @param ascending true for A to Z, false for Z to A
	 */
	public static void sort(Vector entries, boolean ascending) {
		int size = entries.size();
		for (int i = 1; i < size; i++) {
			Object entry = entries.elementAt(i);
			String key = keyOf(entry);
			int j = i - 1;
			while (j >= 0) {
				int c = keyOf(entries.elementAt(j)).compareTo(key);
				// Equal keys stop the shift, which keeps the sort stable.
				if (ascending ? c <= 0 : c >= 0) {
					break;
				}
				entries.setElementAt(entries.elementAt(j), j + 1);
				j--;
			}
			entries.setElementAt(entry, j + 1);
		}
	}

	private static String keyOf(Object entry) {
		// Entries must be ChoiceList objects with non-null names. Lowercasing makes "apple" and
		// "Banana" sort a-b, not by code point.
		return ((ChoiceList) entry).getName().toLowerCase();
	}
}
