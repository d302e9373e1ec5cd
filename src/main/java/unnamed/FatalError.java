/*
 * A final Error subclass that carries only a message string and no cause.
 */
package unnamed;

public final class FatalError extends Error {

    public FatalError(String errorMsg) {
        super(errorMsg);
    }
}
