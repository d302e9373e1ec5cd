/*
 * Runs a two-stage advert image load. load asks a worker made by the subclass for an advert.
 * onTaskEvent receives the worker's result and may start a FetchThread for the image; later
 * FetchThread events store the decoded image and call the listener saved by the latest load. Two
 * flags under one lock gate new requests: busy is set while the worker runs, and finished is set
 * from the start of a download until the fetch thread reports code 5. While either flag is set,
 * load starts nothing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads one advert image in two steps. A worker first fetches the advert, then a FetchThread
 * downloads the image when the advert's kind is "url". Once an image is held, later load calls
 * return it at once until clearImage is called.
 */
public abstract class AbstractImageLoader implements TaskListener
{
    /**
     * Guards busy and finished together, so the test-and-set in tryStart and the paired updates in
     * markFetching happen as one step each.
     */
    private final Object lock = new Object();

    private ServiceRequest worker;

    private FetchThread fetchThread;

    /**
     * Advert from the worker, held only until the download reports back; it then becomes
     * lastAdvert and is cleared.
     */
    private Item pendingAdvert;

    private Item lastAdvert;

    private Image image;

    /**
     * Listener from the most recent load call; download results go to whichever listener was
     * stored last, even if it changed after the worker started.
     */
    private EventListener callback;

    private volatile boolean busy;

    private volatile boolean finished;

    public final void clearImage()
    {
        // Drops only the image; lastAdvert stays, and the next load call runs a full worker
        // request again.
        this.image = null;
    }

    public final void load(EventListener listener, String screen, long trackId, long workerId)
    {
        // A held image ends the call at once, so screen, trackId and workerId are not used.
        if (this.image != null)
        {
            listener.onImageLoaded(this.lastAdvert, this.image);
            return;
        }
        this.callback = listener;
        // A call made while busy or finished starts nothing, but the listener stored above is
        // still replaced and receives the pending download's result.
        if (this.tryStart())
        {
            // The previous worker is cancelled before a new one is made; its later events are
            // ignored because onTaskEvent compares the sender with the current worker.
            Worker.cancel(this.worker);
            this.worker = null;
            this.worker = this.createWorker(this, workerId);
            this.worker.requestAdvert(screen, trackId);
            this.worker.start();
        }
    }

    protected abstract ServiceRequest createWorker(TaskListener listener, long workerId);

    private boolean tryStart()
    {
        synchronized (this.lock)
        {
            if (!this.busy && !this.finished)
            {
                this.busy = true;
                return true;
            }
        }
        return false;
    }

    private void release()
    {
        synchronized (this.lock)
        {
            this.busy = false;
        }
    }

    private void markFetching()
    {
        synchronized (this.lock)
        {
            this.busy = false;
            this.finished = true;
        }
    }

    private void resetFinished()
    {
        synchronized (this.lock)
        {
            this.finished = false;
        }
    }

    public final void onTaskEvent(Object sender, int code, Object state)
    {
        if (sender == this.worker)
        {
            switch (code)
            {
                case 7:
                    // Only a non-error TypedHolder whose item has encoding "url" (in any letter
                    // case) leads to a download; every other result falls through to release.
                    if (!(state instanceof ServiceError))
                    {
                        if (state instanceof TypedHolder)
                        {
                            this.pendingAdvert =
                                ((TypedHolder)state).getItem();
                            if (this.pendingAdvert != null)
                            {
                                if (this.pendingAdvert.getEncoding()
                                    != null &&
                                    this.pendingAdvert.getEncoding().equalsIgnoreCase("url"))
                                {
                                    String url = this.pendingAdvert.getImageUrl();
                                    // busy is cleared but finished is set, so load stays blocked
                                    // until the fetch thread sends code 5.
                                    this.markFetching();
                                    this.fetchThread =
                                        new FetchThread(this, url, false);
                                    this.fetchThread.start();
                                    return;
                                }
                            }
                        }
                    }
                    // Covers an error, another state type, a null item or another encoding: the
                    // slot is freed and the next load can start a worker.
                    this.release();
                    return;
                case 8:
                    this.release();
                    return;
            }
            return;
        }
        // Events from a fetch thread that has since been replaced match neither sender check and
        // are dropped.
        if (sender == this.fetchThread)
        {
            switch (code)
            {
                case 3:
                {
                    this.lastAdvert = this.pendingAdvert;
                    // A null payload clears the image without calling the listener, unlike code 4,
                    // which calls it with a null image.
                    if (state != null)
                    {
                        this.image = StringUtil.decodeImage(
                            ((ByteBlock)state).getData());
                        this.callback.onImageLoaded(this.lastAdvert, this.image);
                    }
                    else
                    {
                        this.image = null;
                    }
                    this.pendingAdvert = null;
                }
                return;
                case 4:
                {
                    this.lastAdvert = this.pendingAdvert;
                    this.image = null;
                    this.pendingAdvert = null;
                    this.callback.onImageLoaded(this.lastAdvert, this.image);
                }
                return;
                case 5:
                    // Clearing finished is what lets load start the next worker after a download.
                    this.resetFinished();
                    return;
            }
        }
    }
}
