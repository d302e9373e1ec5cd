/*
 * Stand-in for the phone's microphone (see Manager): a capture player whose RecordControl writes
 * the bytes of a sample file to the record stream, as if the microphone had heard them while it
 * recorded.
 */
package javax.microedition.media;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

final class CapturePlayer implements Player, RecordControl {

	private final String sample;
	private int state = UNREALIZED;
	private OutputStream stream;

	CapturePlayer(String sample) {
		this.sample = sample;
	}

	public void realize() {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() {
		prefetch();
		state = STARTED;
	}

	public void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		stop();
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return 0;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "audio/amr";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] {this};
	}

	public Control getControl(String type) {
		return "RecordControl".equals(type) || "javax.microedition.media.control.RecordControl".equals(type) ? this : null;
	}

	public void setRecordStream(OutputStream stream) {
		this.stream = stream;
	}

	public void startRecord() {
	}

	public void stopRecord() {
	}

	/** Ends the recording: the record stream gets what the microphone heard, the sample file. */
	public void commit() throws IOException {
		InputStream in = new FileInputStream(sample);
		try {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				stream.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
