package unnamed;

/**
 * Told when a range of a library's entries has been loaded
 */
public interface PairCallback {
	/**
	 * Receive the loaded range
	 * @param start First entry
	 * @param count Number of entries
	 */
	public void onRangeLoaded(int start, int count);
}
