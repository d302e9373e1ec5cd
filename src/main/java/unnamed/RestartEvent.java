/*
 * A measurable message type that reports a fixed size of 7.
 */
package unnamed;

public final class RestartEvent extends Measurable {

	public final int size() {
		return 7;
	}
}
