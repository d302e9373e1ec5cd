package unnamed;

/**
 * Base for anything that reports a single pixel size; ListBox uses it as item height.
 */
public abstract class Measurable {
	/**
	 * Gets the size of the object in pixels
	 * @return size of the object in pixels
	 */
	public abstract int size();
}
