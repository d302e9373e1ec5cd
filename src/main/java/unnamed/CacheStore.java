/*
 * loadEntries rebuilds the in-memory entry map from the record store, and saveEntries deletes the
 * store and writes every entry back as a fresh record. requestLookup answers from cached image
 * data when it can and otherwise records a QueuedQuery in the pending map. getLock and
 * getPendingMap expose that map and its lock to other classes in the package, and flush hands
 * control to the loader. Loaded images reach PlayerScreen listeners through notifyListeners, which
 * is guarded by the class monitor rather than the shared lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Process-wide cache of image entries keyed by ImageCacheItem.buildKey(providerName, kind),
 * persisted one record per entry in the "shazamicache2" record store. All access to the entry map
 * and the pending-lookup map goes through the shared lock.
 */
public final class CacheStore
{
    private static final Object lock = new Object();

    /**
     * Null until loadEntries runs; saveEntries, clearEntries and getOrCreateEntry need it set.
     */
    private static Hashtable entries;

    private static final ImageCacheHandler loader = new ImageCacheHandler();

    /**
     * Maps a cache key to one QueuedQuery that gathers every id waiting on that key.
     */
    private static final Hashtable pendingLookups = new Hashtable();

    private static Vector listeners;

    public static void loadEntries()
    {
        RecordStore store = null;
        synchronized (lock)
        {
            // An empty table is set first, so a missing or unreadable store still leaves a usable
            // empty map.
            entries = new Hashtable();
            try
            {
                RecordEnumeration recordEnum;
                if ((recordEnum = (store = RecordStore.openRecordStore(
                    "shazamicache2", false)).enumerateRecords(null, null, false)) != null)
                {
                    int n = recordEnum.numRecords();
                    try
                    {
                        // Sized to the record count to avoid rehashing while reading.
                        entries = new Hashtable(n);

                        while (recordEnum.hasNextElement())
                        {
                            byte[] item = recordEnum.nextRecord();
                            ByteArrayInputStream buffer = new ByteArrayInputStream(item);
                            try
                            {
                                DataInputStream reader = new DataInputStream(buffer);
                                try
                                {
                                    ImageCacheItem entry;
                                    (entry = new ImageCacheItem()).readState(reader);
                                    // A record that fails to parse throws out of the loop into the
                                    // catch-all below, so entries read before it stay and the rest
                                    // are skipped.
                                    entries.put(entry.getKey(), entry);
                                }
                                finally
                                {
                                    try
                                    {
                                        reader.close();
                                    }
                                    catch (Throwable ignored)
                                    {
                                    }
                                }
                            }
                            finally
                            {
                                try
                                {
                                    buffer.close();
                                }
                                catch (Throwable ignored)
                                {
                                }
                            }
                        }
                    }
                    finally
                    {
                        try
                        {
                            // The enumeration is released even when a record fails, before the
                            // store is closed.
                            recordEnum.destroy();
                        }
                        catch (Throwable ignored)
                        {
                        }
                    }
                }
            }
            catch (RecordStoreNotFoundException ignored)
            {
            }
            catch (RecordStoreFullException ignored)
            {
            }
            catch (RecordStoreException ignored)
            {
            }
            catch (Throwable ignored)
            {
            }
            finally
            {
                closeStore(store);
            }
        }
        // Runs after the lock is released.
        GcUtil.collect();
    }

    public static void saveEntries()
    {
        // The store is deleted first so each save writes exactly one record per current entry,
        // with no earlier records left over.
        deleteStore();
        RecordStore store = null;
        synchronized (lock)
        {
            try
            {
                // The second argument creates the store again after the delete above.
                store = RecordStore.openRecordStore("shazamicache2", true);
                Enumeration keys = entries.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String)keys.nextElement();
                    ImageCacheItem entry = (ImageCacheItem)entries.get(key);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try
                    {
                        DataOutputStream writer = new DataOutputStream(buffer);
                        try
                        {
                            entry.writeState(writer);
                            byte[] item = buffer.toByteArray();
                            store.addRecord(item, 0, item.length);
                        }
                        finally
                        {
                            try
                            {
                                writer.close();
                            }
                            catch (Throwable ignored)
                            {
                            }
                        }
                    }
                    finally
                    {
                        try
                        {
                            buffer.close();
                        }
                        catch (Throwable ignored)
                        {
                        }
                    }
                }
            }
            catch (RecordStoreFullException ignored)
            {
            }
            catch (RecordStoreException ignored)
            {
            }
            catch (Throwable ignored)
            {
            }
            finally
            {
                closeStore(store);
            }
        }
        GcUtil.collect();
    }

    public static void clearEntries()
    {
        deleteStore();
        // Empties the map but keeps it, so later lookups still work without a new load.
        entries.clear();
    }

    private static void deleteStore()
    {
        synchronized (lock)
        {
            try
            {
                RecordStore.deleteRecordStore("shazamicache2");
            }
            catch (RecordStoreNotFoundException ignored)
            {
            }
            catch (Throwable ignored)
            {
            }
        }
    }

    public static void flush()
    {
        loader.startNext();
    }

    private static RecordStore closeStore(RecordStore store)
    {
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Throwable ignored)
            {
            }
            store = null;
        }
        // Returns null in every case; callers ignore the result.
        return store;
    }

    /**
     * Returns the single shared entry for this provider and kind, creating it if needed. An
     * existing entry gets its image address updated to the latest one.
     */
    private static ImageCacheItem getOrCreateEntry(String providerName, int kind, String imageUrl)
    {
        String key = ImageCacheItem.buildKey(providerName, kind);
        ImageCacheItem entry;
        synchronized (lock)
        {
            if ((entry = (ImageCacheItem)entries.get(key)) == null)
            {
                // The entry is created even without image data, so a queued lookup has an entry to
                // fill in.
                entry = new ImageCacheItem(providerName, kind, imageUrl);
                entries.put(key, entry);
            }
            else
            {
                entry.setImageUrl(imageUrl);
            }
        }
        return entry;
    }

    /**
     * A null image address ends the request at once with a null image. Cached image data is delivered
     * straight away. The lookup is queued only when there is no data yet, or the cached revision
     * is older than the one requested. Repeated requests for the same key while a lookup is
     * pending add their id to the existing query instead of queueing a second one.
     */
    public static void requestLookup(long id, String providerName, int revision,
                                      String imageUrl, int kind)
    {
        // The kind still picks which listener method receives the null image.
        if (imageUrl == null)
        {
            notifyListeners(id, null, kind);
            return;
        }

        ImageCacheItem existing;
        if ((existing = getOrCreateEntry(providerName, kind, imageUrl)).hasImageData())
        {
            // Cached data is decoded and delivered even when a newer revision is then queued, so a
            // listener may get the old image first and the newer one later.
            notifyListeners(id, StringUtil.decodeImage(
                existing.getImageData()), kind);
            if (existing.hasRevisionAtLeast(revision))
            {
                return;
            }
        }
        // The key comes from the entry rather than buildKey, and it matches the key used for the
        // entry map.
        String key = existing.getKey();
        synchronized (lock)
        {
            QueuedQuery existingQuery;
            if ((existingQuery = (QueuedQuery)pendingLookups.get(key)) != null)
            {
                // Joining the existing query means one fetch serves several ids.
                existingQuery.addId(id);
            }
            else
            {
                pendingLookups.put(key, new QueuedQuery(existing, revision, id));
            }
        }
    }

    /**
     * The listener list is created on first add and guarded by the class monitor, not the shared
     * lock.
     */
    public static synchronized void addListener(PlayerScreen listener)
    {
        if (listeners == null)
        {
            listeners = new Vector();
        }
        listeners.addElement(listener);
    }

    public static synchronized void removeListener(PlayerScreen listener)
    {
        if (listeners != null)
        {
            listeners.removeElement(listener);
        }
    }

    /**
     * Kind 0 is routed to onIconLoaded and every other kind to onFocusIconLoaded. The image
     * may be null.
     */
    protected static synchronized void notifyListeners(long id, Image image, int kind)
    {
        if (listeners != null)
        {
            int count;
            int pos = 0;
            // The size is read once before the loop; the class monitor held here keeps add and
            // remove from changing the list during it.
            if ((count = listeners.size()) > 0)
            {
                do
                {
                    if (kind == 0)
                    {
                        ((PlayerScreen)listeners.elementAt(pos)).onIconLoaded(id, image);
                    }
                    else
                    {
                        ((PlayerScreen)listeners.elementAt(pos)).onFocusIconLoaded(id, image);
                    }
                }
                while (++pos < count);
            }
        }
    }

    /**
     * Exposes the lock so package code can read the pending map under the same monitor that
     * requestLookup uses.
     */
    static Object getLock()
    {
        return lock;
    }

    static Hashtable getPendingMap()
    {
        return pendingLookups;
    }
}
