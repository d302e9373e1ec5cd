/*
 * Keeps one Persistable in the first record of a named RecordStore. Load reads that record through
 * a DataInputStream, and save serialises the object to a byte array and either overwrites that
 * record or adds one. Both open the store and an enumeration, then destroy the enumeration and
 * close the store in finally.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Loads and saves one Persistable as the single record of a record store. Failures are swallowed;
 * a missing store leaves the target as it is, and a record that cannot be read resets it.
 */
public final class PersistentStore
{
	public static void load(String storeName, Persistable target)
	{
		RecordStore store = null;
		RecordEnumeration records = null;
		try
		{
			// With create set to false, a missing store throws, the outer catch swallows it, and
			// the target keeps its state.
			store = RecordStore.openRecordStore(storeName, false);
			records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement())
			{
				byte[] data = records.nextRecord();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				try
				{
					// Only an IOException resets the target; any other throwable reaches the outer
					// catch with no reset.
					target.readState(in);
				}
				catch (IOException e)
				{
					target.reset();
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (Throwable t)
		{
		}
		finally
		{
			if (records != null)
			{
				records.destroy();
			}
			closeStore(store);
		}
	}

	public static void save(String storeName, Persistable target)
	{
		RecordStore store = null;
		RecordEnumeration records = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Serialising before the store is opened means a failing writeState leaves the store
			// untouched.
			target.writeState(out);
			out.close();
			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(storeName, true);
			records = store.enumerateRecords(null, null, false);
			// Overwriting the first record instead of always adding one keeps the store at a
			// single record.
			if (records.hasNextElement())
			{
				store.setRecord(records.nextRecordId(), data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
		}
		catch (Throwable t)
		{
		}
		finally
		{
			if (records != null)
			{
				records.destroy();
			}
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store)
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Throwable t)
			{
			}
		}
	}
}
