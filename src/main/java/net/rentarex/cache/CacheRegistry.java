/*
 * Keeps a process-wide, priority-sorted list pairing each CacheStore with the CacheHandler that
 * decides which requests it serves. register appends and re-sorts under the write lock, unregister
 * removes under the write lock, and findStore walks the list under the read lock, returning the
 * first store whose handler accepts the request. clearAll calls clear on each registered store.
 */
package net.rentarex.cache;

import anet.channel.util.ALog;
import text.codec.runtime.StringDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CacheRegistry {
    /**
     * Sorted by ascending priority after every register, so findStore asks the smallest priority
     * number first.
     */
    private static List<PrioritizedHandler> handlers = new ArrayList<PrioritizedHandler>();
    /**
     * The read-write lock lets several findStore calls run together while register and unregister
     * get exclusive access.
     */
    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    private static final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    /**
     * Couples a store with its handler; ordering looks only at the priority.
     */
    public static class PrioritizedHandler implements Comparable {
        public final CacheStore store;
        public final CacheHandler handler;
        public final int priority;


        public PrioritizedHandler(CacheStore store, CacheHandler handler, int priority) {
            this.store = store;
            this.handler = handler;
            this.priority = priority;
        }

        @Override
        public int compareTo(Object another) {
            // Because Comparable is raw, comparing against any other type throws
            // ClassCastException at this cast.
            return compareByPriority((PrioritizedHandler)another);
        }

        public int compareByPriority(PrioritizedHandler another) {
            // Negative when this priority is smaller; for example priorities 1 and 5 give -4, so
            // priority 1 sorts first.
            return this.priority - another.priority;
        }
    }


    /**
     * Clears all the registered {@code CacheStore}s.
     */
    public static void clearAll() {
        ALog.w(StringDecoder.decode(""), StringDecoder.decode(""), null);
        // Priority plays no part here; each registered store gets a clear call whatever the others
        // do.
        for (PrioritizedHandler ph : handlers) {
            try {
                ph.store.clear();
            }
            catch (Exception e) {
                // A failing store does not stop the others from being cleared.
            }
        }
    }

    /**
     * Unregisters the given {@code CacheStore} {@code fromStore} from this {@code CacheRegistry}.
     * @param fromStore {@code CacheStore}
     */
    public static void unregister(CacheStore fromStore) {
        try {
            writeLock.lock();
            ListIterator<PrioritizedHandler> iterator = handlers.listIterator();
            while (iterator.hasNext()) {
                CacheStore thatStore = iterator.next().store;
                // Stores are matched by reference, not equals, and the method returns after the
                // first match, so a store registered twice keeps one registration.
                if  (thatStore == fromStore) {
                    iterator.remove();
                    return;
                }
            }
        }
        finally {
            writeLock.unlock();
        }
    }

    /**
     * Finds the first registered {@code CacheStore}, in priority order, whose handler accepts
     * the request; returns {@code null} if none does.
     */
    public static CacheStore findStore(String url, Map<String, String> headers) {
        try {
            readLock.lock();
            for (PrioritizedHandler ph : handlers) {
                // Handlers run while the read lock is held, so a handler that calls register or
                // unregister on the same thread would block waiting for the write lock.
                if (ph.handler.handleCache(url, headers)) {
                    return ph.store;
                }
            }
            // Reached when the list is empty or no handler accepts the request.
            return null;
        }
        finally {
            readLock.unlock();
        }

    }

    /**
     * Registers the given {@code CacheStore} {@code toStore} to this {@code CacheRegistry}.
     * @param toStore {@code CacheStore}
     */
    public static void register(CacheStore toStore, CacheHandler handler, int priority) {
        // Null arguments are rejected before the lock is taken, so the list never holds a null
        // store or handler.
        if (toStore == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }
        if (handler == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }
        try {
            writeLock.lock();
            handlers.add(new PrioritizedHandler(toStore, handler, priority));
            // Collections.sort is stable, so handlers with equal priority stay in registration
            // order; every registration re-sorts the whole list.
            Collections.sort(handlers);
        }
        finally {
            writeLock.unlock();
        }
    }
}
