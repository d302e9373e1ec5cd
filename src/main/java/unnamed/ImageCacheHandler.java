/*
 * Fetches images queued in CacheStore's pending map one at a time. startNext starts a FetchThread
 * for one pending request's image address. onTaskEvent then stores the returned bytes in that
 * request's ImageCacheItem, notifies every waiting id and removes the request from the map. Event
 * 5 clears the task and calls startNext again, so fetches run in sequence until the map is empty.
 * Access to the pending map is guarded by CacheStore's lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class ImageCacheHandler implements TaskListener {
    /**
     * Non-null while a fetch runs; startNext does nothing until it is cleared, so only one fetch
     * is in flight at a time.
     */
    private FetchThread loadTask;

    private QueuedQuery currentRequest;

    public ImageCacheHandler() {
    }

    public final void startNext() {
        synchronized (CacheStore.getLock()) {
            if (CacheStore.getPendingMap().size() != 0 && this.loadTask == null) {
                Enumeration keys = CacheStore.getPendingMap().keys();

                if (keys.hasMoreElements()) {
                    // Takes the first key the Hashtable enumeration yields, which follows no set
                    // order.
                    this.currentRequest = (QueuedQuery)CacheStore.getPendingMap()
                                                                 .get(keys.nextElement());

                    String imageUrl = this.currentRequest.getQuery().getImageUrl();

                    this.loadTask = new FetchThread(this, imageUrl, false);
                    this.loadTask.start();
                }
            }
        }
    }

    public final void onTaskEvent(Object source, int event, Object payload) {
        switch (event) {
        case 3:
            byte[] imageBytes;
            Image image;

            // With a null payload nothing is stored or notified, but the request is still removed
            // from the map below.
            if(payload != null) {
                ByteBlock imageBuffer = (ByteBlock)payload;

                imageBytes = imageBuffer.getData();
                image = StringUtil.decodeImage(imageBytes);
            } else {
                imageBytes = null;
                image = null;
            }

            synchronized (CacheStore.getLock()) {
                ImageCacheItem imageItem = this.currentRequest.getQuery();

                if (imageBytes != null) {
                    imageItem.setImage(this.currentRequest.getRevision(), imageBytes);

                    int kind = imageItem.getKind();
                    // Every id waiting on this request is notified, so duplicate requests
                    // for one key get a single fetch.
                    Vector ids = this.currentRequest.getIds();
                    int length = ids.size();

                    for (int i = 0; i < length; i++) {
                        CacheStore.notifyListeners(((Long)ids.elementAt(i)).longValue(), image,
                                                   kind);
                    }
                }

                CacheStore.getPendingMap().remove(imageItem.getKey());

                if (CacheStore.getPendingMap().size() == 0) {
                    CacheStore.saveEntries();
                }
            }

            break;
        case 5:
            // Must be cleared before startNext, which only starts a fetch when no task is set.
            this.loadTask = null;
            startNext();

            break;
        case 4:

            synchronized (CacheStore.getLock()) {
                ImageCacheItem imageItem = this.currentRequest.getQuery();

                CacheStore.getPendingMap().remove(imageItem.getKey());
            }

            break;
            case 0:
            case 1:
            case 2:
        }
    }
}
