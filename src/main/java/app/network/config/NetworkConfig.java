/*
 * Holds process-wide network settings as static volatile fields, and every getter or setter reads
 * or writes one field directly. Three values (startup flag, auto switch, last update time) are
 * also written to the default SharedPreferences and read back by loadPersistedSettings. The update
 * methods parse JSON strings into a host whitelist, a statistic host list and two host-to-path
 * rule maps. Each of these is replaced as a whole, and the matching methods read them for a URL or
 * a request statistic. setConfigListener swaps the ConfigSource that is registered for updates.
 */
package app.network.config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import anet.channel.AwcnConfig;
import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.statist.RequestStatistic;
import anet.channel.strategy.dispatch.HttpDispatcher;
import anet.channel.strategy.utils.AddressUtils;
import anet.channel.thread.ThreadPoolExecutorFactory;
import anet.channel.util.ALog;
import anet.channel.util.HttpUrl;

import support.text.codec.StringDecoder;

import net.rentarex.init.NetworkInit;
import net.rentarex.cache.CacheRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ANet Config
 */
public class NetworkConfig {
    public static final String tagName = StringDecoder.decode("");
    public static final String tagDetail = StringDecoder.decode("");
    /**
     * Current update source; setConfigListener keeps exactly one registered at a time by
     * unregistering the old one before the new one is stored.
     */
    private static volatile ConfigSource configListener;

    private static volatile boolean traceEnabled = true;
    private static volatile boolean dispatchEnabled = true;
    private static volatile boolean routeEnabled = true;
    /**
     * Default of five; setMaxRetryCount stores any int with no range check, so zero or a negative
     * value is kept as given.
     */
    private static volatile int maxRetryCount = 5;
    private static volatile boolean switchEnabled = true;
    private static volatile boolean fallbackEnabled = true;
    /**
     * Starts false, so isSwitchOn reports off until setRulesReady(true) is called, whatever
     * switchEnabled holds.
     */
    private static volatile boolean rulesReady = false;

    /**
     * Default 0 matches the default that loadPersistedSettings uses, so a fresh install and an
     * unloaded state look the same to setLastUpdateTime.
     */
    private static volatile long lastUpdateTime = 0;
    private static volatile boolean reportEnabled = false;
    /**
     * Null means no rules at all. The collection fields are never changed in place; an update
     * builds a new map or list and swaps the reference, so a lookup that copied the reference
     * keeps a consistent view.
     */
    private static volatile ConcurrentHashMap<String, List<String>> hostPathRules = null;
    private static volatile CopyOnWriteArrayList<String> hostWhitelist = null;
    /**
     * Shared marker list: rule maps store this exact instance for hosts whose value is the ALL
     * marker, and the matchers test it by reference (==) to accept any path.
     */
    private static final List<String> wildcardList = new ArrayList<>();

    /**
     * Default 10000 and read through getTimeoutMs; setTimeoutMs applies no bounds.
     */
    private static volatile int timeoutMs = 10000;
    private static volatile boolean cacheEnabled = true;
    private static volatile boolean sslEnabled = false;
    private static volatile int ttlMs = 60000;
    private static volatile CopyOnWriteArrayList<String> statisticHosts = null;
    private static volatile ConcurrentHashMap<String, List<String>> alternateRules = null;
    private static volatile boolean cdnEnabled = true;
    private static volatile boolean preloadEnabled = false;
    private static volatile boolean autoSwitch = false;
    private static volatile boolean startupEnabled = true;
    private static volatile boolean notifyEnabled = true;

    public static boolean isCdnEnabled() {
        return cdnEnabled;
    }

    public static void setRouteEnabled(boolean enabled) {
        routeEnabled = enabled;
    }

    public static boolean isPreloadEnabled() {
        return preloadEnabled;
    }

    /**
     * Updates the in-memory flag first, then persists it with apply(), which writes
     * asynchronously, so the stored copy may lag briefly behind the field.
     */
    public static void setStartupEnabled(boolean enabled) {
        startupEnabled = enabled;
        //set back to persistent store
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NetworkInit.getAppContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(StringDecoder.decode(""), startupEnabled);
        editor.apply();
    }

    public static boolean isFallbackEnabled() {
        return fallbackEnabled;
    }

    public static void setSwitchEnabled(boolean on) {
        switchEnabled = on;
    }

    public static int getTtlMs() {
        return ttlMs;
    }

    public static boolean isSwitchEnabled() {
        return switchEnabled;
    }

    public static void setMaxRetryCount(int max) {
        maxRetryCount = max;
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Case-insensitive exact host match; a null or empty host, or a list that was cleared by an
     * empty update, gives false. For example, "API.Example.com" matches an entry
     * "api.example.com".
     */
    public static boolean isInWhitelist(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // The volatile field is copied to a local so that the loop works on one list even if
        // updateWhitelist swaps in a new one meanwhile.
        CopyOnWriteArrayList<String> list = hostWhitelist;
        if (hostWhitelist == null) {
            return false;
        }

        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String target = it.next();
            if (host.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches rs.host against statisticHosts ignoring case; a null statistic, a null list or an
     * empty host all return false.
     */
    public static boolean isStatisticHost(RequestStatistic rs) {
        if (rs == null) { return false; }
        CopyOnWriteArrayList<String> array = statisticHosts;
        if (array == null) {
            return false;
        }

        if (TextUtils.isEmpty(rs.host)) {
            return false;
        }

        Iterator<String> it = array.iterator();
        while (it.hasNext()) {
            if (rs.host.equalsIgnoreCase(it.next())) {
                return true;
            }
        }
        return false;
    }

    public static void setCdnEnabled(boolean enabled) {
        cdnEnabled = enabled;
    }

    /**
     * A no-op when the time is unchanged. Otherwise it logs the old and new values, persists the
     * new one and clears every cache through CacheRegistry, so cached data tied to the previous
     * update is discarded.
     */
    public static void setLastUpdateTime(long updateTime) {
        if (updateTime != lastUpdateTime) {
            ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), null, StringDecoder.decode(""), lastUpdateTime, StringDecoder.decode(""), updateTime);
            lastUpdateTime = updateTime;
            //set back to persistent store
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NetworkInit.getAppContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(StringDecoder.decode(""), lastUpdateTime);
            editor.apply();
            CacheRegistry.clearAll();
        }
    }

    public static boolean isDispatchEnabled() {
        return dispatchEnabled;
    }

    public static boolean isRouteEnabled() {
        return routeEnabled;
    }

    public static boolean isSslEnabled() {
        return sslEnabled;
    }

    /**
     * Looks up the URL host exactly (map keys are case-sensitive), then accepts either the
     * wildcard marker or any stored path that is a prefix of the URL path. With rules {"a.com":
     * ["/api"]}, "a.com/api/v1" matches and "a.com/home" does not.
     */
    public static boolean matchesRule(HttpUrl httpUrl) {
        if (httpUrl == null) {return false;}
        ConcurrentHashMap<String, List<String>> rules = hostPathRules;
        if (rules == null) {
            return false;
        }

        List<String> paths = rules.get(httpUrl.host());
        if (paths == null) {
            return false;
        }
        // Reference comparison, not equals: only the shared wildcardList instance means every
        // path, so a parsed list that happens to be equal would not count.
        if (paths == wildcardList) {
            return true;
        }
        Iterator<String> it = paths.iterator();
        while (it.hasNext()) {
            if (httpUrl.path().startsWith(it.next())) {
                return true;
            }
        }
        return false;
    }

    public static void setTtlMs(int ttl) {
        ttlMs = ttl;
    }

    public static boolean isTraceEnabled() {
        return traceEnabled;
    }

    @Deprecated
    public static void setDeprecatedFlag(boolean deprecatedFlag) {
    }

    public static boolean isAutoSwitch() {
        return autoSwitch;
    }

    public static int getMaxRetryCount() {
        return maxRetryCount;
    }

    public static void setSslEnabled(boolean enabled) {
        sslEnabled = enabled;
    }

    public static int getTimeoutMs() {
        return timeoutMs;
    }

    public static void setReportEnabled(boolean on) {
        reportEnabled = on;
    }

    public static boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public static void setRulesReady(boolean ready) {
        rulesReady = ready;
    }

    public static void setDispatchEnabled(boolean enabled) {
        ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), null, StringDecoder.decode(""), enabled);
        dispatchEnabled = enabled;
    }

    public static void setAutoSwitch(boolean enabled) {
        autoSwitch = enabled;
        //set back to persistent store
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NetworkInit.getAppContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(StringDecoder.decode(""), autoSwitch);
        editor.apply();
    }

    /**
     * Restores the three persisted settings using the same defaults as the field initializers (0,
     * false, true). It needs the application context from NetworkInit, just as the persisting
     * setters do.
     */
    public static void loadPersistedSettings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NetworkInit.getAppContext());
        lastUpdateTime = sp.getLong(StringDecoder.decode(""), 0);
        autoSwitch = sp.getBoolean(StringDecoder.decode(""), false);
        startupEnabled = sp.getBoolean(StringDecoder.decode(""), true);
    }

    /**
     * Runs only in the target process. Hosts that fail AddressUtils.isValidHost are dropped, and
     * the rest are handed to HttpDispatcher in one call.
     */
    public static void addDispatchHosts(String data) {
        if (!GlobalAppRuntimeInfo.isTargetProcess()) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(data);
            int len = jsonArray.length();
            List<String> validHosts = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                String host = jsonArray.getString(i);
                if (AddressUtils.isValidHost(host)) {
                    validHosts.add(host);
                }
            }
            // Reached only if the whole array parsed; a JSONException from any element skips this
            // call, so no hosts from that input are added.
            HttpDispatcher.getInstance().addHosts(validHosts);
        } catch (JSONException e) {
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
        }
    }

    /**
     * Expects a JSON object whose keys are hosts. Each value is either the ALL marker, which maps
     * to wildcardList, or an array of path prefixes. Empty input clears the rules to null, which
     * matchesAlternateRule reads as no rule for any host.
     */
    public static void updateAlternateRules(String data) {
        if (ALog.isPrintLog(ALog.LEVEL_I)) {
            ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), null, StringDecoder.decode(""), data);
        }
        if (TextUtils.isEmpty(data)) {
            alternateRules = null;
            return;
        }
        JSONObject jo;
        final String ALL = StringDecoder.decode("");
        ConcurrentHashMap<String, List<String>> rules = new ConcurrentHashMap<>();
        try {
            jo = new JSONObject(data);
            Iterator<String> it = jo.keys();
            while (it.hasNext()) {
                String host = it.next();
                Object obj = jo.get(host);
                try {
                    // Compared with equals against the raw value, so only a string value equal to
                    // the marker selects the wildcard.
                    if (ALL.equals(obj)) {
                        rules.put(host, wildcardList);
                        continue;
                    }
                    if (obj instanceof JSONArray) {
                        JSONArray ja = (JSONArray) obj;
                        int len = ja.length();
                        List<String> list = new ArrayList<>(len);
                        for (int i = 0; i < len; ++i) {
                            Object o = ja.get(i);
                            if (o instanceof String) {
                                list.add((String) o);
                            }
                        }
                        // Arrays with no string entries are left out, so that host gets no entry,
                        // and non-string elements such as numbers are skipped silently.
                        if (!list.isEmpty()) {
                            rules.put(host, list);
                        }
                    }
                } catch (JSONException ignore) {}
            }
        } catch (JSONException e) {
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
        }
        // Assigned even after an outer parse error, so malformed JSON installs an empty map (every
        // lookup false) instead of keeping the previous rules.
        alternateRules = rules;
    }

    /**
     * True only when both the switch flag and the rules-ready flag are set.
     */
    public static boolean isSwitchOn() {
        return switchEnabled && rulesReady;
    }

    public static void setFallbackEnabled(boolean on) {
        fallbackEnabled = on;
    }

    /**
     * Enabling turns SSL on, widens the normal executor pool to 16 and registers preset sessions
     * through AwcnConfig. Disabling turns SSL off and sets the pool to 6; that branch does not
     * touch the preset sessions.
     */
    public static void setHighPerformanceMode(boolean enabled) {
        if (enabled) {
            setSslEnabled(true);
            ThreadPoolExecutorFactory.setNormalExecutorPoolSize(16);
            AwcnConfig.registerPresetSessions(StringDecoder.decode(""));
        } else {
            setSslEnabled(false);
            ThreadPoolExecutorFactory.setNormalExecutorPoolSize(6);
        }
    }

    public static void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public static void setTraceEnabled(boolean enabled) {
        ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), null, StringDecoder.decode(""), enabled);
        traceEnabled = enabled;
    }

    public static void setTimeoutMs(int timeout) {
        timeoutMs = timeout;
    }

    /**
     * Expects a JSON object holding an array of hosts under one key. Invalid hosts are filtered
     * out by AddressUtils.isValidHost, and empty input clears the list to null.
     */
    public static void updateStatisticHosts(String data) {
        if (TextUtils.isEmpty(data)) {
            statisticHosts = null;
            return;
        }
        JSONObject custom;
        try {
            custom = new JSONObject(data);
            JSONArray ja = custom.getJSONArray(StringDecoder.decode(""));
            int len = ja.length();
            CopyOnWriteArrayList<String> array = new CopyOnWriteArrayList<>();
            for (int i = 0; i < len; i++) {
                String host = ja.getString(i);
                if (AddressUtils.isValidHost(host)) {
                    array.add(host);
                }
            }
            // Published only after the full array parsed; on a JSONException the previous
            // statisticHosts stays in place, unlike the rule maps, which end up empty.
            statisticHosts = array;
        } catch (JSONException e) {
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
        }
    }

    public static boolean isReportEnabled() {
        return reportEnabled;
    }

    /**
     * Same lookup as matchesRule but against alternateRules, so the two rule sets can be updated
     * and queried independently.
     */
    public static boolean matchesAlternateRule(HttpUrl httpUrl) {
        if (httpUrl == null) {return false;}
        ConcurrentHashMap<String, List<String>> rules = alternateRules;
        if (rules == null) {
            return false;
        }

        List<String> paths = rules.get(httpUrl.host());
        if (paths == null) {
            return false;
        }
        if (paths == wildcardList) {
            return true;
        }
        Iterator<String> it = paths.iterator();
        while (it.hasNext()) {
            if (httpUrl.path().startsWith(it.next())) {
                return true;
            }
        }
        return false;
    }

    public static void setPreloadEnabled(boolean on) {
        preloadEnabled = on;
    }

    public static void setNotifyEnabled(boolean enable) {
        notifyEnabled = enable;
    }

    /**
     * Same JSON format and parsing rules as updateAlternateRules, but the result feeds
     * hostPathRules and therefore matchesRule. A host whose entry fails to parse is skipped
     * without dropping the other hosts.
     */
    public static void updateHostPathRules(String data) {
        if (ALog.isPrintLog(ALog.LEVEL_I)) {
            ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), null, StringDecoder.decode(""), data);
        }
        if (TextUtils.isEmpty(data)) {
            hostPathRules = null;
            return;
        }
        JSONObject jo;
        final String ALL = StringDecoder.decode("");
        ConcurrentHashMap<String, List<String>> rules = new ConcurrentHashMap<>();
        try {
            jo = new JSONObject(data);
            Iterator<String> it = jo.keys();
            while (it.hasNext()) {
                String host = it.next();
                Object obj = jo.get(host);
                try {
                    if (ALL.equals(obj)) {
                        rules.put(host, wildcardList);
                        continue;
                    }
                    if (obj instanceof JSONArray) {
                        JSONArray ja = (JSONArray) obj;
                        int len = ja.length();
                        List<String> list = new ArrayList<>(len);
                        for (int i = 0; i < len; ++i) {
                            Object o = ja.get(i);
                            if (o instanceof String) {
                                list.add((String) o);
                            }
                        }
                        if (!list.isEmpty()) {
                            rules.put(host, list);
                        }
                    }
                } catch (JSONException ignore) {}
            }
        } catch (JSONException e) {
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
        }
        // As with the alternate rules, an outer parse failure still replaces the old map with
        // whatever was built, possibly empty.
        hostPathRules = rules;
    }

    public static boolean isStartupEnabled() {
        return startupEnabled;
    }

    /**
     * Order matters: the old source is unregistered before the new one registers, so both are
     * never registered at once. Passing null just unregisters the current source and clears it.
     */
    public static void setConfigListener(ConfigSource listener) {
        if (configListener != null) {
            configListener.unRegister();
        }
        if (listener != null) {
            listener.register();
        }
        configListener = listener;
    }

    /**
     * Parses a JSON array of host names for isInWhitelist. Empty strings are skipped but hosts are
     * not validated here, and an empty data string clears the list to null.
     */
    public static void updateWhitelist(String data) {
        if (ALog.isPrintLog(ALog.LEVEL_I)) {
            ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), null, StringDecoder.decode(""), data);
        }
        if (TextUtils.isEmpty(data)) {
            hostWhitelist = null;
            return;
        }
        JSONArray jas;
        try {
            jas = new JSONArray(data);
            int len = jas.length();
            CopyOnWriteArrayList<String> array = new CopyOnWriteArrayList<>();
            for (int i = 0; i < len; ++i) {
                String host = jas.getString(i);
                if (!host.isEmpty()) {
                    array.add(host);
                }
            }
            // Swapped in only after every element parsed; a parse error keeps the earlier
            // whitelist.
            hostWhitelist = array;
        } catch (JSONException e) {
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
        }
    }
}
