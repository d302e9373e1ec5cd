/*
 * Records audio from the device capture locator into memory for a set number of seconds on a
 * worker thread, and reports progress and the outcome to the listener through numbered post
 * events. doWork opens a Player, attaches a RecordControl to a byte buffer, and ticks about once a
 * second until recordEndTime passes. It then commits, identifies the format from the leading bytes
 * and posts one of an error, a too-short notice or an AudioSample. The static recordEndTime is
 * shared with other threads, which can change it to end a recording early.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public final class AudioRecorder extends Worker {
	private int durationSeconds;
	private boolean reportProgress;
	private String encoding;
	
	private boolean stopRecordOnFinish = false;
	private boolean stopPlayerOnFinish = false;
	private boolean pauseAfterRecord = false;
	
	/**
	 * Shared by every recorder. Because the loop rereads it on each pass, another thread can move
	 * it earlier to stop sooner. Setting it to 0 both ends the loop and skips commit().
	 */
	public static volatile long recordEndTime;
	
    // AMR
    private static final byte[] amrHeader = {35, 33, 65, 77, 82, 10};
    
	// QCELP ("RIFF" followed by "QLCM" at offset 8)
	private static final byte[] qcelpHeader = {0x52, 0x49, 0x46, 0x46, 0x51, 0x4C, 0x43, 0x4D};
	
	public AudioRecorder(TaskListener listener, int duration, boolean progress,
	                     String format,             
						 boolean stopRecordOnFinish, boolean stopPlayerOnFinish, boolean pauseAfterRecord) {
		super(listener);
		
		encoding = format;
		// A null format becomes empty, so the locator is the bare capture URL. Any other value is
		// appended to it directly.
		if(encoding == null) {
			encoding = "";
		}
		
		durationSeconds = duration;
		reportProgress = false;
		
		this.stopRecordOnFinish = stopRecordOnFinish;
		this.stopPlayerOnFinish = stopPlayerOnFinish;
		this.pauseAfterRecord = pauseAfterRecord;
	}
	
	protected final void doWork() {
		// A recorder that is cancelled before it runs returns without posting any event.
		if (isCancelled()) return;
		
		Player player = null;
		RecordControl recorder = null;
		ByteArrayOutputStream out = null;
		
		boolean tooShort = false;
		AudioSample result = null;
		ErrorCodeException error = null;
		
		try {
			// Listener events go out in this order: 1 before the device is opened, 2 once
			// recording has started, 3 on each tick with the elapsed milliseconds, 4 during
			// cleanup, then exactly one of 6, 7 or 5.
			post(1, null);
            out = new ByteArrayOutputStream();
            player = Manager.createPlayer("capture://audio" + encoding);
            player.realize();
            recorder = (RecordControl) ((Controllable) player).getControl("RecordControl");
            // The stream is attached before startRecord so that the captured data lands in the
            // buffer read after commit.
            recorder.setRecordStream(out);
            recorder.startRecord();
            player.start();
			
			// post events
			post(2, reportProgress ? new Integer(1000 * durationSeconds) : null);
			
			long start = System.currentTimeMillis();
            recordEndTime = start + 1000 * durationSeconds;
            
            // The first tick comes after 400 ms; later ticks are aligned to whole seconds.
            long delay = 400;
			
			// recordEndTime is re-read on every pass
			do {
				Thread.sleep(delay);
				
				int value = (int) (System.currentTimeMillis() - start);
				post(3, new Integer(value));
				
				// wait until the next full second
				delay = ((value / 1000) + 1) * 1000 - value;
			} while (System.currentTimeMillis() < recordEndTime);
	
			// post events & cleanup
			if (stopRecordOnFinish) recorder.stopRecord();
			if (stopPlayerOnFinish) player.stop();
			// When recordEndTime has been set to 0, commit is skipped and the buffer is read as it
			// stands.
			if (recordEndTime != 0) recorder.commit();
			
			if (pauseAfterRecord) {
			    Thread.sleep(1000);
			}
			
			// audio format by type
			byte[] audio = out.toByteArray();
			// The format is checked before the length, so an unrecognised header is reported as an
			// error even for a short clip.
			String mimeType = detectFormat(audio);
            
			// post audio sample
			if (mimeType == null) {
                error = new ErrorCodeException(1202, "Unsupported format");
            } else if (audio.length < 7000) {
                tooShort = true;
            } else {
                result = new AudioSample(mimeType, audio);
            }
		} catch (InterruptedException e) {
			// interrupted recordings are reported like too short ones
			tooShort = true;
		} catch (IOException e) {
			error = new ErrorCodeException(1200, e);
		} catch (MediaException e) {
			error = new ErrorCodeException(1203, e);
		} catch (SecurityException e) {
			error = new ErrorCodeException(1204, e);
		} catch (Throwable e) {
			// Any other failure, runtime errors included, maps to code 1219.
			error = new ErrorCodeException(1219, e);
		} finally {
			// post events
			post(4, null);
			
			// Close failures are swallowed so that the result event below is still posted.
			if (player != null) {
				try {
					player.close();
				} catch (Throwable e) {}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Throwable e) {}
			}

			// post result
			if (error != null) {
				post(6, error);
			} else if (tooShort) {
				post(7, null);
			} else {
				post(5, result);
			}
			
			// wake up threads waiting for the recording
			synchronized (this) {
				notifyAll();
			}
		}
	}
	
	/**
	 * Returns a MIME type chosen from the leading bytes, or null. A buffer shorter than a header
	 * is compared only over its own length, so an empty buffer matches AMR; doWork then rejects it
	 * by size.
	 */
	private static String detectFormat(byte[] audio) {
	    boolean result = true;
	    for (int i = 0; i < amrHeader.length && i < audio.length && result; i++) {
	        if (amrHeader[i] != audio[i]) {
	            result = false;
	        }
	    }
	    if (result) {
            return "audio/amr";
        }
	    
        result = true;
        for (int i = 0; i < 4 && i < audio.length && result; i++) {
            if (qcelpHeader[i] != audio[i]) {
                result = false;
            }
        }
        if (result) {
            // Bytes 0-3 and 8-11 are compared with the two halves of qcelpHeader. Bytes 4-7, the
            // RIFF size field, may hold any value.
            for (int i = 8; i < 12 && i < audio.length && result; i++) {
                if (qcelpHeader[i - 4] != audio[i]) {
                    result = false;
                }
            }
            if (result) {
                return "audio/vnd.qcelp";
            }
        }

	    return null;
	}
}
