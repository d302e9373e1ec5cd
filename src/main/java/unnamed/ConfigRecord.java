package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//
//직렬화되는 메타데이터 레코드
//
public final class ConfigRecord implements Persistable {

	private String[] tags;

	private boolean enabled;

	private String summary;

	private String title;

	private String publisher;

	private String notes;

	String category;

	String region;

	String language;

	private String author;

	public ConfigRecord() {
		reset();
	}

	public final void reset() {
		this.title = null;
		this.summary = null;
		this.author = null;
		this.publisher = null;
		this.language = null;
		this.region = null;
		this.category = null;
		this.notes = null;
		this.enabled = false;
		this.tags = new String[0];
	}

	/**
	 * Field order here must match readState exactly; the version short is written first and
	 * checked on read.
	 */
	public final void writeState(DataOutputStream ds) throws IOException {
		// 버전
		ds.writeShort(1);
		// 데이터 작성
		StreamIo.writeString(this.title, ds);
		StreamIo.writeString(this.summary, ds);
		StreamIo.writeString(this.author, ds);
		StreamIo.writeString(this.publisher, ds);
		StreamIo.writeString(this.language, ds);
		StreamIo.writeString(this.region, ds);
		StreamIo.writeString(this.category, ds);
		StreamIo.writeString(this.notes, ds);
		ds.writeBoolean(this.enabled);
		// A null tag array is written as zero tags, so it reads back as an empty array rather than
		// null.
		if (this.tags == null || this.tags.length == 0) {
			ds.writeShort(0);
		} else {
			ds.writeShort(this.tags.length);
			for (int i = 0; i < this.tags.length; i++) {
				StreamIo.writeString(this.tags[i], ds);
			}
		}
	}

	public final void readState(DataInputStream ds) throws IOException {
		// Rejects any version other than 1 before reading fields.
		StreamIo.readVersion(ds, (short) 1, "chapi");
		// 데이터 읽기
		this.title = StreamIo.readString(ds);
		this.summary = StreamIo.readString(ds);
		this.author = StreamIo.readString(ds);
		this.publisher = StreamIo.readString(ds);
		this.language = StreamIo.readString(ds);
		this.region = StreamIo.readString(ds);
		this.category = StreamIo.readString(ds);
		this.notes = StreamIo.readString(ds);
		// 데이터 읽기
		this.enabled = ds.readBoolean();
		// 태그 읽기
		short cnt = ds.readShort();
		this.tags = new String[cnt];
		for (int i = 0; i < cnt; i++) {
			this.tags[i] = StreamIo.readString(ds);
		}
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setLanguage(String language) {
		this.language = language;
	}

	public final void setSummary(String summary) {
		this.summary = summary;
	}

	public final void setRegion(String region) {
		this.region = region;
	}

	public final void setCategory(String category) {
		this.category = category;
	}

	public final void setNotes(String notes) {
		this.notes = notes;
	}

	public final void setAuthor(String author) {
		this.author = author;
	}

	public final void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setTags(String[] tags) {
		this.tags = tags;
	}

}
