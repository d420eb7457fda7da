/*
 * Stand-in for the AVFS disk-cache library's module cache (an outside library). It keeps the
 * module's objects in memory; nothing is written to disk and the size limits are only kept.
 */
package com.taobao.alivfssdk.cache;

import java.util.HashMap;
import java.util.Map;

public class AVFSCache {
    private volatile AVFSCacheConfig config = new AVFSCacheConfig();
    private final IAVFSCache fileCache = new IAVFSCache() {
        private final Map<String, Object> objects = new HashMap<>();

        public synchronized Object objectForKey(String key) {
            return objects.get(key);
        }

        public void setObjectForKey(String key, Object value, OnObjectSetCallback callback) {
            synchronized (this) {
                objects.put(key, value);
            }
            if (callback != null) callback.onObjectSetCallback(key, true);
        }

        public void removeObjectForKey(String key, OnObjectRemoveCallback callback) {
            boolean had;
            synchronized (this) {
                had = objects.remove(key) != null;
            }
            if (callback != null) callback.onObjectRemoveCallback(key, had);
        }

        public void removeAllObject(OnAllObjectRemoveCallback callback) {
            synchronized (this) {
                objects.clear();
            }
            if (callback != null) callback.onAllObjectRemoveCallback(true);
        }
    };

    public IAVFSCache getFileCache() {
        return fileCache;
    }

    public AVFSCache moduleConfig(AVFSCacheConfig config) {
        if (config != null) this.config = config;
        return this;
    }
}
