/*
 * Stores string pairs in a Hashtable while a Vector records each key put. Putting a key twice
 * keeps the last value but counts twice in size.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class StringMap {
	
	private Vector keys = new Vector();
	private Hashtable values = new Hashtable();
	
	public final void clear() {
		this.keys.removeAllElements();
		this.values.clear();
	}
	
	public final void put(final String key, final String value) {
		this.keys.addElement(key);
		this.values.put(key, value);
	}
	
	public final int size() {
		return this.keys.size();
	}
	
	public final String get(final String key) {
		return (String) this.values.get(key);
	}
}
