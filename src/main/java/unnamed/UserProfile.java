package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UserProfile implements Persistable
{
	public boolean	notifyEnabled;
	public boolean	soundEnabled;
	public String	userName;
	public String	userToken;

	public UserProfile()
	{
		this.reset();
	}

	public final void reset()
	{
		this.notifyEnabled = false;
		this.soundEnabled = true;
		// Empty strings rather than null, because writeUTF cannot write null.
		this.userToken = "";
		this.userName = "";
	}

	public final void writeState(DataOutputStream stream) throws IOException
	{
		// The version is written first so readState can tell which fields follow.
		stream.writeShort(2);
		stream.writeBoolean(this.notifyEnabled);
		stream.writeBoolean(this.soundEnabled);
		stream.writeUTF(this.userName);
		stream.writeUTF(this.userToken);
	}

	public final void readState(DataInputStream stream) throws IOException
	{
		short version = StreamIo.readVersion(stream, (short) 2, "user");
		this.notifyEnabled = stream.readBoolean();
		this.soundEnabled = stream.readBoolean();
		// A version-1 record ends after the two flags, so the name and token keep their current
		// values.
		if (version >= 2)
		{
			this.userName = stream.readUTF();
			this.userToken = stream.readUTF();
		}
	}
}
