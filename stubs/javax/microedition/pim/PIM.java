/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.PIM, which the emulator jars lack; only the
 * members the app calls. The device has one contact list, read from the text file named by the
 * system property pim.contacts (no file: no contacts). Each line is a contact:
 * "name | number kind | number kind ...", where kind is mobile, sms, work or home; "#" starts a
 * comment line.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {

	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;

	private static final String CONTACTS = "Contacts";

	/** The system property that names the contacts file. */
	public static final String CONTACTS_FILE = "pim.contacts";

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
		return new FileContactList();
	}

	/** The contacts of the file, read afresh by each items(); it supports the name and telephone fields. */
	private static final class FileContactList implements PIMList {

		private boolean closed;

		public Enumeration items() throws PIMException {
			if (closed) {
				throw new PIMException("list is closed");
			}
			Vector contacts = new Vector();
			String file = System.getProperty(CONTACTS_FILE);
			if (file == null) {
				return contacts.elements();
			}
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				try {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
							contacts.addElement(new FileContact(line.split("\\|")));
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new PIMException("cannot read " + file + ": " + e.getMessage());
			}
			return contacts.elements();
		}

		public boolean isSupportedField(int field) {
			return field == Contact.TEL || field == Contact.FORMATTED_NAME;
		}

		public void close() throws PIMException {
			closed = true;
		}
	}

	/** One line of the file: the formatted name, then each number with its kind. */
	private static final class FileContact implements Contact {

		private static final String[] KINDS = { "home", "mobile", "sms", "work" };

		private static final int[] ATTRIBUTES = { ATTR_HOME, ATTR_MOBILE, ATTR_SMS, ATTR_WORK };

		private final String name;

		private final String[] numbers;

		private final int[] attributes;

		FileContact(String[] columns) {
			name = columns[0].trim();
			numbers = new String[columns.length - 1];
			attributes = new int[numbers.length];
			for (int i = 0; i < numbers.length; i++) {
				String[] words = columns[i + 1].trim().split("\\s+");
				numbers[i] = words[0];
				for (int k = 0; k < KINDS.length; k++) {
					if (words.length > 1 && words[1].equals(KINDS[k])) {
						attributes[i] = ATTRIBUTES[k];
					}
				}
			}
		}

		public int[] getFields() {
			return numbers.length == 0 ? new int[] { FORMATTED_NAME } : new int[] { FORMATTED_NAME, TEL };
		}

		public int countValues(int field) {
			return field == FORMATTED_NAME ? 1 : field == TEL ? numbers.length : 0;
		}

		public String getString(int field, int index) {
			if (field == FORMATTED_NAME && index == 0) {
				return name;
			}
			if (field == TEL) {
				return numbers[index];
			}
			throw new IllegalArgumentException("no such field: " + field);
		}

		public String[] getStringArray(int field, int index) {
			throw new IllegalArgumentException("no such field: " + field);
		}

		public int getAttributes(int field, int index) {
			return field == TEL ? attributes[index] : 0;
		}
	}
}
