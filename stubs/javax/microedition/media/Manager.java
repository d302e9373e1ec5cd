/*
 * Stand-in for the phone's microphone: JSR-135's javax.microedition.media.Manager with the two
 * members the app calls. The emulator's own Manager gives no capture player; this one's player for
 * "capture://audio..." hears the sample file named by the system property microphone.sample, and
 * its RecordControl writes that file's bytes to the record stream. It has to come before the
 * emulator's Manager on the class path.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

	/** The system property that names the file the microphone hears. */
	public static final String SAMPLE = "microphone.sample";

	private Manager() {
	}

	/** The microphone records AMR, whatever the protocol. */
	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] {"audio/amr"};
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null || !locator.startsWith("capture://audio")) {
			throw new MediaException("No player for " + locator);
		}
		String sample = System.getProperty(SAMPLE);
		if (sample == null) {
			throw new MediaException("No microphone: the system property " + SAMPLE + " names none");
		}
		return new CapturePlayer(sample);
	}
}
