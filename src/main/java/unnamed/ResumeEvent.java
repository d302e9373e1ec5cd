/*
 * A measurable message type that reports a fixed size of 8.
 */
package unnamed;

public final class ResumeEvent extends Measurable {

	public final int size() {
		return 8;
	}
}
