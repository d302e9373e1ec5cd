/*
 * Thread base class that runs doWork once, after an optional delay, unless cancelled before it
 * starts. Cancellation is a volatile flag set by terminate(), which also interrupts a live thread.
 * doWork implementations can poll isCancelled(), and post drops events once the flag is set.
 */
package unnamed;

/**
 * <p>Lets the inheriting class perform background work. 
 * Defines cancellation contract and creates termination semantics.</p>
 */
public abstract class Worker extends Thread {
	
	private volatile boolean cancelled = false;

	private TaskListener listener;
	
	private long delay;

	public Worker() {
		super();
	}

	public Worker(TaskListener listener) {
		this();
		this.listener = listener;
	}
	
	public static final void cancel(Worker t) {
		try {
			if (t != null) t.terminate();
		} catch (Throwable e) {
			/* ignore */
		}			
	}

	public static final boolean isRunning(Worker t) {
		if (t == null) return false;		
		return t.isAlive();
	}

	public final void run() {
		if (!cancelled) {
			// An interrupt during the delay ends the run without doing the work.
			if (delay > 0) { try { Thread.sleep(delay); } catch (InterruptedException e) { return; } }
			doWork();
		}
	}
	
	public final void setDelay(long delay) {
		this.delay = delay;
	}

	protected final void post(int event, Object data) {
		if (!cancelled) 
			dispatch(event, data);
	}

	protected final void dispatch(int event, Object data) {
		if (listener != null && event >= 0)
			listener.onTaskEvent(this, event, data);
	}

	protected abstract void doWork();
	
	public final void terminate() {
		// Interrupts only on the first terminate of a live thread; later calls just keep the flag
		// set.
		boolean inProgress = isAlive() && !cancelled;
		cancelled = true;
		if (inProgress) { 
			try { 
				interrupt(); 
			} catch (IllegalStateException e) {
		    		/* ignore */			
			} catch (Throwable e) {
				/* ignore */
			} 
		}
	}

	public final boolean isCancelled() { 
		return cancelled;
	}


}
