/*
 * Groups hit areas that share one priority value. ScreenStack-style lookups use these groups to
 * order their searches.
 */
package unnamed;

import java.util.Vector;

final class PriorityBucket {

	/**
	 * Priority
	 */
	private final int priority;
	
	/**
	 * HitArea objects
	 */
	private final Vector entries;
	
	public PriorityBucket(int priority, Vector entries) {
		this.priority = priority;
		// The given Vector is kept by reference, so additions made through getEntries() change
		// this bucket directly.
		this.entries = entries;
	}
	
	public final int getPriority() {
		return priority;
	}
	
	public final Vector getEntries() {
		return entries;
	}
}
