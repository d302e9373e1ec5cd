/*
 * A background task that waits briefly and then, if the player screen has no lyrics work running,
 * starts lyrics loading for the current track.
 */
package unnamed;

/**
 * Worker that starts loading lyrics after a short delay
 */
final class LyricsWorker extends Worker {

	/**
	 * Owning screen
	 */
	private final PlayerScreen screen;
	
	/**
	 * Private constructor
	 * @param screen PlayerScreen
	 */
	private LyricsWorker(PlayerScreen screen) {
		this.screen = screen;
	}
	
	protected final void doWork() {

		try {
			// The 750 ms pause lets quick track changes cancel this worker before any work starts.
			// The cancel check right after the sleep is what drops stale requests.
			Thread.sleep(750L);
			if(isCancelled()) {
				return;
			}
			// Lyrics work is started only when the screen's existing work handle is idle, so two
			// loads never overlap through this path.
			if(!Worker.isRunning(PlayerScreen.getWorkHandle(screen))) {
				// The pending record id, list index and the hint's text and layout are all updated
				// under the screen lock, so other threads see them change together.
				synchronized(PlayerScreen.getLock(screen)) {
					PlayerScreen.setPendingTrackIndex(screen, PlayerScreen.getCurrentTrack(screen).getRecordId());
					PlayerScreen.setPendingListIndex(screen, PlayerScreen.getTrackIndex(screen));
					PlayerScreen.getTrackView(screen).setHint(BaseScreen.getString((short) 4871));
					PlayerScreen.getTrackView(screen).updateLayout();
					PlayerScreen.getTrackView(screen).applyBounds();
				}
				// This call is made after the lock is released.
				PlayerScreen.startLyricsWorkFor(screen);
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
	 * The tag argument is not used.
	 */
	LyricsWorker(PlayerScreen screen, Object tag) {
		this(screen);
	}
}
