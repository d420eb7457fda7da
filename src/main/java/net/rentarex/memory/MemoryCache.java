/*
 * Process-wide cache from URL keys to strings built from RequestStats, held in a synchronized
 * LruMap so each single map call is atomic across threads. put formats the stats into a string,
 * expire overwrites an existing value with a fixed decoded marker instead of removing it, and get
 * returns the stored string, or null for a key never stored or already evicted.
 */
package net.rentarex.memory;

import anet.channel.util.StringUtils;

import app.stats.RequestStats;
import text.codec.runtime.StringDecoder;

import java.util.Collections;
import java.util.Map;

/**
 * Memory based cache backed by an LRU map that keeps at most 100 entries.
 */
public class MemoryCache implements Cache {
    private Map<String, String> store;
    private static final int MAX_ENTRIES = 100;
    private static final String EXPIRED_VALUE = StringDecoder.decode("");

    private MemoryCache() {
        // Wrapping in synchronizedMap serializes each put, get and containsKey on the LruMap.
        store = Collections.synchronizedMap(new LruMap(this));
    }

    /**
     * Returns the singleton {@code MemoryCache} instance.
     */
    public static MemoryCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void expire(String key) {
        // Only keys already present are overwritten, so expiring an unknown key adds nothing.
        if (store.containsKey(key)) {
            store.put(key, EXPIRED_VALUE);
        }
    }

    @Override
    public void put(String key, RequestStats requestStats) {
        // Keys that StringUtils.isBlank reports as blank are not stored; for any other key
        // requestStats is dereferenced, so it must not be null.
        if (StringUtils.isBlank(key)) {
            return;
        }
        StringBuilder sb = new StringBuilder(48);
        // The stored value puts oneWayTime and recDataSize between three decoded text pieces.
        sb.append(StringDecoder.decode("")).append(requestStats.oneWayTime)
                .append(StringDecoder.decode("")).append(requestStats.recDataSize)
                .append(StringDecoder.decode(""));
        store.put(key, sb.toString());
    }

    @Override
    public String get(String key) {
        return store.get(key);
    }

    public static class SingletonHolder {
        /**
         * Created when SingletonHolder is first initialized, on the first getInstance call; JVM
         * class initialization runs this once.
         */
        public static MemoryCache INSTANCE = new MemoryCache();

        private SingletonHolder() {}
    }
}
