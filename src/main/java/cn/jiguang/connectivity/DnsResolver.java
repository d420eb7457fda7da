/*
 * Resolves host names to address arrays, preferring a literal address, then a cached result, then
 * a lookup run as a ResolveTask posted through EventSender. Cached entries live in an in-memory
 * synchronized map and are mirrored into PreferenceStore as a joined address string plus a
 * timestamp, so they can be reloaded when the map has no entry. getAllAddresses reads the cache
 * through getCachedAddresses, and ResolveTask writes both stores after a lookup, reaching the
 * resolver's map through getCache. Entries older than cacheTtlMillis are ignored; entries older
 * than staleThresholdMillis are kept only as a fallback while a new lookup is awaited.
 */
package cn.jiguang.connectivity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.events.EventSender;
import cn.jiguang.log3.Logger2;
import cn.jiguang.cache2.RequestCacheManager;
import cn.jiguang.util2.StringUtils2;

import codec.strings.decoder.StringDecoder;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class DnsResolver {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed resolver
     * to other threads.
     */
    private static volatile DnsResolver instance;
    private static final Object lock = new Object();

    /**
     * Maximum age of a cached entry, 36,000,000 ms or 10 hours; getCachedAddresses treats older
     * entries as absent.
     */
    private long cacheTtlMillis = 36000000;
    /**
     * Age after which a cached entry counts as stale, 900,000 ms or 15 minutes: it is still kept
     * as a fallback, but a fresh lookup is tried first.
     */
    private long staleThresholdMillis = 900000;

    /**
     * Host name mapped to (addresses, time stored in ms); synchronized because posted ResolveTasks
     * write it while callers read it.
     */
    private final Map<String, Pair<InetAddress[], Long>> cache = Collections.synchronizedMap(new HashMap<String, Pair<InetAddress[], Long>>());

    private DnsResolver() {
    }

    public static DnsResolver getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DnsResolver();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the first element of getAllAddresses, or null when it yields null or an empty array.
     */
    public InetAddress getAddress(Context context, String str, long timeoutMs, boolean async) {
        InetAddress[] all = getAllAddresses(context, str, timeoutMs, async);
        if (all != null && all.length > 0) {
            return all[0];
        }
        return null;
    }

    // Returns the cached addresses (memory first, then stored preferences) together with a
    // flag telling whether they are older than staleMs; null once they are older than maxAge.
    private Pair<InetAddress[], Boolean> getCachedAddresses(Context context, String str,
            long maxAge, long staleMs) {
        Pair<InetAddress[], Long> pair = cache.get(str);
        long j;
        boolean fromMemory = false;
        // fromMemory is set when the map has no usable entry; the timestamp and addresses are then
        // read from PreferenceStore instead.
        if (pair == null || pair.first == null) {
            fromMemory = true;
        }
        if (fromMemory) {
            j = (long)
                    PreferenceStore.getValue(context, ConfigItem.longWithSuffix(str));
        } else {
            j = pair.second;
        }

        long now = System.currentTimeMillis();
        // Example with maxAge 36,000,000: an entry stored at time 0 is rejected once now exceeds
        // 36,000,000.
        if (now > j + maxAge) {
            return null;
        }

        InetAddress[] addrs;
        if (fromMemory) {
            addrs = loadStoredAddresses(context, str);
            if (addrs != null) {
                // Reloaded entries go back into memory with their stored time, not now, so they
                // keep ageing from the original lookup.
                cache.put(str, new Pair<>(addrs, Long.valueOf(j)));
            }
        } else {
            addrs = pair.first;
        }

        if (addrs != null) {
            // Example with staleMs 900,000: an entry 600,000 ms old is fresh, while one 1,200,000
            // ms old is stale.
            boolean stale = now > j + staleMs;
            return new Pair<>(addrs, Boolean.valueOf(stale));
        }
        return null;
    }

    private InetAddress parseOrResolveLiteral(String str) {
        // Calls InetAddress.getByName only when one of the StringUtils2 checks accepts the string;
        // anything else yields null, so getAllAddresses goes on to the cache and lookup path. A
        // failure is logged and also yields null.
        if (StringUtils2.matchesFormat(str)
                || StringUtils2.hasDuplicateSeparator(str)) {
            try {
                return InetAddress.getByName(str);
            } catch (UnknownHostException ex) {
                Logger2.warn(StringDecoder.decode(""),
                        StringDecoder.decode("") + ex);
            }
        }
        return null;
    }

    private InetAddress[] loadStoredAddresses(Context context, String str) {
        String value =
                        PreferenceStore.getValue(
                                context, ConfigItem.stringSyncedWithSuffix(str));
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Splits the string that ResolveTask persisted; parts that parseOrResolveLiteral rejects
        // are dropped, and if every part is dropped the method returns null.
        String[] parts = value.split(StringDecoder.decode(""));
        List<InetAddress> result = new LinkedList<>();
        for (String part : parts) {
            InetAddress parsed = parseOrResolveLiteral(part);
            if (parsed != null) {
                result.add(parsed);
            }
        }
        if (result.isEmpty()) {
            return null;
        }
        return result.toArray(new InetAddress[0]);
    }

    public InetAddress[] getAllAddresses(Context context, String str, long timeoutMs, boolean async) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        // A string accepted as a literal short-circuits: no cache entry is read or written and no
        // lookup is posted.
        InetAddress literal = parseOrResolveLiteral(str);
        if (literal != null) {
            return new InetAddress[] {literal};
        }

        InetAddress[] defaultAddrs = null;
        Pair<InetAddress[], Boolean> cached =
                getCachedAddresses(context, str, cacheTtlMillis, staleThresholdMillis);
        if (cached != null) {
            if (cached.first != null) {
                defaultAddrs = cached.first;
            }
            // A fresh entry is returned at once; when async is true a background lookup is still
            // posted to refresh the cache, but its result is not awaited.
            if (!cached.second.booleanValue()) {
                if (async) {
                    FutureTask future =
                            new FutureTask(new ResolveTask(context, str, this));
                    EventSender.postRunnableAlt(future);
                }
                Logger2.debug(
                        StringDecoder.decode(""),
                        StringDecoder.decode("")
                                + Arrays.toString(defaultAddrs));
                return defaultAddrs;
            }
        }

        // Reached when there is no usable entry or the entry is stale; the lookup is posted before
        // any waiting, so it runs and fills the cache even if the caller does not wait.
        FutureTask futureTask =
                new FutureTask(new ResolveTask(context, str, this));
        EventSender.postRunnableAlt(futureTask);

        // A timeoutMs of 0 means no waiting: the stale entry, or null, is returned while the
        // posted lookup updates the cache for later calls.
        if (timeoutMs != 0) {
            InetAddress[] resolved = null;
            try {
                Logger2.debug(
                        StringDecoder.decode(""),
                        StringDecoder.decode("") + str);
                resolved =
                        (InetAddress[])
                                futureTask.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (Throwable th) {
                Logger2.warn(StringDecoder.decode(""),
                        StringDecoder.decode("") + th);
            }
            if (resolved != null) {
                Logger2.debug(
                        StringDecoder.decode(""),
                        StringDecoder.decode("")
                                + Arrays.toString(resolved));
                return resolved;
            }
            Logger2.debug(
                    StringDecoder.decode(""),
                    StringDecoder.decode("")
                            + Arrays.toString(defaultAddrs));
            return defaultAddrs;
        } else {
            Logger2.debug(
                    StringDecoder.decode(""),
                    StringDecoder.decode("")
                            + Arrays.toString(defaultAddrs));
            return defaultAddrs;
        }
    }

    /**
     * ResolveTask stores its results in the owning resolver's map through this accessor.
     */
    public static Map getCache(DnsResolver dnsResolver) {
        return dnsResolver.cache;
    }

    /**
     * Performs one blocking lookup for host; it is wrapped in a FutureTask so getAllAddresses can
     * wait on it with a timeout.
     */
    public static class ResolveTask implements Callable<InetAddress[]> {
        private Context context;
        private String host;
        private DnsResolver owner;

        public ResolveTask(Context context, String str, DnsResolver dnsResolver) {
            this.context = context;
            this.host = str;
            this.owner = dnsResolver;
        }

        @Override
        public InetAddress[] call() {
            return resolve();
        }

        // Keeps at most three IPv4 and three IPv6 addresses and stores them in memory and preferences.
        public InetAddress[] resolve() {
            InetAddress[] resolved = null;
            // The host is registered with RequestCacheManager before the lookup, and the returned
            // key is updated with 0 on success or 1 on UnknownHostException.
            String cacheKey = RequestCacheManager.getInstance().cacheStringRequest(host);
            try {
                resolved = InetAddress.getAllByName(host);
                RequestCacheManager.getInstance().updateStringRequest(cacheKey, 0);
            } catch (UnknownHostException ex) {
                RequestCacheManager.getInstance().updateStringRequest(cacheKey, 1);
                Logger2.warn(
                        StringDecoder.decode(""),
                        StringDecoder.decode("") + ex);
            }

            if (resolved != null && resolved.length > 0) {
                List<InetAddress> selected = new ArrayList<>();
                StringBuilder sb = new StringBuilder();

                int v4 = 0;
                int v6 = 0;
                // Addresses keep the order getAllByName returned; for example, five IPv4 followed
                // by two IPv6 addresses yield the first three IPv4 and both IPv6. The loop stops
                // early once both quotas reach three.
                for (InetAddress addr : resolved) {
                    boolean accept = false;
                    if (v4 < 3 && addr instanceof Inet4Address) {
                        v4++;
                        accept = true;
                    } else if (v6 < 3 && addr instanceof Inet6Address) {
                        v6++;
                        accept = true;
                    }

                    if (accept) {
                        selected.add(addr);
                        sb.append(addr.getHostAddress());
                        sb.append(StringDecoder.decode(""));
                    }

                    if (v4 == 3 && v6 == 3) {
                        break;
                    }
                }

                // If no address was IPv4 or IPv6, nothing is cached and null is returned.
                if (!selected.isEmpty()) {
                    resolved = selected.toArray(new InetAddress[0]);
                    long now = System.currentTimeMillis();
                    Logger2.debug(
                            StringDecoder.decode(""),
                            StringDecoder.decode("")
                                    + host
                                    + StringDecoder.decode("")
                                    + Arrays.toString(resolved));
                    // Memory and preferences get the same now, so both copies age identically in
                    // getCachedAddresses.
                    DnsResolver.getCache(owner).put(host, new Pair<>(resolved, Long.valueOf(now)));
                    try {
                        // Trims the final character appended after the last address before
                        // persisting; a persistence failure is swallowed, and the memory copy is
                        // already set.
                        sb.deleteCharAt(sb.length() - 1);
                        PreferenceStore.putAll(
                                context,
                                ConfigItem.stringSyncedWithSuffix(host)
                                        .setValue(sb.toString()),
                                ConfigItem.longWithSuffix(host)
                                        .setValue(Long.valueOf(now)));
                    } catch (Throwable ignore) {
                    }
                    return resolved;
                }
                return null;
            }
            // Reached when the lookup failed, giving null, or returned an empty array; nothing is
            // cached in either case.
            return resolved;
        }
    }
}
