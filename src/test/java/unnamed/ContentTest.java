/*
 * Checks three kinds of content on the emulator host, started once per class: a rich-text link
 * keeps its href when another attribute follows it, an add-on's filter passes when every listed
 * name is in the platform property, and a sample takes every byte of a stream whose available()
 * undercounts.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Content as the app reads it: rich text links, a track's add-on filters, a sample from a stream. */
public class ContentTest {

	@BeforeClass
	public static void host() throws Exception {
		EmulatorHost.start();
	}

	@Test
	public void linkWithAnotherAttributeAfterItsHrefGoesToItsAnchor() throws Exception {
		ShamlParser.setResourceLoader(new Resources());
		// One style object built from 34 zero bytes serves as all five style arguments of
		// buildLayout.
		TextMetrics style = new TextMetrics(new DataInputStream(new ByteArrayInputStream(new byte[34])));
		Vector lines = ShamlParser.buildLayout("<a name=\"top\">Top</a><br/><a href=\"#top\" title=\"up\">Back</a>",
				200, style, style, style, style, style);
		SelectableLabel link = null;
		// Keeps the last SelectableLabel met in layout order; here that is the Back link, as it
		// comes after the anchor.
		for (int i = 0; i < lines.size(); i++)
			for (int j = 0; j < ((Vector) lines.elementAt(i)).size(); j++)
				if (((Vector) lines.elementAt(i)).elementAt(j) instanceof SelectableLabel)
					link = (SelectableLabel) ((Vector) lines.elementAt(i)).elementAt(j);
		assertEquals("href", link.getAttributeName());
		// The markup's "#top" is expected back as "#0", not as written.
		assertEquals("#0", link.getAttributeValue());
	}

	@Test
	public void addOnShowsOnlyWhenEveryNameOfItsGroupIsInThePlatform() {
		String platform = System.getProperty("microedition.platform");
		System.setProperty("microedition.platform", "Alpha Beta");
		try {
			TrackInfo addOn = new TrackInfo(1, "http://x", 5, "c", "+Alpha,Beta");
			addOn.setMimeType("application/x-url");
			assertTrue(addOn.matchesFilters());
		} finally {
			// setProperty refuses a null value, so a property that was unset before the test is
			// cleared instead.
			if (platform == null)
				System.clearProperty("microedition.platform");
			else
				System.setProperty("microedition.platform", platform);
		}
	}

	@Test
	public void sampleReadsTheWholeStream() throws Exception {
		// available() answers for the first part only
		AudioSample sample = new AudioSample("s", new SequenceInputStream(new ByteArrayInputStream(new byte[3]),
				new ByteArrayInputStream(new byte[5])));
		// The two parts give 3 + 5 = 8 bytes, more than the 3 that available() reports at the
		// start.
		assertEquals(8, sample.getData().length);
	}
}
