package unnamed;

/**
 * Reply to a recognition request (size 3): the request id to ask for results with, and whether the
 * server marked it as a grace-period tag.
 */
public final class Bookmark extends Measurable {

	/**
	 * -1 until setTimeOffset is called.
	 */
	private long timeOffset = -1L;

	private boolean done;

	public final int size() {
		return 3;
	}

	public final long getTimeOffset() {
		return timeOffset;
	}

	public final void setTimeOffset(long timeOffset) {
		this.timeOffset = timeOffset;
	}

	public final boolean isDone() {
		return done;
	}

	public final void markDone(boolean done) {
		this.done = done;
	}
}
