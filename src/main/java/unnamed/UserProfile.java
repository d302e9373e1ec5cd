/*
 * Holds the startup-tagging and vibration flags plus the user name and password, and reset gives
 * the defaults that the constructor also applies. writeState always writes format version 2, and
 * readState accepts any version up to 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UserProfile implements Persistable
{
	public boolean	tagOnStartup;
	public boolean	vibrationEnabled;
	public String	userName;
	public String	password;

	public UserProfile()
	{
		this.reset();
	}

	public final void reset()
	{
		this.tagOnStartup = false;
		this.vibrationEnabled = true;
		this.password = "";
		this.userName = "";
	}

	public final void writeState(DataOutputStream stream) throws IOException
	{
		// This version tag is what StreamIo.readVersion checks in readState.
		stream.writeShort(2);
		stream.writeBoolean(this.tagOnStartup);
		stream.writeBoolean(this.vibrationEnabled);
		stream.writeUTF(this.userName);
		stream.writeUTF(this.password);
	}

	public final void readState(DataInputStream stream) throws IOException
	{
		short version = StreamIo.readVersion(stream, (short) 2, "user");
		this.tagOnStartup = stream.readBoolean();
		this.vibrationEnabled = stream.readBoolean();
		// A version-1 record ends after the two flags, so the name and password keep their current
		// values.
		if (version >= 2)
		{
			this.userName = stream.readUTF();
			this.password = stream.readUTF();
		}
	}
}
