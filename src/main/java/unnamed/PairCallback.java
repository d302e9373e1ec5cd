package unnamed;

/**
 * A generic integer pair callback
 */
public interface PairCallback {
	/**
	 * Receive an integer pair
	 * @param x X-coord
	 * @param y Y-coord
	 */
	public void onPair(int x, int y);
}
