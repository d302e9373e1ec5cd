/*
 * Caches Track records kept in a RecordStore named storeName, with thumbnails in a second store
 * named storeName plus "ca", each linked through its track's thumbnail id. The index Vector holds
 * one RecordKey per record, newest first, and its positions are the list rows. The window Vector
 * holds fully read Tracks for rows windowStart to windowEnd; loadWindow fills it and getEntry
 * reads it. The constructor builds the index from record headers and wipes both stores if a record
 * fails to parse. Every method synchronizes on the instance, and each store operation opens and
 * closes its store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

//
//레코드 저장소 컨테이너를 조작하기 위한 유틸리티 클래스
//
public final class RecordCache {

	/**
	 * First index row held in the window, or -1 when nothing is loaded; windowEnd is the matching
	 * last row.
	 */
	private int windowStart = -1;

	private String storeName;

	/**
	 * Resets the cached next id to 1 and empties the window, but leaves the index as it is.
	 */
	private synchronized void initialize() {
		this.nextRecordId = 1;
		onWindowChanged(0, 0);
		clearWindow();
	}

	private Vector index;

	public RecordCache(int id, String name, int kind) {
		this.storeName = name;
		this.kind = kind;
		this.window = new Vector(10);
		this.index = new Vector(0);
		this.full = false;
		initialize();
		// A false result means a record failed to parse, so both stores are deleted and the index
		// is rebuilt empty.
		if (!loadIndex()) {
			deleteStore();
		}
	}

	public final synchronized void clearWindow() {
		// Setting both bounds to -1 makes the next loadWindow take its full-reload path for any
		// valid offset.
		this.windowStart = -1;
		this.windowEnd = -1;
		this.window.removeAllElements();
		GcUtil.collect();
	}

	/**
	 * The id the store will give the next added record; writeRecord stamps it on the track before
	 * writing.
	 */
	private int nextRecordId;

	private synchronized void updateNextId(RecordStore rs) {
		try {
			// Errors are ignored and the previous value stays.
			this.nextRecordId = rs.getNextRecordID();
		} catch (Throwable t) {
		}
	}

	/**
	 * Always returns null, so callers write rs = closeStore(rs) and a later close in finally does
	 * nothing; errors from closing are ignored.
	 */
	private synchronized RecordStore closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Throwable t) {
			}
			rs = null;
		}
		return rs;
	}

	/**
	 * Returns true when the index is complete, including when the store does not exist yet, and
	 * also when the store cannot be read now, so that it is kept for a later load. Returns false
	 * when any record fails to parse, leaving a partial index.
	 */
	private synchronized boolean loadIndex() {
		// Cleared first so that a reload does not duplicate keys.
		this.index.removeAllElements();
		GcUtil.collect();
		boolean indexComplete = false;
		RecordStore rs = null;
		try {
			// false means a missing store is not created; its RecordStoreNotFoundException counts
			// as a complete, empty index.
			rs = RecordStore.openRecordStore(this.storeName,
					false);
			RecordEnumeration en;
			if ((en = rs.enumerateRecords(null, null, false)) != null) {
				int cnt = en.numRecords();
				this.index.ensureCapacity(cnt);
				boolean failed = true;
				try {
					// Keeps going while records parse; failed stays true only when a record failed.
					do {
						if (!en.hasNextElement()) {
							failed = false;
							break;
						}
					} while (parseRecord(en.nextRecord()));
				} finally {
					try {
						en.destroy();
					} catch (Throwable t) {
					}
				}
				if (failed) {
					return false;
				}
			}
			indexComplete = true;
		} catch (RecordStoreNotFoundException ex) {
			indexComplete = true;
		} catch (RecordStoreFullException ex) {
			// Marks the cache full, yet the load still counts as complete.
			this.full = true;
			indexComplete = true;
		} catch (RecordStoreException ex) {
			indexComplete = true;
		} catch (Throwable t) {
			indexComplete = true;
		} finally {
			closeStore(rs);
		}
		GcUtil.collect();
		return indexComplete;
	}

	/**
	 * Reads only the record header into a Track and adds its key to the index. Any exception,
	 * including a short record, gives false and stops loadIndex.
	 */
	private synchronized boolean parseRecord(byte[] data) {
		boolean parseOk = false;
		ByteArrayInputStream bs = null;
		DataInputStream ds = null;
		try {
			bs = new ByteArrayInputStream(data);
			ds = new DataInputStream(bs);
			Track t = new Track();
			t.readHeader(ds);
			addToIndex(t);
			parseOk = true;
		} catch (EOFException e) {
		} catch (Throwable t) {
		} finally {
			if (ds != null) {
				try {
					ds.close();
				} catch (Throwable t) {
				}
			}
			if (bs != null) {
				try {
					bs.close();
				} catch (Throwable t) {
				}
			}
		}
		return parseOk;
	}

	/**
	 * Keeps the index newest first. A key that is not newer than the last key is appended; any
	 * other key goes before the first key it beats. With timestamps 30, 20 and 10, a key of 25 is
	 * inserted at position 1 and a key of 5 is appended.
	 */
	private synchronized void addToIndex(Track t) {
		RecordKey newItem = new RecordKey(t);
		boolean inserted = false;
		int pos = 0;
		int size = 0;
		if ((size = this.index.size()) > 0) {
			RecordKey last = (RecordKey) this.index.elementAt((size - 1));
			if (newItem.isNewerThan(last)) {
				for (pos = 0; pos < size; pos++) {
					RecordKey current = (RecordKey) this.index
					.elementAt(pos);
					if (newItem.isNewerThan(current)) {
						this.index.insertElementAt(newItem, pos);
						inserted = true;
						break;
					}
				}
			}
		}
		if (!inserted) {
			this.index.addElement(newItem);
		}
	}

	/**
	 * Linear search by record id; returns -1 when no key matches.
	 */
	private synchronized int indexOf(Track t) {
		int index = -1;
		int sz = this.index.size();
		for (int i = 0; i < sz; i++) {
			RecordKey current = (RecordKey) this.index.elementAt(i);
			if (current.recordId == t.getRecordId()) {
				index = i;
				break;
			}
		}
		return index;
	}

	private synchronized void removeFromIndex(Track t) {
		int index = indexOf(t);
		if (index != -1) {
			this.index.removeElementAt(index);
		}
	}

	/**
	 * Element 0 is the Track at row windowStart; a slot holds null when readEntry failed for that
	 * row.
	 */
	private Vector window;

	/**
	 * Set when a store operation hits RecordStoreFullException or, during writes, any
	 * RecordStoreException; cleared at the start of writeRecord and updateRecord.
	 */
	private boolean full;

	/**
	 * Returns false and leaves the window unchanged when the index is empty or when offset is
	 * negative or past the last row.
	 */
	public final synchronized boolean loadWindow(int offset, int size) {
		boolean loadOk = false;
		if (size() == 0) { // 인덱스 없음
			// 읽을 항목 없음
		} else if (offset >= size()) {
			// 윈도우가 리스트를 초과함
		} else if (offset < 0) {
			// 유효하지 않은 오프셋
		} else {
			// Limited to the rows left: with 25 rows, offset 20 and size 10 give 5 rows, ending at
			// row 24.
			int windowSize = Math.min(size, size() - offset);

			// 벡터 용량 설정
			loadOk = true;
			this.window.ensureCapacity(windowSize);
			int windowEnd = offset + windowSize - 1;
			// On overlap the Tracks already loaded are reused and only missing rows are read. With
			// rows 10 to 19 loaded and a request for offset 15 and size 10, rows 10 to 14 are
			// dropped from the front and rows 20 to 24 are read and appended.
			if (offset <= this.windowEnd && windowEnd >= this.windowStart) {
				// 일부 겹침
				for (int i = this.windowStart; i <= this.windowEnd
				&& i < offset; i++) {
					// 새 시작 위치 앞의 항목 삭제
					this.window.removeElementAt(0);
				}

				for (int i = windowEnd + 1; i <= this.windowEnd; i++) {
					// 새 끝 위치 뒤의 항목 삭제
					this.window.removeElementAt((this.window.size() - 1));
				}

				// 아래쪽 위치에 항목 삽입(앞부분 삽입)
				for (int i = this.windowStart - 1; i >= offset; i--) {
					Track t = readEntry(i);
					this.window.insertElementAt(t, 0);
				}

				// 위쪽 위치에 항목 삽입(뒷부분 추가)
				for (int i = this.windowEnd + 1; i <= windowEnd
				&& i < size(); i++) {
					Track t = readEntry(i);
					this.window.addElement(t);
				}
			} else {
				// 이전 항목 삭제
				this.window.removeAllElements();

				// 항목 로드
				for (int i = offset; i <= windowEnd; i++) {
					this.window.addElement(readEntry(i));
				}
			}
			this.windowStart = offset;
			this.windowEnd = windowEnd;
			GcUtil.collect();
		}
		return loadOk;
	}

	/**
	 * Opens the store on each call and reads the full record. When the Track has no cover, its
	 * thumbnail bytes are decoded into one and decode errors are ignored. Returns null for an
	 * out-of-range row or any read failure.
	 */
	private synchronized Track readEntry(int idx) {
		Track t = null;
		if (idx < 0 || idx >= size()) {
			// 해당 위치의 항목 없음
		} else {
			RecordKey key = (RecordKey) this.index.elementAt(idx);
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(this.storeName, false);
				ByteArrayInputStream bs = new ByteArrayInputStream(rs.getRecord(key.recordId));
				try {
					DataInputStream ds = new DataInputStream(bs);
					try {
						t = new Track(ds);
						try {
							if (t.getCover() == null) {
								byte[] thumbnail = t.getThumbnail();
								t.setCover(StringUtil.decodeImage(thumbnail));
							}
						} catch (Throwable err) {
						}
					} finally {
						try {
							ds.close();
						} catch (Throwable t2) {
						}
					}
				} finally {
					try {
						bs.close();
					} catch (Throwable t2) {
					}
				}
			} catch (RecordStoreException ex) {
				t = null;
				closeStore(rs);
			} catch (Throwable t2) {
				t = null;
				closeStore(rs);
			} finally {
				closeStore(rs);
				rs = null;
			}
		}
		return t;
	}

	public final synchronized int getWindowStart() {
		return this.windowStart;
	}

	/**
	 * Counts index rows, not the Tracks in the window.
	 */
	public final synchronized int size() {
		return this.index.size();
	}

	/**
	 * Deletes the thumbnail store first, then the main one, and a missing store counts as deleted.
	 * It then resets the window and reloads the index, which comes back empty once the store is
	 * gone. Returns whether the main store is gone.
	 */
	public final synchronized boolean deleteStore() {
		try {
			String thumbnailStoreName = this.storeName + "ca";
			RecordStore.deleteRecordStore(thumbnailStoreName);
		} catch (RecordStoreNotFoundException ex) {
		} catch (Throwable t) {
		}
		boolean deleted = false;
		try {
			RecordStore.deleteRecordStore(this.storeName);
			deleted = true;
		} catch (RecordStoreNotFoundException ex) {
			deleted = true;
		} catch (Throwable t) {
		}

		this.window.removeAllElements();

		initialize();

		loadIndex();
		if (deleted) {
			initialize();
		}
		return deleted;
	}

	/**
	 * The track's record id is its id in the main store, and its thumbnail id that in the thumbnail
	 * store. Deleting the last record drops both stores.
	 */
	public final synchronized boolean deleteEntry(Track t) {
		boolean deleted = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(this.storeName, false);
			rs.deleteRecord(t.getRecordId());
			deleted = true;
			updateNextId(rs);
			// The count is read before closing the store. At zero, deleteStore drops both stores
			// and rebuilds the index; only otherwise are the thumbnail and the key removed one by
			// one. The result reflects only the deletion of the record.
			int n = rs.getNumRecords();
			rs = closeStore(rs);
			if (n == 0) {
				deleteStore();
			} else {
				deleteThumbnail(t.getThumbnailId());
				removeFromIndex(t);
			}
		} catch (RecordStoreException ex) {
		} catch (Throwable t2) {
		} finally {
			closeStore(rs);
		}
		return deleted;
	}
	public final synchronized boolean saveEntry(Track t) {
		boolean saved = false;
		if (writeRecord(t)) {
			// Only the index gains the new key; the window keeps what it had loaded.
			onWindowChanged(0, 0);
			saved = true;
		}
		return saved;
	}

	/**
	 * The id is set before writing so the record carries its own id; it relies on nextRecordId
	 * matching what addRecord assigns. On failure the record id becomes -1.
	 */
	private synchronized boolean writeRecord(Track t) {
		boolean saved = false;
		RecordStore rs = null;
		this.full = false;
		ByteArrayOutputStream bs = null;
		DataOutputStream data = null;
		try {
			// true creates the store when it is missing.
			rs = RecordStore.openRecordStore(this.storeName, true);
			updateNextId(rs);
			t.setRecordId(this.nextRecordId);
			// The thumbnail is written first so that the serialized track carries its thumbnail
			// id. writeThumbnail also clears the artwork, which keeps it out of the main record.
			if (t.getArtwork() != null) {
				writeThumbnail(t);
			}
			try {
				bs = new ByteArrayOutputStream();
				data = new DataOutputStream(bs);
				t.writeState(data);
				byte[] b = bs.toByteArray();
				rs.addRecord(b, 0, b.length);
				saved = true;
				// The key is added to the index only after addRecord succeeds, and the next id is
				// refreshed for the following save.
				addToIndex(t);
				updateNextId(rs);
			} finally {
				if (data != null) {
					try {
						data.close();
					} catch (Throwable t2) {
					}
				}
				if (bs != null) {
					try {
						bs.close();
					} catch (Throwable t2) {
					}
				}
			}
		} catch (RecordStoreFullException ex) {
			t.setRecordId(-1);
			this.full = true;
		} catch (RecordStoreException ex) {
			t.setRecordId(-1);
			this.full = true;
		} catch (Throwable t2) {
			t.setRecordId(-1);
		} finally {
			closeStore(rs);
		}
		return saved;
	}

	public final synchronized byte[] loadThumbnail(Track t) {
		int recordId = t.getThumbnailId();
		// Ids below 1 mean the track has no thumbnail. Any later failure returns null rather than
		// throwing.
		if (recordId < 1) {
			return null;
		}
		RecordStore rs = null;
		byte[] thumbnail = null;
		try {
			String thumbnailStoreName = this.storeName + "ca";
			rs = RecordStore.openRecordStore(thumbnailStoreName, false);
			byte[] b = rs.getRecord(recordId);
			ByteArrayInputStream bs = new ByteArrayInputStream(b);
			try {
				DataInputStream data = new DataInputStream(bs);
				try {
					thumbnail = StreamIo.readBytes(data);
				} finally {
					try {
						data.close();
					} catch (Throwable err) {
					}
				}
			} finally {
				try {
					bs.close();
				} catch (Throwable err) {
				}
			}
		} catch (InvalidRecordIDException ex2) {
			thumbnail = null;
		} catch (RecordStoreNotFoundException ex) {
			thumbnail = null;
		} catch (RecordStoreException ex2) {
			thumbnail = null;
		} catch (Throwable t2) {
			thumbnail = null;
		} finally {
			closeStore(rs);
		}
		return thumbnail;
	}

	public final synchronized int getKind() {
		return this.kind;
	}

	private synchronized void writeThumbnail(Track t) {
		// The artwork is cleared on the track before anything else, so it never reaches the main
		// record even when decoding or storing fails.
		byte[] artwork = t.getArtwork();
		t.setArtwork(null);

		// Decoding only checks that the bytes form an image; the record stores the original
		// artwork bytes.
		Image thumbnail = StringUtil.decodeImage(artwork);
		if (thumbnail == null) {
			return;
		}
		RecordStore rs = null;
		ByteArrayOutputStream bs = null;
		DataOutputStream data = null;
		try {
			String thumbnailStoreName = this.storeName + "ca";
			rs = RecordStore.openRecordStore(thumbnailStoreName, true);
			bs = new ByteArrayOutputStream();
			data = new DataOutputStream(bs);
			StreamIo.writeBytes(artwork, data);
			byte[] b = bs.toByteArray();
			int recordId = rs.addRecord(b, 0, b.length);
			rs = closeStore(rs);
			// The id is set only after the record is added; on failure the track keeps its
			// previous thumbnail id.
			t.setThumbnailId(recordId);
		} catch (RecordStoreFullException ex) {
			this.full = true;
		} catch (RecordStoreException ex) {
			this.full = true;
		} catch (Throwable t2) {
		} finally {
			if (data != null) {
				try {
					data.close();
				} catch (Throwable t2) {
				}
			}
			if (bs != null) {
				try {
					bs.close();
				} catch (Throwable t2) {
				}
			}
			closeStore(rs);
		}
	}

	private synchronized boolean deleteThumbnail(int recordId) {
		boolean deleted = false;
		// Ids below 1 mean there is nothing to delete and count as success.
		if (recordId < 1) {
			deleted = true;
		} else {
			RecordStore rs = null;
			try {
				String thumbnailStoreName = this.storeName + "ca";
				rs = RecordStore.openRecordStore(thumbnailStoreName, false);
				rs.deleteRecord(recordId);
				deleted = true;
			} catch (InvalidRecordIDException ex2) {
			} catch (RecordStoreException ex2) {
			} catch (Throwable t2) {
			} finally {
				closeStore(rs);
			}
		}
		return deleted;
	}

	//
	//활성 윈도우 변경 콜백
	//
	private synchronized void onWindowChanged(int from, int to) {
	}

	private int kind;

	/**
	 * index is the record id passed to setRecord, not a row of the index. Window slots holding a
	 * Track with the same track id are replaced first, so the window shows t even if the write
	 * fails. The sort index is left as it is.
	 */
	public final synchronized boolean updateRecord(int index, Track t) {
		boolean saved = false;
		RecordStore rs = null;
		this.full = false;
		ByteArrayOutputStream bs = null;
		DataOutputStream data = null;
		int oldThumbnail = t.getThumbnailId();
		for (int i = 0; i < this.window.size(); i++) {
			Track e = (Track) this.window.elementAt(i);
			if (e != null && e.getTrackId() == t.getTrackId()) {
				this.window.setElementAt(t, i);
			}
		}
		try {
			// false means the store must already exist.
			rs = RecordStore.openRecordStore(this.storeName, false);
			updateNextId(rs);
			if (t.getArtwork() != null) {
				writeThumbnail(t);
			}
			try {
				bs = new ByteArrayOutputStream();
				data = new DataOutputStream(bs);
				t.writeState(data);
				byte[] b = bs.toByteArray();
				rs.setRecord(index, b, 0, b.length);
				saved = true;
				// The old thumbnail goes only once the record points at a new one.
				if (t.getThumbnailId() != oldThumbnail) {
					deleteThumbnail(oldThumbnail);
				}
			} finally {
				if (data != null) {
					try {
						data.close();
					} catch (Throwable t2) {
					}
				}
				if (bs != null) {
					try {
						bs.close();
					} catch (Throwable t2) {
					}
				}
			}
		} catch (RecordStoreFullException ex) {
			t.setRecordId(-1);
			this.full = true;
		} catch (RecordStoreException ex) {
			t.setRecordId(-1);
			this.full = true;
		} catch (Throwable t2) {
			t.setRecordId(-1);
		} finally {
			closeStore(rs);
		}
		return saved;
	}

	private int windowEnd = -1;

	/**
	 * index is a position within the window, so row r sits at r - windowStart; out of range,
	 * Vector throws ArrayIndexOutOfBoundsException.
	 */
	public final synchronized Track getEntry(int index) {
		return (Track) this.window.elementAt(index);
	}

	public final synchronized boolean isFull() {
		return this.full;
	}

}
