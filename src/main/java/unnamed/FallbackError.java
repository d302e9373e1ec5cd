/*
 * A fieldless Measurable whose size() is fixed at 11.
 */
package unnamed;

public final class FallbackError extends Measurable {

	public final int size() {
		return 11;
	}
}
