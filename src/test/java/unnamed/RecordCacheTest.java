/*
 * Drives RecordCache over MIDP record stores held in memory by the emulator host: saving, reading
 * back through a fresh cache, ordering by timestamp, deleting, and coping with records it cannot
 * read. Each test uses its own store name, so records left by one test do not reach another; two
 * tests write raw records with RecordStore first, to reach the cache's handling of data it did not
 * write.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tag library's record store format, on MicroEmulator's own RecordStore (memory stores). */
public class RecordCacheTest {

	@BeforeClass
	public static void host() throws Exception {
		EmulatorHost.start();
	}

	private static Track track(long id, long timestamp, String title) {
		Track t = new Track(id);
		t.setTimestamp(timestamp);
		t.setTitle(title);
		return t;
	}

	/**
	 * listRecordStores gives null rather than an empty array when no store exists, hence the null
	 * check.
	 */
	private static boolean storeExists(String name) {
		String[] names = RecordStore.listRecordStores();
		return names != null && Arrays.asList(names).contains(name);
	}

	@Test
	public void savedTracksReadBackNewestFirstWithTheirArtwork() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 4x4 PNG, so the artwork bytes can be compared exactly after the round trip.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		Track older = track(11, 1000L, "Older");
		older.addArtist(7, "Singer", "art");
		older.setLabelRef(4, "Label");
		older.setArtwork(png.toByteArray());
		RecordCache cache = new RecordCache(0, "tags1", 50);
		assertTrue(cache.saveEntry(older));
		assertTrue(cache.saveEntry(track(12, 2000L, "Newer")));
		assertTrue("artwork goes to the second store", older.getThumbnailId() > 0);
		assertArrayEquals(png.toByteArray(), cache.loadThumbnail(older));

		// A new cache builds its index from the record headers alone.
		RecordCache reopened = new RecordCache(0, "tags1", 50);
		assertEquals(2, reopened.size());
		assertTrue(reopened.loadWindow(0, 10));
		// Index 0 is the track with timestamp 2000 and index 1 the one with 1000, though track 11
		// was saved first.
		Track newest = reopened.getEntry(0), read = reopened.getEntry(1);
		assertEquals("Newer", newest.getDisplayName());
		assertEquals(11, read.getTrackId());
		assertEquals(older.getRecordId(), read.getRecordId());
		assertEquals(1000L, read.getTimestamp());
		assertEquals("Older", read.getDisplayName());
		assertEquals("Singer", read.getArtistText());
		assertEquals("Label", read.getLabelName());
		assertEquals(older.getThumbnailId(), read.getThumbnailId());

		assertTrue(reopened.deleteEntry(read));
		assertEquals(1, reopened.size());
		// Once its track is deleted, the thumbnail reads as null.
		assertNull(reopened.loadThumbnail(read));
		assertTrue(reopened.deleteEntry(newest));
		assertFalse("deleting the last record drops the store", storeExists("tags1"));
	}

	@Test
	public void aStoreWithARecordThatDoesNotParseIsDeleted() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("tags2", true);
		// Six bytes, shorter than the fourteen-byte short, int and long header written in the last
		// test of this class.
		byte[] newerFormat = { 0, 2, 0, 0, 0, 1 };
		rs.addRecord(newerFormat, 0, newerFormat.length);
		rs.closeRecordStore();
		RecordCache cache = new RecordCache(0, "tags2", 50);
		assertEquals(0, cache.size());
		assertFalse(storeExists("tags2"));
	}

	@Test
	public void aTrackWithAnOlderTimestampSavedLaterStaysBehind() throws Exception {
		RecordCache cache = new RecordCache(0, "tags3", 50);
		assertTrue(cache.saveEntry(track(31, 2000L, "Newer")));
		// The later save carries the older timestamp, so it must land behind the first track
		// rather than at the front.
		assertTrue(cache.saveEntry(track(32, 1000L, "Older")));
		assertTrue(cache.loadWindow(0, 10));
		assertEquals("Newer", cache.getEntry(0).getDisplayName());
		assertEquals("Older", cache.getEntry(1).getDisplayName());
	}

	@Test
	public void anUpdateWithoutArtworkKeepsTheThumbnailBesideAnUnreadableRow() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		Track tagged = track(41, 1000L, "Tagged");
		tagged.setArtwork(png.toByteArray());
		assertTrue(new RecordCache(0, "tags4", 50).saveEntry(tagged));
		// A record whose header reads but whose body does not: its row in the window is empty.
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(header);
		out.writeShort(1);
		out.writeInt(2);
		// Timestamp 3000 is newer than the saved track's 1000, so this unreadable record takes row
		// 0 and the real track row 1.
		out.writeLong(3000L);
		RecordStore rs = RecordStore.openRecordStore("tags4", false);
		rs.addRecord(header.toByteArray(), 0, header.size());
		rs.closeRecordStore();

		RecordCache cache = new RecordCache(0, "tags4", 50);
		assertTrue(cache.loadWindow(0, 10));
		assertNull(cache.getEntry(0));
		Track read = cache.getEntry(1);
		read.setTitle("Renamed");
		// The track read from the window is renamed and written back without artwork; the
		// thumbnail from the first save must still load afterwards.
		assertTrue(cache.updateRecord(read.getRecordId(), read));
		assertArrayEquals(png.toByteArray(), cache.loadThumbnail(read));
	}
}
