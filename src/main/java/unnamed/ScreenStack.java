package unnamed;

import java.util.Vector;

/**
 * Hit areas for touch handling, grouped in buckets by ascending priority.
 * Lookups search the highest priority first.
 */
public final class ScreenStack {
	
	/**
	 * Entries
	 */
	private Vector buckets;
	
	/**
	 * Size
	 */
	private int count;
	
	/**
	 * Buckets are kept sorted by ascending priority, and each one holds at least one entry.
	 */
	public ScreenStack() {
		buckets = new Vector();
		count = 0;
	}
	
	public final void add(Layout layout, int priority) {
		// The right and bottom edges are derived from getWidth() and getHeight().
		add(layout.getX(), layout.getY(), layout.getX() + layout.getWidth(), layout.getY() + layout.getHeight(), layout, priority);
	}
	
	public final void add(int x, int y, int rightX, int bottomY, Object tag, int priority) {

		// Create hit area based on given coordinates
		HitArea hitArea = new HitArea(x, y, rightX, bottomY, tag);

		// Find offset
		int len = buckets.size();
		int offset = 0;
		PriorityBucket currentBucket = null;
		// Stops at the first bucket whose priority is not lower than the new one, which keeps the
		// buckets sorted.
		for(; offset < len  && priority > (currentBucket = (PriorityBucket)buckets.elementAt(offset)).getPriority(); offset++);

		// Insert new bucket
		if(len == 0 || offset == len || priority < currentBucket.getPriority()) {

			// Create new bucket for given priority
			PriorityBucket placeAt = new PriorityBucket(priority, new Vector());
			buckets.insertElementAt(placeAt, offset);
			placeAt.getEntries().addElement(hitArea);
			// count tracks the number of hit areas, not buckets.
			count++;

		// Check for same priority entries
		} else if(priority == currentBucket.getPriority()) {

			// Replace an equal area with the newer area
			Vector entries = currentBucket.getEntries();
			for(int i = 0; i < entries.size(); i++) {
				HitArea check;
				// A hit area equal to an existing one in the same bucket replaces it, so count is
				// unchanged.
				if((check = (HitArea)entries.elementAt(i)).equals(hitArea)) {
					entries.setElementAt(hitArea, i);
					return;
				}
			}

			// Otherwise append it to the bucket
			entries.addElement(hitArea);
			count++;
		}
	}
	
	public final void remove(Object view) {
		int len = buckets.size();
		for(int i = 0; i < len; i++) {
			PriorityBucket check = (PriorityBucket)buckets.elementAt(i);
			Vector entries = check.getEntries();
			for(int j = 0; j < entries.size(); j++) {
				HitArea hitArea = (HitArea)entries.elementAt(j);
				// Removes only the first area whose tag equals the view, and drops its bucket once
				// it becomes empty.
				if(hitArea.getTag().equals(view)) {
					entries.removeElementAt(j);
					if(entries.size() == 0) {
						buckets.removeElementAt(i);
					}
					count--;
					return;
				}
			}
		}
	}
	
	public final Object find(int x, int y) {
		int len = buckets.size();
		// Searches from the highest priority down, so higher-priority areas win where areas
		// overlap. Within a bucket the earliest added area wins.
		for(int i = len - 1; i >= 0; i--) {
			PriorityBucket check = (PriorityBucket)buckets.elementAt(i);
			Vector entries = check.getEntries();
			int elementSize = entries.size();
			for(int j = 0; j < elementSize; j++) {
				HitArea hitArea = (HitArea)entries.elementAt(j);
				if(hitArea.contains(x, y)) {
					return hitArea.getTag();
				}
			}
		}		
		// Null when no area contains the point.
		return null;
	}
	
	public final void clear() {
		buckets.removeAllElements();
	}
}
