/*
 * Holds a track id and title, where id -1 marks an unset reference, and stores them as a record of
 * a version short, the id as a long, then the title string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TrackRef implements Persistable {

	private long id;
	private String title;

	public TrackRef() {
		this.reset();
	}

	public TrackRef(final long id, final String title) {
		this.id = id;
		this.title = title;
	}

	public final boolean isValid() {
		return (id != -1L);
	}

	public final long getId() {
		return id;
	}

	public final String getTitle() {
		return title;
	}

	public String toString() {
		StringBuffer str = new StringBuffer();

		str.append(id);
		str.append(" / ");
		str.append(title);
		return str.toString();
	}

	public final void reset() {
		id = -1L;
		title = null;
	}

	public final void writeState(final DataOutputStream out)
			throws IOException {
		// record format version
		out.writeShort(2);
		out.writeLong(id);
		StreamIo.writeString(title, out);
	}

	public final void readState(final DataInputStream in) throws IOException {
		// The version written by writeState is checked before the fields are read back in the same
		// order.
		StreamIo.readVersion(in, (short) 2, "is");
		id = in.readLong();
		title = StreamIo.readString(in);
	}

}
