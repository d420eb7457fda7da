package cn.jiguang.deviceinfo2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import cn.jiguang.binder.BinderQueueConnection;
import cn.jiguang.binder.ServiceProxy;
import cn.jiguang.config4.ResultCache;
import cn.jiguang.contentid.ContentIdClient;
import cn.jiguang.deviceid.DeviceIdentifier;
import cn.jiguang.identity.IdConnection;
import cn.jiguang.identity.IdentityProxy;
import cn.jiguang.idprovider.PackageProvider;
import cn.jiguang.log.Logger2;
import cn.jiguang.oaid.OaidFetcher;
import cn.jiguang.oaidv2.OaidFetcherV2;
import cn.jiguang.provider.ProviderClient;
import cn.jiguang.remote.PropertyChecker;
import cn.jiguang.remote.ServiceBinder;
import cn.jiguang.remote3.ServiceQueryProxy;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.report6.ConfigConstants;
import cn.jiguang.rules.EventRuleManager;
import cn.jiguang.service.FlaggedBinderConnection;
import cn.jiguang.signature.SignatureBinder;
import cn.jiguang.signature.SignatureConnection;

import obfuscation.strings.decoder.StringDecoder;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers device and advertising identifiers from several sources and returns them either as JSON
 * strings or as a cached JSONObject. fetchDeviceInfo is the gated, cached entry point: ResultCache
 * chooses among its callbacks, and the remote callback runs InfoTask on a new thread with a
 * two-second limit. InfoTask merges the getOaid result, or a getInfoByKey fallback, with
 * getDeviceId. getInfoByKey sends a key to one query helper; most helpers bind a service, block on
 * the connection's binder queue, read one value through a proxy, then unbind. Static fields
 * memoize per-source results, so later calls skip the binding, and the blocking paths refuse to
 * run on the main thread.
 */
public class DeviceInfo {
    /**
     * Last JSONObject stored through setCachedInfo, either by ResultCache's saveResult or after
     * fetchDeviceInfo succeeds; null until then, and read back by loadDefault.
     */
    private static JSONObject cachedInfo;
    /**
     * Memo for getDeviceId: null means not yet queried, and an empty string means a query ran and
     * produced nothing or threw.
     */
    private static String cachedId;
    /**
     * Memo for queryServiceIdAlt; it becomes empty before the bind is tried, so a failed attempt
     * is also remembered and not repeated.
     */
    private static String cachedServiceId;
    /**
     * Memo for queryAdIdPrimary, filled the same way as cachedServiceId.
     */
    private static String cachedSecondaryId;
    /**
     * Memo for queryClassId, filled the same way as cachedServiceId.
     */
    private static String cachedTertiaryId;
    /**
     * Memo for queryActionId, filled the same way as cachedServiceId.
     */
    private static String cachedAdId;
    /**
     * Memo for queryComponentId, set to empty before any lookup name is resolved.
     */
    private static String cachedActionId;
    /**
     * Memos for the three ServiceBinder-based getters; each is null until its own getter first
     * runs and empty when nothing came back.
     */
    private static String cachedPrimaryAdId;
    private static String cachedSecondaryAdId;
    private static String cachedTertiaryAdId;

    /**
     * Public entry for one identifier source chosen by key; it returns an empty string for an
     * unknown key, on the main thread, or on any error.
     */
    public static String getInfoByKey(Context context, String key) {
        return queryInfoByKey(context, key);
    }

    public static JSONObject getCachedInfo() {
        return cachedInfo;
    }

    /**
     * Returns null unless event rules allow both 1008 and 1900. Otherwise it gives ResultCache
     * three callbacks under ID 1900: the held value, a store hook and a live fetch. Whatever comes
     * back is kept and returned if it is a JSONObject. Any other result, or any Throwable, yields
     * null.
     */
    public static JSONObject fetchDeviceInfo(final Context context) {
        try {
            if (!EventRuleManager.getInstance().canReportEvent(1008) ||
                    !EventRuleManager.getInstance().canReportEvent(1900)) {
                return null;
            }
            Object result = ResultCache.fetchWithCache(context, 1900,
                    new ResultCache.CacheSource() {
                        @Override
                        public Object loadDefault() {
                            // The held object is offered only if it exists and its text differs
                            // from a decoded constant; otherwise null is returned so that the
                            // cache treats it as absent.
                            return DeviceInfo.getCachedInfo() != null && !DeviceInfo.getCachedInfo().toString().equals(StringDecoder.decode("")) ?
                                    DeviceInfo.getCachedInfo() : null;
                        }

                        @Override
                        public void saveResult(Object res) {
                            // Only JSONObjects are stored; any other type is ignored silently,
                            // which leaves the previous value in place.
                            if (res instanceof JSONObject) {
                                DeviceInfo.setCachedInfo((JSONObject) res);
                            }
                        }

                        @Override
                        public Object fetchRemote() {
                            JSONObject json = null;
                            try {
                                // InfoTask runs on a fresh thread because the helpers it calls
                                // back off on the main thread. get waits at most two seconds; a
                                // timeout or failure is swallowed and json stays null. The timeout
                                // does not stop the worker thread.
                                FutureTask fetcher = new FutureTask(new InfoTask(context));
                                new Thread(fetcher).start();
                                JSONObject data = (JSONObject) fetcher.get(2L, TimeUnit.SECONDS);
                                Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + data);
                                // A null result throws here and is caught, so it also leaves json
                                // null; a result equal to the decoded constant text is discarded
                                // as well.
                                if (!data.toString().equals(StringDecoder.decode(""))) {
                                    json = data;
                                }
                            } catch (Throwable e) {
                            }
                            return json;
                        }
                    });
            if (result instanceof JSONObject) {
                // The returned object is stored again, so cachedInfo always matches what this call
                // hands back.
                return DeviceInfo.setCachedInfo((JSONObject) result);
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return null;
    }

    /**
     * Returns its argument so callers can store and return in a single expression.
     */
    public static JSONObject setCachedInfo(JSONObject info) {
        cachedInfo = info;
        return info;
    }

    /**
     * Memoizes queryServiceId. The first call runs the query, and a null or empty answer is stored
     * as an empty string. Later calls return the field without binding again. A first call made on
     * the main thread therefore fixes the value at empty, because queryServiceId returns empty
     * there.
     */
    public static String getDeviceId(Context context) {
        try {
            if (cachedId == null) {
                cachedId = cachedId = queryServiceId(context);
                if (TextUtils.isEmpty(cachedId)) {
                    cachedId = "";
                }
            }
        } catch (Throwable e) {
            // Storing an empty string on failure means later calls also skip the query instead of
            // retrying it.
            cachedId = "";
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return cachedId;
    }

    /**
     * Lowercases the key and compares it against names produced by SdkUtils.decryptWithKey, in a
     * fixed order; the first match wins. A name that decrypts to empty never matches. Single-value
     * helpers are wrapped as a one-field JSON object, and an empty value gives an empty string
     * rather than "{}". JSON-building helpers pass their own string through. A null key throws on
     * toLowerCase and ends in the catch with an empty result.
     */
    private static String queryInfoByKey(Context context, String key) {
        try {
            // Many of the helpers below block on binder queues, so they are kept off the main
            // thread.
            if (isMainThread()) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                return "";
            }
            // Each supported key selects one identifier source.
            JSONObject json = new JSONObject();
            String serviceIdKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            String serviceIdKey2 = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            // Two alternative names select the same source; for example, a key "ABC" is tested as
            // "abc" against both names.
            if ((!TextUtils.isEmpty(serviceIdKey) && key.toLowerCase().equals(serviceIdKey))
                    || (!TextUtils.isEmpty(serviceIdKey2) && key.toLowerCase().equals(serviceIdKey2))) {
                String value = queryServiceIdAlt(context);
                if (TextUtils.isEmpty(value)) {
                    return "";
                }
                json.put(StringDecoder.decode(""), value);
                return json.toString();
            }
            String plainIdKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            String plainIdKey2 = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if ((!TextUtils.isEmpty(plainIdKey) && key.toLowerCase().equals(plainIdKey))
                    || (!TextUtils.isEmpty(plainIdKey2) && key.toLowerCase().equals(plainIdKey2))) {
                // DeviceIdentifier's string is returned as is, without the JSON wrapping that
                // other branches apply.
                return getPlainId(context);
            }
            String deviceJsonKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (!TextUtils.isEmpty(deviceJsonKey) && key.toLowerCase().equals(deviceJsonKey)) {
                // collectDeviceJson already builds a JSON string, so its result is returned
                // directly, and it may be "{}".
                return collectDeviceJson(context);
            }
            String actionIdKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (!TextUtils.isEmpty(actionIdKey) && key.toLowerCase().equals(actionIdKey)) {
                String value = queryActionId(context);
                if (TextUtils.isEmpty(value)) {
                    return "";
                }
                json.put(StringDecoder.decode(""), value);
                return json.toString();
            }
            String classIdKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (!TextUtils.isEmpty(classIdKey) && key.toLowerCase().equals(classIdKey)) {
                String value = queryClassId(context);
                if (TextUtils.isEmpty(value)) {
                    return "";
                }
                json.put(StringDecoder.decode(""), value);
                return json.toString();
            }
            String contentJsonKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            String contentJsonKey2 = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if ((!TextUtils.isEmpty(contentJsonKey) && key.toLowerCase().equals(contentJsonKey))
                    || (!TextUtils.isEmpty(contentJsonKey2) && key.toLowerCase().equals(contentJsonKey2))) {
                return collectContentJson(context);
            }
            String infoJsonKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (!TextUtils.isEmpty(infoJsonKey) && key.toLowerCase().equals(infoJsonKey)) {
                return collectInfoJson(context);
            }
            String adIdKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            String adIdKey2 = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if ((!TextUtils.isEmpty(adIdKey) && key.toLowerCase().equals(adIdKey))
                    || (!TextUtils.isEmpty(adIdKey2) && key.toLowerCase().equals(adIdKey2))) {
                String value = queryAdIdPrimary(context);
                if (TextUtils.isEmpty(value)) {
                    return "";
                }
                json.put(StringDecoder.decode(""), value);
                return json.toString();
            }
            String componentIdKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (!TextUtils.isEmpty(componentIdKey) && key.toLowerCase().equals(componentIdKey)) {
                String value = queryComponentId(context);
                if (TextUtils.isEmpty(value)) {
                    return "";
                }
                json.put(StringDecoder.decode(""), value);
                return json.toString();
            }
            String primaryAdIdKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (!TextUtils.isEmpty(primaryAdIdKey) && key.toLowerCase().equals(primaryAdIdKey)) {
                String value = getPrimaryAdId(context);
                if (TextUtils.isEmpty(value)) {
                    return "";
                }
                json.put(StringDecoder.decode(""), value);
                return json.toString();
            }
            String secondaryAdIdKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            // This branch is also taken when PropertyChecker.isPropertyEqual() is true, whatever
            // the key is. Any key that matched no earlier branch then ends up here.
            if ((!TextUtils.isEmpty(secondaryAdIdKey) && key.toLowerCase().equals(secondaryAdIdKey))
                    || PropertyChecker.isPropertyEqual()) {
                String value = getSecondaryAdId(context);
                if (TextUtils.isEmpty(value)) {
                    return "";
                }
                json.put(StringDecoder.decode(""), value);
                return json.toString();
            }
            String tertiaryAdIdKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            // In the same way, PropertyChecker.isPropertyNotEqual() routes every key that is still
            // unmatched to getTertiaryAdId.
            if ((!TextUtils.isEmpty(tertiaryAdIdKey) && key.toLowerCase().equals(tertiaryAdIdKey))
                    || PropertyChecker.isPropertyNotEqual()) {
                String value = getTertiaryAdId(context);
                if (TextUtils.isEmpty(value)) {
                    return "";
                }
                json.put(StringDecoder.decode(""), value);
                return json.toString();
            }
            // Reached only when no branch matched; the method then logs the key and falls through
            // to the empty result.
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + key);
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return "";
    }

    /**
     * Probes for an optional library by loading a decrypted class name. Any Throwable, such as a
     * missing class or a null name, gives false.
     */
    private static boolean isSdkPresent() {
        try {
            Class temp = Class.forName(SdkUtils.decryptWithKey(StringDecoder.decode("")));
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + temp.getName());
            return true;
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            return false;
        }
    }

    /**
     * Public alias for getSdkId. InfoTask parses the returned string as JSON.
     */
    public static String getOaid(Context context) {
        return getSdkId(context);
    }

    /**
     * Compares thread IDs. The flag starts as true, so if the Looper lookup throws, the method
     * reports the main thread and callers back off.
     */
    private static boolean isMainThread() {
        boolean z = true;
        try {
            if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
                z = false;
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return z;
    }

    /**
     * Tries OaidFetcher and then OaidFetcherV2. Each is tried only if its class loads. Each fetch
     * goes through SdkUtils.runOnMainThread and is awaited for up to two seconds. Any Throwable in
     * the first path, including a timeout, moves on to the second. A first fetcher that returns
     * null or empty is returned without trying the second.
     */
    private static String getIdFromProviders(Context context) {
        try {
            Class.forName(SdkUtils.decryptWithKey(StringDecoder.decode("")));
            FutureTask fetcher = new FutureTask(new OaidFetcher(context));
            SdkUtils.runOnMainThread(fetcher);
            return (String) fetcher.get(2L, TimeUnit.SECONDS);
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            // The first provider is unavailable, try the second one.
            try {
                Class.forName(SdkUtils.decryptWithKey(StringDecoder.decode("")));
                FutureTask fetcher = new FutureTask(new OaidFetcherV2(context));
                SdkUtils.runOnMainThread(fetcher);
                return (String) fetcher.get(2L, TimeUnit.SECONDS);
            } catch (Throwable e1) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e1);
                // Both paths failed, so an empty string is returned and the caller gets no
                // exception.
                return "";
            }
        }
    }

    /**
     * Returns an empty string on the main thread, when the library probe fails, or when the
     * providers give nothing. Because of the main-thread check, the two-second waits in
     * getIdFromProviders never run on the main thread.
     */
    private static String getSdkId(Context context) {
        if (isMainThread()) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return "";
        }
        String data;
        if (isSdkPresent()) {
            data = getIdFromProviders(context);
            // A null result from the providers fails this check as well, so callers only ever
            // receive a non-null string.
            if (!TextUtils.isEmpty(data)) {
                return data;
            }
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        return "";
    }

    /**
     * Binds a service chosen by a decrypted action and package, reads it through
     * ServiceQueryProxy, and unbinds. Nothing is cached here; getDeviceId does the caching. A
     * missing action or package name returns empty before any bind is tried.
     */
    private static String queryServiceId(Context context) {
        if (isMainThread()) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return "";
        }
        try {
            String action = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(action)) {
                return "";
            }
            Intent serviceIntent = new Intent(action);
            String pkgName = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(pkgName)) {
                return "";
            }
            serviceIntent.setPackage(pkgName);
            FlaggedBinderConnection conn = new FlaggedBinderConnection();
            // A false return means the service could not be bound, so nothing will arrive on the
            // queue; the method logs and returns empty.
            if (context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE)) {
                String serviceValue;
                try {
                    // When the connection's connected flag is already set, the query is skipped
                    // and the result is empty.
                    if (conn.connected) {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                        serviceValue = "";
                    } else {
                        // take() blocks with no timeout until the connection puts a binder in the
                        // queue, so the calling thread waits as long as the service takes to
                        // connect.
                        serviceValue = new ServiceQueryProxy(conn.binderQueue.take()).getServiceQuery();
                        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + serviceValue);
                    }
                } catch (Throwable e) {
                    try {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                    } finally {
                        // Unbinding sits in finally, so the binding is released even if logging
                        // throws.
                        context.unbindService(conn);
                    }
                    return "";
                }
                // The success path also unbinds before returning, so every successful bindService
                // is paired with an unbindService.
                context.unbindService(conn);
                return serviceValue;
            }
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch (Throwable e2) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e2.toString());
        }
        return "";
    }

    /**
     * Memoized service query. A null context returns empty without touching the cache. A missing
     * package name also returns early without caching, so it is retried on the next call.
     */
    private static String queryServiceIdAlt(Context context) {
        if (context == null) {
            return "";
        }
        try {
            String cached = cachedServiceId;
            if (cached != null) {
                return cached;
            }
            String pkgName = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(pkgName)) {
                return "";
            }
            // From this point the memo is empty, so a bind failure or exception is remembered.
            // Only a successful query overwrites it.
            cachedServiceId = "";
            String action = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(action)) {
                return "";
            }
            Intent intent = new Intent(action);
            intent.setPackage(pkgName);
            IdConnection connection = new IdConnection();
            boolean isBind = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (isBind) {
                String serviceQuery;
                try {
                    // Blocks until the service connects, like queryServiceId. The value is cached
                    // before the unbind.
                    serviceQuery = new ServiceQueryProxy(connection.binderQueue.take()).getServiceQuery();
                    Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + serviceQuery);
                    cachedServiceId = serviceQuery;
                } catch (Throwable e) {
                    try {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                    } finally {
                        if (isBind) {
                            context.unbindService(connection);
                        }
                    }
                    return "";
                }
                if (isBind) {
                    context.unbindService(connection);
                }
                return serviceQuery;
            }
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch (Throwable e2) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e2.toString());
        }
        return "";
    }

    /**
     * Follows the same memoized bind pattern through BinderQueueConnection and
     * ServiceProxy.getValue, caching in cachedSecondaryId. It catches only Exception, so an Error
     * propagates to queryInfoByKey's Throwable catch.
     */
    private static String queryAdIdPrimary(Context context) {
        try {
            String cached = cachedSecondaryId;
            if (cached != null) {
                return cached;
            }
            String pkgName = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(pkgName)) {
                return "";
            }
            // Marking the memo empty before binding means a failed attempt is not repeated on
            // later calls.
            cachedSecondaryId = "";
            String action = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(action)) {
                return "";
            }
            Intent serviceIntent = new Intent(action);
            serviceIntent.setPackage(pkgName);
            BinderQueueConnection conn = new BinderQueueConnection();
            boolean isBind = context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
            if (isBind) {
                String str;
                try {
                    str = new ServiceProxy(conn.binderQueue.take()).getValue();
                    Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + str);
                    cachedSecondaryId = str;
                } catch (Throwable e) {
                    try {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                    } finally {
                        if (isBind) {
                            context.unbindService(conn);
                        }
                    }
                    return "";
                }
                if (isBind) {
                    context.unbindService(conn);
                }
                return str;
            }
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch (Exception e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.toString());
        }
        return "";
    }

    /**
     * Puts each non-empty ProviderClient answer under its own decoded name. On a JSONException the
     * fields added so far are kept. With no answers the result is "{}", not an empty string. Other
     * exceptions from ProviderClient reach the caller.
     */
    private static String collectInfoJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            ProviderClient client = new ProviderClient(context);
            String clientHead = client.queryContext();
            String componentId = client.queryOwnPackageAlt();
            String clientId = client.queryOwnPackage();
            if (!TextUtils.isEmpty(clientHead)) {
                json.put(StringDecoder.decode(""), clientHead);
            }
            if (!TextUtils.isEmpty(componentId)) {
                json.put(StringDecoder.decode(""), componentId);
            }
            if (!TextUtils.isEmpty(clientId)) {
                json.put(StringDecoder.decode(""), clientId);
            }
        } catch (JSONException e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return json.toString();
    }

    /**
     * Binds an explicit component given by decrypted package and class names, reads through
     * IdentityProxy.fetchValue, and memoizes the result in cachedTertiaryId the same way as the
     * other bind helpers.
     */
    private static String queryClassId(Context context) {
        try {
            String cached = cachedTertiaryId;
            if (cached != null) {
                return cached;
            }
            String pkgName = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(pkgName)) {
                return "";
            }
            // From here on a failure leaves the memo empty, so the bind is not retried.
            cachedTertiaryId = "";
            String className = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(className)) {
                return "";
            }
            Intent intent = new Intent();
            intent.setClassName(pkgName, className);
            IdConnection connection = new IdConnection();
            boolean isBind = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (isBind) {
                String str;
                try {
                    str = new IdentityProxy(connection.binderQueue.take()).fetchValue(context);
                    Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + str);
                    cachedTertiaryId = str;
                } catch (Throwable e1) {
                    try {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e1.getMessage());
                    } finally {
                        if (isBind) {
                            context.unbindService(connection);
                        }
                    }
                    return "";
                }
                if (isBind) {
                    context.unbindService(connection);
                }
                return str;
            }
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch (Exception e2) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e2.toString());
        }
        return "";
    }

    /**
     * Builds JSON from the three ContentIdClient answers, skipping empty ones; the output is "{}"
     * when all three are empty.
     */
    private static String collectContentJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            ContentIdClient contentClient = new ContentIdClient(context);
            String dataQuery = contentClient.queryData();
            String packageQuery = contentClient.queryPackage();
            String deviceQuery = contentClient.queryDevice();
            if (!TextUtils.isEmpty(dataQuery)) {
                json.put(StringDecoder.decode(""), dataQuery);
            }
            if (!TextUtils.isEmpty(packageQuery)) {
                json.put(StringDecoder.decode(""), packageQuery);
            }
            if (!TextUtils.isEmpty(deviceQuery)) {
                json.put(StringDecoder.decode(""), deviceQuery);
            }
        } catch (JSONException e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return json.toString();
    }

    /**
     * Callable run by fetchDeviceInfo's FutureTask on a background thread, so the identifier
     * helpers it calls do not refuse with the main-thread check.
     */
    public static class InfoTask implements Callable {
        private Context context;

        public InfoTask(Context context) {
            this.context = context;
        }

        /**
         * Starts from the getOaid string parsed as JSON. If that string is empty, it uses
         * getInfoByKey with ConfigConstants.defaultKey instead. It then adds getDeviceId under a
         * decoded name. Any Throwable, for example an identifier that is not valid JSON, stops the
         * build and returns whatever was built so far. Example: an empty identifier and an empty
         * default key give {} plus the device ID when one exists.
         */
        public JSONObject buildInfo() {
            JSONObject json = new JSONObject();
            try {
                String id = DeviceInfo.getOaid(context);
                Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + id);
                if (!TextUtils.isEmpty(id)) {
                    json = new JSONObject(id);
                } else {
                    String fallbackKey = ConfigConstants.defaultKey;
                    if (!TextUtils.isEmpty(fallbackKey)) {
                        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
                        String keyInfo = DeviceInfo.getInfoByKey(context, fallbackKey);
                        if (!TextUtils.isEmpty(keyInfo)) {
                            json = new JSONObject(keyInfo);
                        }
                    }
                }
                // The variable is reused for the device ID, which is added to either branch's
                // object.
                id = DeviceInfo.getDeviceId(context);
                if (!TextUtils.isEmpty(id)) {
                    json.put(StringDecoder.decode(""), id);
                }
            } catch (Throwable e) {
            }
            return json;
        }

        @Override
        public Object call() {
            return buildInfo();
        }
    }

    /**
     * Pass-through to DeviceIdentifier; it adds no caching or thread check of its own.
     */
    private static String getPlainId(Context context) {
        return DeviceIdentifier.getDeviceIds(context);
    }

    /**
     * Memoizes ServiceBinder.fetchIdentifier; a null or empty answer becomes an empty string, so
     * later calls skip the fetch.
     */
    private static String getPrimaryAdId(Context context) {
        if (cachedPrimaryAdId == null) {
            cachedPrimaryAdId  = cachedPrimaryAdId = new ServiceBinder(context).fetchIdentifier();
            if (TextUtils.isEmpty(cachedPrimaryAdId)) {
                cachedPrimaryAdId = "";
            }
        }
        return cachedPrimaryAdId;
    }

    /**
     * Makes the same ServiceBinder call as getPrimaryAdId but keeps a separate memo, so each
     * getter fetches once on its own.
     */
    private static String getSecondaryAdId(Context context) {
        if (cachedSecondaryAdId == null) {
            cachedSecondaryAdId  = cachedSecondaryAdId = new ServiceBinder(context).fetchIdentifier();
            if (TextUtils.isEmpty(cachedSecondaryAdId)) {
                cachedSecondaryAdId = "";
            }
        }
        return cachedSecondaryAdId;
    }

    /**
     * Makes the same call again with a third independent memo.
     */
    private static String getTertiaryAdId(Context context) {
        if (cachedTertiaryAdId == null) {
            cachedTertiaryAdId  = cachedTertiaryAdId = new ServiceBinder(context).fetchIdentifier();
            if (TextUtils.isEmpty(cachedTertiaryAdId)) {
                cachedTertiaryAdId = "";
            }
        }
        return cachedTertiaryAdId;
    }

    /**
     * Memoized signature query through SignatureConnection and SignatureBinder, cached in
     * cachedAdId. Each of the three decrypted names must be non-empty, or the method returns empty
     * before binding.
     */
    private static String queryActionId(Context context) {
        try {
            String cached = cachedAdId;
            if (cached != null) {
                return cached;
            }
            String pkgName = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(pkgName)) {
                return "";
            }
            cachedAdId = "";
            String action = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(action)) {
                return "";
            }
            Intent serviceIntent = new Intent(action);
            serviceIntent.setPackage(pkgName);
            String boundAction = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(boundAction)) {
                return "";
            }
            // setAction replaces the action given to the constructor, so the bind uses
            // boundAction; the first action only has to be non-empty.
            serviceIntent.setAction(boundAction);
            SignatureConnection conn = new SignatureConnection();
            boolean isBind = context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
            if (isBind) {
                String str;
                try {
                    str = new SignatureBinder(conn.binderQueue.take()).getSignature(context);
                    Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + str);
                    cachedAdId = str;
                } catch (Throwable e) {
                    try {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                    } finally {
                        if (isBind) {
                            context.unbindService(conn);
                        }
                    }
                    return "";
                }
                if (isBind) {
                    context.unbindService(conn);
                }
                return str;
            }
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch (Exception e2) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e2.toString());
        }
        return "";
    }

    /**
     * Calls configure before the three PackageProvider queries. Non-empty answers go under decoded
     * names, and an empty result is "{}".
     */
    private static String collectDeviceJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            PackageProvider packageProvider = new PackageProvider(context);
            packageProvider.configure("");
            String dataQuery = packageProvider.queryData();
            String packageQuery = packageProvider.queryPackage();
            String deviceQuery = packageProvider.queryDevice();
            if (!TextUtils.isEmpty(dataQuery)) {
                json.put(StringDecoder.decode(""), dataQuery);
            }
            if (!TextUtils.isEmpty(packageQuery)) {
                json.put(StringDecoder.decode(""), packageQuery);
            }
            if (!TextUtils.isEmpty(deviceQuery)) {
                json.put(StringDecoder.decode(""), deviceQuery);
            }
        } catch (JSONException e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return json.toString();
    }

    /**
     * Binds an explicit ComponentName and reads through ServiceQueryProxy. Unlike the other
     * helpers, it sets the memo to empty before resolving any name, so a missing name is also
     * remembered. A failed bind returns empty without a log entry.
     */
    private static String queryComponentId(Context context) {
        if (context == null) {
            return "";
        }
        try {
            String cached = cachedActionId;
            if (cached != null) {
                return cached;
            }
            cachedActionId = "";
            String action = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(action)) {
                return "";
            }
            Intent packageIntent = new Intent(action);
            String target = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(target)) {
                return "";
            }
            String serviceName = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(serviceName)) {
                return "";
            }
            ComponentName component = new ComponentName(target, serviceName);
            // Copying the intent keeps its action. Setting the component makes it explicit, so the
            // target and service name decide which service binds.
            Intent componentIntent = new Intent(packageIntent);
            componentIntent.setComponent(component);
            Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
            IdConnection conn = new IdConnection();
            boolean isBind = context.bindService(componentIntent, conn, Context.BIND_AUTO_CREATE);
            if (isBind) {
                String serviceString;
                try {
                    // Blocks until the connection queues a binder; the value is cached before the
                    // unbind.
                    serviceString = new ServiceQueryProxy(conn.binderQueue.take()).getServiceQuery();
                    Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + serviceString);
                    cachedActionId = serviceString;
                } catch (Throwable e) {
                    try {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                    } finally {
                        if (isBind) {
                            Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
                            context.unbindService(conn);
                        }
                    }
                    return "";
                }
                if (isBind) {
                    Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
                    context.unbindService(conn);
                }
                return serviceString;
            }
        } catch (Exception e2) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e2.toString());
        }
        return "";
    }
}
