package unnamed;

/**
 * Sleeps for 200 ms in a loop. If the thread wakes more than 500 ms late, the owner screen is sent
 * onHideNotify and then onShowNotify.
 */
public final class StallWatchdog extends Worker {
    // When the last timestamp was taken, in milliseconds

    private long lastTick;

    // The screen
    private final BaseScreen owner;

    /**
     * Creates a new Watchdog, initially without any timestamp.
     *
     * @param owner The screen to nudge if this thread stalls
     */
    protected StallWatchdog(BaseScreen owner) {
        this.owner = owner;
    }

    /**
     * Loops until cancelled, sleeping briefly each round. If a sleep took
     * more than half a second, the owner screen is told it was hidden and shown again.
     */
    public final void doWork() {
        while (!isCancelled()) {
            this.lastTick = System.currentTimeMillis();

            try {
                Thread.sleep(200);

                // A gap above 500 ms after a 200 ms sleep means the thread was held up. Exceptions
                // from the owner are swallowed so the loop keeps running.
                if (((System.currentTimeMillis() - this.lastTick) > 500)) {
                    try {
                        this.owner.onHideNotify();
                    } catch (Throwable ex) {
                    }

                    try {
                        this.owner.onShowNotify();
                    } catch (Throwable ex) {
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
