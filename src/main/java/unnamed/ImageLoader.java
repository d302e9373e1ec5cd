/*
 * Background thread that serves two kinds of requests for a RecordCache: loading a window of
 * entries, and decoding entry thumbnails into images one ordinal at a time. Callers post work with
 * requestRange or requestImage under the object's lock. doWork waits on the same monitor and takes
 * a pending range before any queued ordinal. It reports results to the PairCallback and the
 * PlayerScreen on the worker thread.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * <p>Selective media cache that loads binary image data on demand.</p> 
 *
 */
public final class ImageLoader extends Worker {
	
	private RecordCache source;
	
	private PairCallback listener;
	private PlayerScreen callback;
	
	// ranges
	private boolean pendingRange = false;
	private int rangeStart;
	private int rangeCount;
	
	// queue of ordinals
	private Vector queue;

	private boolean running;
	
	public ImageLoader(RecordCache source) {
		this.source = source;
		this.queue = new Vector();
	}
	
	public final void setListener(PairCallback listener) {
		this.listener = listener;
	}
		
	public final void setCallback(PlayerScreen callback) {
		this.callback = callback;
	}
	
	protected final void doWork() {		
		boolean isRange = false;
		int count = 0;
		int ord = 0;	
		byte data [] = null;
		Image image = null;

		while (running && !isCancelled()) { 
			synchronized(this) {
				// A pending range is always taken before queued ordinals; e.g. requestRange(10, 5,
				// true) queues 10 to 14, so the window loads first and the thumbnails for 10 to 14
				// follow in order.
				if (pendingRange) {
					// ranges
					pendingRange = false;
					ord = this.rangeStart;
					count = rangeCount;
					isRange = true;
				} else if (queue.size() > 0) {
					// single images
					ord = ((Integer)queue.elementAt(0)).intValue();
					queue.removeElementAt(0);
					isRange = false;
				} else {
					try {
						wait(); 
					} catch (InterruptedException e) {
						/* ignore */
					}
					continue;
				}
			}
			
			if (isRange) {
				try {
					source.loadWindow(ord, count);
					if (listener != null) listener.onRangeLoaded(ord, count);
				} catch (Throwable ie) {
					/* ignore */
				}
			} else {
				try {
					// Ordinals are absolute, so the window start is subtracted to index the cached
					// entry; any failure is swallowed so one bad item does not end the loop.
					Track item = source.getEntry(ord - source.getWindowStart());
					data = source.loadThumbnail(item);
					image = StringUtil.decodeImage(data);
					if (callback != null) callback.onImageLoaded(ord, image);
				} catch (Throwable th) {
					/* ignore */
				}
			}
		}
	}
	
	public final synchronized void start() {
		if (!running) {
			running = true;
			super.start();
		}
	}
	
	public final synchronized void interrupt() {
		if (running) {
			running = false;
			// terminate() calls interrupt() again, which returns at once because running is
			// already false; notifyAll wakes the waiting loop so it sees running false and exits.
			terminate();
			notifyAll();
		}
	}

	public final synchronized void requestRange
			(final int ordinal, final int count, boolean invalidate) {
		if (running) {
			this.rangeStart = ordinal;
			this.rangeCount = count;
			if (invalidate) {
				this.queue.removeAllElements();
				for (int o = ordinal; o < ordinal + count; o++)
					queue.addElement(new Integer(o));
			}
			
			// signal range
			pendingRange = true;
			notifyAll();
		}
	}
	
	public final synchronized void requestImage(int ordinal) {
		if (running) {
			// Clearing the queue and the range flag makes a single request replace any pending
			// work.
			this.queue.removeAllElements();
			this.queue.addElement(new Integer(ordinal));
			// signal image
			this.pendingRange = false;
			notifyAll();
		}
	}

}
