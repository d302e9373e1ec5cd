package unnamed;

/**
 * Worker that starts loading lyrics after a short delay
 */
final class LyricsWorker extends Worker {

	/**
	 * Owning screen
	 */
	private final ResultScreen screen;
	
	/**
	 * Private constructor
	 * @param screen ResultScreen
	 */
	private LyricsWorker(ResultScreen screen) {
		this.screen = screen;
	}
	
	protected final void doWork() {

		try {
			// The delay means a worker cancelled within 750 ms never starts loading.
			Thread.sleep(750L);
			if(isCancelled()) {
				return;
			}
			// Starts a load only when no other load is running for this screen.
			if(!Worker.isRunning(ResultScreen.getWorkHandle(screen))) {
				// Pending indices and status text change together under the screen's lock, so the
				// view never sees half an update.
				synchronized(ResultScreen.getLock(screen)) {
					ResultScreen.setPendingTrackIndex(screen, ResultScreen.getTrackForIndex(screen).getRating());
					ResultScreen.setPendingListIndex(screen, ResultScreen.getTrackIndex(screen));
					ResultScreen.getTrackView(screen).setStatusText(BaseScreen.getString((short) 4871));
					ResultScreen.getTrackView(screen).refresh();
					ResultScreen.getTrackView(screen).repaintView();
				}
				// Called outside the lock, so starting the work does not hold the screen lock.
				ResultScreen.startLyricsWorkFor(screen);
			}
		} catch (InterruptedException e) {
			// Ignore
			return;
		} catch (Throwable t) {
			// Ignore
			return;
		}
	}

	/**
	 * Package-visible entry point. The tag argument is not used.
	 */
	LyricsWorker(ResultScreen screen, AccessTag tag) {
		this(screen);
	}
}
