/*
 * getSharedObjectInstance keys a static registry by group name, creates the object for the first
 * adapter and adds each caller to it. shutdown takes the adapter out and drops the object from the
 * registry along with its last adapter, so a later join starts a fresh object with ids from 1 and
 * an empty cache. Both methods take the registry lock before the object's lock, an order any new
 * method that locks both must keep. The cache needs no lock: ids come from an atomic counter and
 * entries live in a concurrent map.
 */
package com.melnodor.sb.adapter.common.wombat;

import com.melnodor.sb.adapter.InputAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * State shared by a group of linked MAMA adapters: an input adapter's group is its own name, an
 * output adapter's the name of the input adapter it links with (or its own name when unlinked).
 * It also holds the passthrough cache of copied messages, keyed by the ids that travel in tuples.
 */
public class MamaAdapterSharedObject {
    /**
     * Guarded by synchronizing on the map itself.
     */
    private static final Map<String, MamaAdapterSharedObject> instances = new HashMap<>();

    private final String group;
    /**
     * Insertion-ordered and duplicate-free, so an adapter that joins twice is held once.
     */
    private final Set<ISharableAdapter> adapters = new LinkedHashSet<>();
    private final Set<ISharableAdapter> resumed = new LinkedHashSet<>();
    private final AtomicLong nextId = new AtomicLong();
    private final Map<Long, CacheEntry> cache = new ConcurrentHashMap<>();

    private static class CacheEntry {
        final Object message;
        final long storedMillis = System.currentTimeMillis();

        CacheEntry(Object message) {
            this.message = message;
        }
    }

    private MamaAdapterSharedObject(String group) {
        this.group = group;
    }

    /**
     * The shared object of the adapter's group, created for the first adapter; the adapter joins
     * it.
     */
    public static MamaAdapterSharedObject getSharedObjectInstance(ISharableAdapter adapter) {
        String group = adapter.getAdapterToLinkWith() != null ? adapter.getAdapterToLinkWith() : adapter.getName();
        synchronized (instances) {
            // Returns the object already registered for the group or the new one, so every adapter
            // of a group gets the same object.
            MamaAdapterSharedObject so = instances.computeIfAbsent(group, MamaAdapterSharedObject::new);
            synchronized (so) {
                so.adapters.add(adapter);
            }
            return so;
        }
    }

    /**
     * The input adapter of this group, or null while none has joined.
     */
    public synchronized InputAdapter getInputAdapter() {
        for (ISharableAdapter a : adapters) {
            if (a instanceof InputAdapter) {
                // The first input adapter to have joined, if several did.
                return (InputAdapter) a;
            }
        }
        return null;
    }

    public synchronized void resume(ISharableAdapter adapter, Logger logger) {
        resumed.add(adapter);
        // Logs e.g. "2 of 3 adapters resumed"; an adapter that resumes twice counts once.
        logger.fine(String.format("Shared object '%s': %d of %d adapters resumed", group, resumed.size(), adapters.size()));
    }

    public synchronized void suspend(ISharableAdapter adapter) {
        resumed.remove(adapter);
    }

    /**
     * The adapter leaves the group; the object is dropped, cache and all, with its last adapter.
     */
    public void shutdown(ISharableAdapter adapter) {
        synchronized (instances) {
            synchronized (this) {
                resumed.remove(adapter);
                adapters.remove(adapter);
                if (adapters.isEmpty()) {
                    // Removed only while the registry still maps the group to this object.
                    instances.remove(group, this);
                    cache.clear();
                }
            }
        }
    }

    /**
     * Keeps the message and returns the new id under which it can be retrieved.
     */
    public long storeInCache(Object message) {
        // The first id of a new object is 1, and ids never repeat within one object.
        long id = nextId.incrementAndGet();
        cache.put(id, new CacheEntry(message));
        return id;
    }

    /**
     * Takes the message out of the cache; null when there is none under the id.
     */
    public Object retrieveMessageFromCache(long id) {
        // Removing makes each message retrievable once; a second call with the same id gives null.
        CacheEntry e = cache.remove(id);
        return e == null ? null : e.message;
    }

    /**
     * Drops the messages stored more than the given number of seconds ago.
     */
    public void cleanUpCacheOlderThan(int seconds) {
        // Multiplied as a long: 3,000,000 seconds gives 3,000,000,000 ms, past the int range.
        long oldest = System.currentTimeMillis() - seconds * 1000L;
        for (Iterator<CacheEntry> it = cache.values().iterator(); it.hasNext();) {
            if (it.next().storedMillis < oldest) {
                it.remove();
            }
        }
    }
}
