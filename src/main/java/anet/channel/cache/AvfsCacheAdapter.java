/*
 * Stores cache entries in a module file cache of the AVFS library, keyed by the MD5 hex of each
 * caller key. A static initializer probes for the library once per class load and creates the
 * shared set, remove and remove-all callbacks; if the probe fails, each method returns at once and
 * get yields null. Every operation looks up the module cache afresh through getCache and skips the
 * work when it is missing. Exceptions are logged and swallowed, so a failed read looks like a
 * miss; configure sets the module's size limits outside that handling.
 */
package anet.channel.cache;

import anet.channel.util.ALog;
import anet.channel.util.StringUtils;

import com.taobao.alivfssdk.cache.AVFSCache;
import com.taobao.alivfssdk.cache.AVFSCacheConfig;
import com.taobao.alivfssdk.cache.AVFSCacheManager;
import com.taobao.alivfssdk.cache.IAVFSCache;

import obfuscation.string.decoder.StringDecoder;

import net.rentarex.cache.CacheStore;

public class AvfsCacheAdapter implements CacheStore {
    private static boolean enabled = true;
    /**
     * Typed as Object and cast only at the call sites, which run only while enabled is true; all
     * instances share them.
     */
    private static Object setCallback;
    private static Object removeCallback;
    private static Object allRemoveCallback;
    // enabled only when the AVFS library is on the classpath
    static {
        try {
            Class.forName(StringDecoder.decode(""));
            setCallback = new ObjectSetCallback();
            removeCallback = new ObjectRemoveCallback();
            allRemoveCallback = new AllObjectRemoveCallback();
        } catch (ClassNotFoundException cfe) {
            enabled = false;
            ALog.w(StringDecoder.decode(""), StringDecoder.decode(""), null);
        }
    }

    /**
     * Returns null when the manager has no cache for the module, which callers treat as nothing to
     * do.
     */
    private IAVFSCache getCache() {
        AVFSCache cache = AVFSCacheManager.getInstance().cacheForModule(StringDecoder.decode(""));
        if (cache != null) {
            return cache.getFileCache();
        }
        return null;
    }

    public void configure() {
        if (!enabled) {
            return;
        }
        AVFSCache avfsCache = AVFSCacheManager.getInstance().cacheForModule(StringDecoder.decode(""));
        if (avfsCache != null) {
            AVFSCacheConfig config = new AVFSCacheConfig();
            // 5 * 1024 * 1024 = 5,242,880 for the overall limit, and 1 * 1024 * 1024 = 1,048,576
            // for fileMemMaxSize below.
            config.limitSize = 5 * 1024 * 1024;
            config.fileMemMaxSize =  1 * 1024 * 1024;
            avfsCache.moduleConfig(config);
        }
    }

    @Override
    public void clear() {
        if (!enabled) {
            return;
        }
        try {
            IAVFSCache cache = getCache();
            if (cache != null) {
                cache.removeAllObject((IAVFSCache.OnAllObjectRemoveCallback) allRemoveCallback);
            }
        } catch (Exception e) {
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
        }
    }

    @Override
    public CacheEntry get(String key) {
        if (!enabled) {
            return null;
        }
        try {
            IAVFSCache cache = getCache();
            if (cache != null) {
                // A stored object of another type makes this cast throw ClassCastException, which
                // is caught below, so get returns null.
                return (CacheEntry) cache.objectForKey(StringUtils.md5ToHex(key));
            }
        } catch (Exception e) {
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
        }
        return null;
    }

    @Override
    public void put(String key, CacheEntry entry) {
        if (!enabled) {
            return;
        }
        try {
            IAVFSCache cache = getCache();
            if (cache != null) {
                // The same key always hashes to the same fixed-length hex string, so get, put and
                // remove must all hash it the same way to reach one slot.
                cache.setObjectForKey(StringUtils.md5ToHex(key), entry, (IAVFSCache.OnObjectSetCallback) setCallback);
            }
        } catch (Exception e) {
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
        }
    }

    @Override
    public void remove(String key) {
        if (!enabled) {
            return;
        }
        try {
            IAVFSCache cache = getCache();
            if (cache != null) {
                cache.removeObjectForKey(StringUtils.md5ToHex(key), (IAVFSCache.OnObjectRemoveCallback) removeCallback);
            }
        } catch (Exception e) {
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
        }
    }
}
