/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.PIMException, which the emulator jars lack.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException() {
		super();
	}

	public PIMException(String message) {
		super(message);
	}
}
