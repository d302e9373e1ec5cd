/*
 * Holds string key-value pairs from a configuration reply. It reads them back raw, trimmed with
 * blanks treated as absent, or parsed as integers with a caller-supplied fallback.
 */
package unnamed;

import java.util.Hashtable;

public final class ConfigResponse extends Measurable {

	/**
	 * Key-value pairs
	 */
	private Hashtable values;
	
	public ConfigResponse() {
		values = new Hashtable();
	}
	
	public final int size() {
		return 1;
	}
	
	public final String getValue(String key) {
		return (String)values.get(key);
	}
	
	/**
	 * Whitespace-only values count as missing, so "  " yields null while " abc " yields "abc".
	 */
	public final String getNonEmpty(String key) {
		String value = getValue(key);
		if(value != null) {
			value = value.trim();
			if(value.length() == 0) {
				value = null;
			}
		}
		return value;
	}
	
	/**
	 * Missing, blank and unparsable values all fall back, so " 42 " gives 42 while "4x" gives
	 * defaultValue.
	 */
	public final int getInt(String key, int defaultValue) {

		// Get value
		String value = getNonEmpty(key);

		// Check value
		if(value == null) {
			return defaultValue;
		}

		// Parse
		int parsedValue;
		try {
			parsedValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			parsedValue = defaultValue;
		}
		return parsedValue;
	}
	
	public final void put(String key, String value) {
		// Null keys or values are dropped silently, because a Hashtable rejects null with a
		// NullPointerException.
		if(key != null && value != null) {
			values.put(key, value);
		}
	}
}
