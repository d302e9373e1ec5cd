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

	public String toString() {
		return super.toString();
	}

	/**
	 * A worker cancelled before starting does no work. An interrupt during the delay also ends it.
	 */
	public final void run() {
		if (!cancelled) {
			if (delay > 0) { try { Thread.sleep(delay); } catch (InterruptedException e) { return; } }
			doWork();
		}
	}
	
	public final void setDelay(long delay) {
		this.delay = delay;
	}

	protected final void post(int taskId, Object taskType) {
		if (!cancelled) 
			dispatch(taskId, taskType);
	}

	protected final void dispatch(int taskId, Object taskType) {
		if (listener != null && taskId >= 0)
			listener.onTaskEvent(this, taskId, taskType);
	}

	protected abstract void doWork();
	
	public final void terminate() {
		// Only interrupts a thread that is alive and not already cancelled.
		boolean inprogess = isAlive() && !cancelled;
		cancelled = true;
		if (inprogess) { 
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
