package unnamed;

/**
 * A handler for garbage collection.
 */
public final class GcUtil {
    /**
     * Collects garbage.
     */
    public static void collect() {
        // Only a hint to the VM; it may not free anything right away.
        System.gc();
    }
}
