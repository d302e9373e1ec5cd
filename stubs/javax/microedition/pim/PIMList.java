/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.PIMList, which the emulator jars lack; only the
 * members the app calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	void close() throws PIMException;
}
