/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.Contact, which the emulator jars lack; only the
 * constants the app uses, with the values of the JSR-75 API.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

	int FORMATTED_NAME = 105;

	int NAME = 106;

	int NICKNAME = 107;

	int TEL = 115;

	int ATTR_HOME = 8;

	int ATTR_MOBILE = 16;

	int ATTR_SMS = 256;

	int ATTR_WORK = 512;
}
