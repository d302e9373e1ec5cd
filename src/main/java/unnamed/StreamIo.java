/*
 * Reads and writes values in a stream format where every optional value is preceded by a boolean
 * presence flag, so null round-trips apart from empty. Reads must come in the same order as the
 * writes. readVersion lets callers accept older records and reject newer ones.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Stream helpers for persisting beans and optional values.
 */
public final class StreamIo
{
	/**
	 * Ensures the stored version is compatible with the current reader.
	 */
	public static short readVersion(DataInputStream stream, short expectedVersion, String entityName) throws IOException
	{
		short storedVersion;
		// Versions equal to or older than expectedVersion pass and are returned, so the caller can
		// skip fields that the older format lacked.
		if ((storedVersion = stream.readShort()) > expectedVersion)
		{
			throw new IOException("Bean " + entityName + " wrong format ");
		}
		return storedVersion;
	}

	public static void writeBean(TrackRef trackRef, DataOutputStream outputStream) throws IOException
	{
		outputStream.writeBoolean(trackRef != null);
		if (trackRef != null)
		{
			trackRef.writeState(outputStream);
		}
	}

	public static TrackRef readBean(DataInputStream inputStream) throws IOException
	{
		TrackRef trackRef = null;
		if (inputStream.readBoolean())
		{
			trackRef = new TrackRef();
			trackRef.readState(inputStream);
		}
		return trackRef;
	}

	public static void writeString(String value, DataOutputStream outputStream) throws IOException
	{
		outputStream.writeBoolean(value != null);
		if (value != null)
		{
			outputStream.writeUTF(value);
		}
	}

	public static String readString(DataInputStream inputStream) throws IOException
	{
		String value = null;
		if (inputStream.readBoolean())
		{
			value = inputStream.readUTF();
		}
		return value;
	}

	public static void writeBytes(byte[] value, DataOutputStream outputStream) throws IOException
	{
		outputStream.writeBoolean(value != null);
		if (value != null)
		{
			// The length goes as a 4-byte int ahead of the raw bytes; on the read side readFully
			// throws EOFException if the stream ends early.
			outputStream.writeInt(value.length);
			outputStream.write(value);
		}
	}

	public static byte[] readBytes(DataInputStream inputStream) throws IOException
	{
		byte[] value = null;
		if (inputStream.readBoolean())
		{
			value = new byte[inputStream.readInt()];
			inputStream.readFully(value);
		}
		return value;
	}

	public static void writeVector(Vector value, DataOutputStream outputStream) throws IOException
	{
		outputStream.writeBoolean(value != null);
		if (value != null)
		{
			// Only the flag and the size, as a 16-bit short, are written; readVector returns an
			// empty Vector with that count as its initial capacity.
			outputStream.writeShort(value.size());
		}
	}

	public static Vector readVector(DataInputStream inputStream) throws IOException
	{
		Vector value = null;
		if (inputStream.readBoolean())
		{
			value = new Vector(inputStream.readShort());
		}
		return value;
	}

	public static boolean isBeanEnabled(TrackRef trackRef)
	{
		if (trackRef == null)
		{
			return false;
		}
		else
		{
			return trackRef.isValid();
		}
	}
}
