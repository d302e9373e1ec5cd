package unnamed;

/**
 * Receives the events a Worker posts: the worker itself, the event code and its payload.
 */
public interface TaskListener {

	/**
	 * What data holds depends on the event code, so listeners cast it per event.
	 */
	void onTaskEvent(Object source, int event, Object data);
}
