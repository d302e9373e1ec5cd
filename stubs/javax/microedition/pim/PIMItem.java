/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.PIMItem, which the emulator jars lack; only the
 * members the app calls.
 */
package javax.microedition.pim;

public interface PIMItem {

	int[] getFields();

	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	int getAttributes(int field, int index);
}
