/*
 * Stand-in for the AVFS disk-cache library's manager (an outside library): one cache per module.
 */
package com.taobao.alivfssdk.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AVFSCacheManager {
    private static final AVFSCacheManager instance = new AVFSCacheManager();
    private final Map<String, AVFSCache> caches = new ConcurrentHashMap<>();

    public static AVFSCacheManager getInstance() {
        return instance;
    }

    public synchronized AVFSCache cacheForModule(String module) {
        AVFSCache cache = caches.get(module);
        if (cache == null) {
            cache = new AVFSCache();
            caches.put(module, cache);
        }
        return cache;
    }
}
