/*
 * Checks that StreamIo reads back what it wrote, that Strings.substitute puts each value in once,
 * and that LocaleInfo.refresh reports whether the microedition.locale property changed.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.util.Hashtable;

import org.junit.Test;

/** Small helpers: stored byte arrays, text substitution and the device locale. */
public class UtilTest {

	@Test
	public void bytesReadBackWholeFromAStreamThatGivesThemInParts() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		StreamIo.writeBytes(new byte[] { 1, 2, 3, 4, 5 }, out);
		StreamIo.writeString("next", out);
		DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				// Each read gives at most 2 bytes, so the 5-byte array needs several reads to come
				// back whole.
				return super.read(b, off, Math.min(len, 2));
			}
		});
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, StreamIo.readBytes(in));
		// The string after the array reads correctly only if readBytes consumed exactly its own
		// bytes.
		assertEquals("next", StreamIo.readString(in));
	}

	/**
	 * A substitution that rescanned its output would keep finding {n} and never end; the timeout
	 * turns that into a failure.
	 */
	@Test(timeout = 5000)
	public void aValueHoldingItsOwnKeyIsPutInOnce() {
		Hashtable map = new Hashtable();
		map.put("{n}", "{n}!");
		assertEquals("a {n}! b {n}!", Strings.substitute("a {n} b {n}", map));
	}

	@Test
	public void refreshTellsWhetherTheLocaleChanged() {
		try {
			System.setProperty("microedition.locale", "en-GB");
			LocaleInfo.refresh();
			// The first refresh settles en-GB, so a second with no change answers false.
			assertFalse(LocaleInfo.refresh());
			System.setProperty("microedition.locale", "de-DE");
			assertTrue(LocaleInfo.refresh());
		} finally {
			System.clearProperty("microedition.locale");
			LocaleInfo.refresh();
		}
	}
}
