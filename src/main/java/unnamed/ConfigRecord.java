/*
 * Holds the fields of one content handler invocation and writes them to a data stream and reads
 * them back. writeState writes a version short, eight strings in fixed order, a boolean and a
 * counted string list, and readState reads the same sequence, so the two must change together.
 * reset, which the constructor calls, sets every field back to null or false and gives an empty
 * parameter array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//
//직렬화되는 콘텐츠 핸들러(CHAPI) 호출 레코드
//
public final class ConfigRecord implements Persistable {

	/**
	 * Never null after reset or readState, but setParams may store null, and writeState treats
	 * null like an empty array.
	 */
	private String[] params;

	private boolean responseRequired;

	private String installUrl;

	private String name;

	private String password;

	private String action;

	String url;

	String type;

	String id;

	private String user;

	public ConfigRecord() {
		reset();
	}

	public final void reset() {
		this.name = null;
		this.installUrl = null;
		this.user = null;
		this.password = null;
		this.id = null;
		this.type = null;
		this.url = null;
		this.action = null;
		this.responseRequired = false;
		this.params = new String[0];
	}

	public final void writeState(DataOutputStream ds) throws IOException {
		// 버전
		ds.writeShort(1);
		// 데이터 작성
		StreamIo.writeString(this.name, ds);
		StreamIo.writeString(this.installUrl, ds);
		StreamIo.writeString(this.user, ds);
		StreamIo.writeString(this.password, ds);
		StreamIo.writeString(this.id, ds);
		StreamIo.writeString(this.type, ds);
		StreamIo.writeString(this.url, ds);
		StreamIo.writeString(this.action, ds);
		ds.writeBoolean(this.responseRequired);
		// A null parameter array is written as zero parameters, so it reads back as an empty array
		// rather than null.
		if (this.params == null || this.params.length == 0) {
			ds.writeShort(0);
		} else {
			ds.writeShort(this.params.length);
			for (int i = 0; i < this.params.length; i++) {
				StreamIo.writeString(this.params[i], ds);
			}
		}
	}

	public final void readState(DataInputStream ds) throws IOException {
		// Reads the version short that writeState writes first; StreamIo.readVersion does the
		// check against 1.
		StreamIo.readVersion(ds, (short) 1, "chapi");
		// 데이터 읽기
		this.name = StreamIo.readString(ds);
		this.installUrl = StreamIo.readString(ds);
		this.user = StreamIo.readString(ds);
		this.password = StreamIo.readString(ds);
		this.id = StreamIo.readString(ds);
		this.type = StreamIo.readString(ds);
		this.url = StreamIo.readString(ds);
		this.action = StreamIo.readString(ds);
		// 데이터 읽기
		this.responseRequired = ds.readBoolean();
		// 매개변수 읽기
		short cnt = ds.readShort();
		this.params = new String[cnt];
		for (int i = 0; i < cnt; i++) {
			this.params[i] = StreamIo.readString(ds);
		}
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setAction(String action) {
		this.action = action;
	}

	public final void setUser(String user) {
		this.user = user;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setResponseRequired(boolean responseRequired) {
		this.responseRequired = responseRequired;
	}

	/**
	 * Stores the caller's array reference itself, so later changes by the caller appear in the
	 * next writeState.
	 */
	public final void setParams(String[] params) {
		this.params = params;
	}

}
