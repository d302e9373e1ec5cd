/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.PIM, which the emulator jars lack; only the
 * members the app calls. The device has one contact list, and it is empty.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class PIM {

	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;

	private static final String CONTACTS = "Contacts";

	private static PIM instance;

	protected PIM() {
	}

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new PIM();
		}
		return instance;
	}

	public String[] listPIMLists(int pimListType) {
		return pimListType == CONTACT_LIST ? new String[] { CONTACTS } : new String[0];
	}

	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		return openPIMList(pimListType, mode, CONTACTS);
	}

	public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
		if (pimListType != CONTACT_LIST || !CONTACTS.equals(name)) {
			throw new PIMException("no such list: " + name);
		}
		return new EmptyContactList();
	}

	/** A contact list without items; it supports the name and telephone fields. */
	private static final class EmptyContactList implements PIMList {

		private boolean closed;

		public Enumeration items() throws PIMException {
			if (closed) {
				throw new PIMException("list is closed");
			}
			return new Vector().elements();
		}

		public boolean isSupportedField(int field) {
			return field == Contact.TEL || field == Contact.NAME || field == Contact.FORMATTED_NAME
					|| field == Contact.NICKNAME;
		}

		public void close() throws PIMException {
			closed = true;
		}
	}
}
