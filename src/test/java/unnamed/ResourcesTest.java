package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading the packed resources: the built /0.res, and the choice of a language's resource set. */
public class ResourcesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void host() throws Exception {
		EmulatorHost.start(); // setLocale measures the device fonts
	}

	@Test
	public void builtResourcesGiveTheirTextsAndAMissingTextShowsItsId() throws Exception {
		Resources resources = new Resources();
		resources.setLocale("en");
		assertEquals("Music Tagger", resources.getResourceText((short) 4096));
		// An id with no text shows as its hex id.
		assertEquals("0x7abc", resources.getResourceText((short) 0x7abc));
		// Language codes match regardless of case.
		assertTrue(resources.isLanguageSupported("EN"));
		assertFalse(resources.isLanguageSupported("fr"));
	}

	@Test
	public void languageSetIsChosenFromTheList() throws Exception {
		assertEquals("de_AT", textOne("en,de_AT,de,", "de-AT")); // language and country: first choice
		assertEquals("de", textOne("en,de_AT,de,", "de-CH")); // a bare language outranks another country
		assertEquals("de", textOne("en,de_AT,de", "de-CH")); // the last code needs no trailing comma
		assertEquals("en", textOne("en,de_AT,de,", "fr-FR")); // no match: the base set alone
	}

	@Test
	public void filesReadInSmallPartsGiveTheSameTexts() throws Exception {
		// Reads may give fewer bytes than asked for, so the reader has to loop until each field is
		// whole.
		chunked = true;
		assertEquals("de_AT", textOne("en,de_AT,de,", "de-AT"));
	}

	/** Whether the resource files of textOne come in parts of at most 16 bytes a read. */
	private boolean chunked;

	/**
	 * Writes a /0.res with the given language list and the sets "en" (base), "de_AT" and "de", each
	 * giving text 1 as its own name from /1.res, and reads text 1 through a fresh copy of the
	 * resource classes that finds these files first.
	 */
	private String textOne(String languages, String deviceLocale) throws Exception {
		File dir = folder.newFolder();
		String[] sets = { "en", "de_AT", "de" };
		DataOutputStream texts = new DataOutputStream(new FileOutputStream(new File(dir, "1.res")));
		DataOutputStream index = new DataOutputStream(new FileOutputStream(new File(dir, "0.res")));
		// Header fields in the order the reader expects; the values up to the language list only
		// need to parse.
		index.writeShort(0x2580);
		index.writeUTF("test");
		index.writeUTF("test");
		index.write(new byte[] { 1, 0, 0 });
		index.writeInt(1);
		index.writeLong(0L);
		index.writeUTF(languages);
		index.writeShort(0); // properties
		index.writeShort(0); // sections
		index.writeShort(sets.length);
		for (int i = 0; i < sets.length; i++) {
			index.writeUTF(sets[i]);
			// One text in each set.
			index.writeShort(1);
			index.writeShort(1); // id
			index.writeByte(1); // store /1.res
			// The text's offset in 1.res, which is where it is written next.
			index.writeInt(texts.size());
			index.writeByte(1); // text
			texts.writeUTF(sets[i]);
		}
		index.close();
		texts.close();

		// The resource classes' own location, so a second copy of them can be loaded beside the
		// test's.
		URL classes = Resources.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(), classes }, Resources.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// This package's classes are defined anew by this loader, so that copy of
				// Resources finds the files written here; other classes come from the parent.
				if (!name.startsWith("unnamed."))
					return super.loadClass(name, resolve);
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}

			public URL getResource(String name) {
				// This loader's own URLs first, so the files written here come before the built
				// 0.res and 1.res.
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}

			public InputStream getResourceAsStream(String name) {
				InputStream in = super.getResourceAsStream(name);
				// Each read gives at most 16 bytes while chunked is set.
				return !chunked || in == null ? in : new FilterInputStream(in) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 16));
					}
				};
			}
		};
		// The locale is also set as a system property and cleared afterwards, so later tests do
		// not see it.
		System.setProperty("microedition.locale", deviceLocale);
		try {
			Class<?> type = loader.loadClass("unnamed.Resources");
			Object resources = type.getConstructor().newInstance();
			type.getMethod("setLocale", String.class).invoke(resources, deviceLocale);
			return (String) type.getMethod("getResourceText", short.class).invoke(resources, (short) 1);
		} finally {
			System.clearProperty("microedition.locale");
		}
	}
}
