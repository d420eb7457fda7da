package net.rentarex.cache;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface CacheStore {
    class CacheEntry implements Serializable {
        public byte[] data;
        public String validator;
        
        /**
         * Response headers.
         */
        public Map<String, List<String>> responseHeaders = Collections.emptyMap();

        public long expiryMillis;
        public long dateMillis;
        public long lastModifiedMillis;

        public boolean isFresh() {
            return System.currentTimeMillis() <= expiryMillis;
        }
    }

    /**
     * Retrieves the {@code CacheStore.CacheEntry} for the given {@code url}, returns {@code null} if not present.
     */
    public CacheEntry get(String url);

    /**
     * Inserts or updates the {@code CacheStore.CacheEntry} for the given {@code url}.
     */
    public void put(String url, CacheEntry entry);

    /**
     * Removes the cache entry for {@code CacheStore} with a specified {@code url}.
     * @param url
     */
    public void remove(String url);

    /**
     * Clears all the contents in this {@code CacheStore}.
     */
    public void clear();

}
