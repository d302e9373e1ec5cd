package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads one image in two steps. A worker first fetches a descriptor, then a FetchThread downloads
 * the image when the descriptor's kind is "url". Once an image is held, later load calls return it
 * at once until clearImage is called.
 */
public abstract class AbstractImageLoader implements TaskListener
{
    private final Object lock = new Object();

    private ServiceRequest worker;

    private FetchThread fetchThread;

    private Item pendingUrl;

    private Item lastUrl;

    private Image image;

    private EventListener callback;

    private volatile boolean busy;

    private volatile boolean finished;

    public final void clearImage()
    {
        this.image = null;
    }

    /**
     * Only one load runs at a time. The call is dropped while busy, or while finished is set and
     * not yet reset by code 5 from the fetch thread.
     */
    public final void load(EventListener listener, String url, long callback, long workerId)
    {
        if (this.image != null)
        {
            listener.onImageLoaded(this.lastUrl, this.image);
            return;
        }
        this.callback = listener;
        if (this.tryStart())
        {
            AbstractImageLoader self = this;
            Worker.cancel(this.worker);
            self.worker = null;
            this.worker = this.createWorker(this, workerId);
            this.worker.requestAdvert(url, callback);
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

    private void markFailed()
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

    /**
     * Events from anything other than the current worker or fetch thread are ignored, so callbacks
     * from a cancelled worker have no effect.
     */
    public final void onTaskEvent(Object sender, int code, Object state)
    {
        if (sender == this.worker)
        {
            Object value = state;
            int message = code;
            AbstractImageLoader self = this;

            switch (message)
            {
                case 7:
                    if (!(value instanceof ServiceError))
                    {
                        if (value instanceof TypedHolder)
                        {
                            self.pendingUrl =
                                ((TypedHolder)value).getItem();
                            if (self.pendingUrl != null)
                            {
                                if (self.pendingUrl.getName()
                                    != null &&
                                    self.pendingUrl.getName().equalsIgnoreCase("url"))
                                {
                                    String url = self.pendingUrl.getValue();
                                    // This sets finished as well as clearing busy, which blocks
                                    // new loads until the fetch thread reports code 5.
                                    self.markFailed();
                                    self.fetchThread =
                                        new FetchThread(self, url, false);
                                    self.fetchThread.start();
                                    return;
                                }
                            }
                        }
                    }
                    self.release();
                    return;
                case 8:
                    self.release();
                    return;
            }
            return;
        }
        if (sender == this.fetchThread)
        {
            Object value = state;
            int message = code;
            AbstractImageLoader self = this;
            switch (message)
            {
                // Code 3 delivers the result. A null payload clears the image without calling
                // back, whereas code 4 always calls back with a null image.
                case 3:
                {
                    self.lastUrl = self.pendingUrl;
                    if (value != null)
                    {
                        self.image = StringUtil.decodeImage(
                            ((ByteBlock)value).getData());
                        self.callback.onImageLoaded(self.lastUrl, self.image);
                    }
                    else
                    {
                        self.image = null;
                    }
                    self.pendingUrl = null;
                }
                return;
                case 4:
                {
                    self.lastUrl = self.pendingUrl;
                    self.image = null;
                    self.pendingUrl = null;
                    self.callback.onImageLoaded(self.lastUrl, self.image);
                }
                return;
                case 5:
                    self.resetFinished();
                    return;
            }
        }
    }
}
