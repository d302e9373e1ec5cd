/*
 * A worker that sleeps five seconds and then calls GameScreen2.advance with its owner; an
 * interrupt during the sleep silently skips the advance.
 */
package unnamed;

final class DelayedAction extends Worker {
    
    private final GameScreen2 owner;
    
    private DelayedAction(GameScreen2 owner) {
        this.owner = owner;
    }

    DelayedAction(GameScreen2 owner, Object unused) {
        this(owner);
    }
    
    /**
     * Waits five seconds, then advances the owner.
     */
    protected final void doWork() {
        try {
            Thread.sleep(5000);
            GameScreen2.advance(this.owner);
        } catch (InterruptedException ie) {
        }
    }
}
