/*
 * Describes where one resource sits inside a numbered resource store and reads it on demand. The
 * constructor parses a header whose length varies. Each later read reopens the store through
 * Resources.openResource and skips to the stored offset, so an entry keeps no stream open between
 * calls. readText reads a modified-UTF string, createImage reads dataSize bytes and decodes them,
 * and openStream hands the positioned stream to the caller, who must close it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

//
//리소스 저장소에 담긴 데이터의 한 엔트리
//
public final class DataEntry extends Resource {

	private int offset;

	private byte storeId;

	private byte mimeType;

	private int dataSize;

	/**
	 * 엔트리를 읽는다.
	 */
	public DataEntry (DataInputStream rs) throws IOException {
		readHeader(rs);
	}

	/**
	 * 엔트리 헤더를 읽는다.
	 */
	public final void readHeader(DataInputStream rs) throws IOException {
		// store 인덱스
		this.storeId = rs.readByte();
		// 데이터 오프셋
		this.offset = rs.readInt();	
		// 미디어 타입
		this.mimeType = rs.readByte();
		// The header length depends on the type byte. 1 and 17 carry no size, so dataSize stays 0.
		// 33 adds a size and two skipped shorts, 34 adds a size and four skipped shorts, and 49 to
		// 51 add only a size. Any other value ends the read with an IOException.
		switch (this.mimeType) {
		case 1:
			break;
		case 17:
			break;
		case 33:
			this.dataSize = rs.readInt(); // 엔트리 크기
			rs.readShort();
			rs.readShort();
			break;
		case 34:
			this.dataSize = rs.readInt(); // 엔트리 크기
			rs.readShort();
			rs.readShort();
			rs.readShort();
			rs.readShort();
			break;
		case 49:
		case 50:
		case 51:
			this.dataSize = rs.readInt(); // 엔트리 크기
			break;
		default:
			throw new IOException("unknown mime type "
					+ Integer.toHexString(this.mimeType));
		}
	}

	public final String readText() {
		DataInputStream localRs = null;
		try {
			try {
				localRs = openSource();
				return localRs.readUTF();
			} finally {
				if (localRs != null) {
					localRs.close();
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	public final Image createImage() {
		try {
			byte[] data = readBytes(false);
			return Image.createImage(data, 0, data.length);
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	public final DataInputStream openStream() throws IOException {
		return openSource();
	}


	private byte[] readBytes(boolean verify) throws IOException {
		byte[] bytes = null;
		DataInputStream localRs = null;
		try {
			localRs = openSource();

			int size = this.dataSize;

			bytes = new byte[size];
			localRs.readFully(bytes);
		} finally {
			if (localRs != null) {
				localRs.close();
			}
		}
		return bytes;
	}

	private DataInputStream openSource() throws IOException {
		DataInputStream rs = Resources.openResource(this.storeId);
		rs.skipBytes(this.offset);
		return rs;
	}

}
