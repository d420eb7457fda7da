/*
 * Routes the app's bridged messages and events into local storage and uploads, and keeps an
 * install-attribution state. handleMessage and dispatchBundle drive the TimeTracker, and
 * handleIntent records a scheme and query parameter from one matching deep link. The send paths
 * (handleEvent, handleSetting, onStart, syncPrefs and the others) feed sendAsync, which merges
 * config and validates the payload off the calling thread. It then either caches a simple report
 * in cachedEvents or, once first-start data exists, flushes that cache and forwards or queues a
 * full report in pendingEvents. Both queues mirror their contents to newline-separated files
 * through FileCache and are read back lazily under cacheLock and pendingLock, while writeLock
 * orders the stored one-off reports.
 */
package cn.jiguang.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import obfuscator.runtime.strings.StringDecoder;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import cn.jiguang.common.AppInfo;
import cn.jiguang.log3.Logger2;
import cn.jiguang.common.FileCache;
import cn.jiguang.common.PermissionChecker;
import cn.jiguang.common.PrefsStore;
import cn.jiguang.common.ReportBuilder;
import cn.jiguang.common.TimeTracker;
import cn.jiguang.config3.ConfigStore;
import cn.jiguang.model2.ReportItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceController {
    /**
     * Guards cachedEvents and its file; addCachedEvent and reset take it before touching either.
     */
    private static final Object cacheLock = new Object();
    /**
     * Events cached before first-start data exists; null means "not loaded yet", so the next
     * addCachedEvent reloads it from the file.
     */
    private static JSONArray cachedEvents = null;
    /**
     * Guards pendingEvents and its file; taken by queuePending and reset.
     */
    private static final Object pendingLock = new Object();
    /**
     * Full reports waiting for a batched upload; null until queuePending first loads them from the
     * file.
     */
    private static JSONArray pendingEvents = null;
    /**
     * Set only by onStart on a first launch, so a non-zero value marks this process as the first
     * run; buildCommonInfo turns it into a 0/1 flag.
     */
    private static long firstRunTime = 0L;
    /**
     * Process start time in milliseconds, set once by onStart; zero means onStart has not accepted
     * a call yet.
     */
    private static long startTime = 0L;
    /**
     * Written by disable and enableSdk and copied into every common-info block as 1 or 0.
     */
    public static boolean enabled = true;
    /**
     * Orders writeReport against flushCached so a stored one-off report is not rewritten while it
     * is being sent and cleared.
     */
    private static final Object writeLock = new Object();
    /**
     * Becomes true once handleIntent accepts a link, and nothing shown resets it, so later links
     * are ignored and sendToServer is unblocked.
     */
    private static boolean ready = false;
    /**
     * Scheme of the accepted link, null until handleIntent sets ready.
     */
    private static String scheme;
    /**
     * Query parameter value of the accepted link, null until handleIntent sets ready.
     */
    private static String queryParam;

    /**
     * Turns an incoming message bundle into a feedback bundle and passes it to dispatchBundle with
     * isHostFeedback false; the return value is always null. Unknown class names produce no
     * feedback and nothing is dispatched.
     */
    public static Object handleMessage(Context context, Bundle data) {
        if (data == null) return null;
        String className = data.getString(StringDecoder.decode(""));
        String method = data.getString(StringDecoder.decode(""));

        int cookie = data.getInt(StringDecoder.decode(""));
        Bundle feedback = null;
        // The tracker tag joins the method with the cookie, so the same method from two callers,
        // say cookies 7 and 8, yields two separate tags.
        String key = method + StringDecoder.decode("") + cookie;

        Intent intent = (Intent) data.getParcelable(StringDecoder.decode(""));
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + className);
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + method);
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + intent);

        // The first two branches also run handleIntent on the carried Intent before building
        // feedback; the first adds a third string field as well.
        if (StringDecoder.decode("").equals(className)) {
            handleIntent(context, intent);
            feedback = new Bundle();
            feedback.putString(StringDecoder.decode(""), StringDecoder.decode(""));
            feedback.putString(StringDecoder.decode(""), key);
            feedback.putString(StringDecoder.decode(""), StringDecoder.decode(""));
        } else if (StringDecoder.decode("").equals(className)) {
            handleIntent(context, intent);
            feedback = new Bundle();
            feedback.putString(StringDecoder.decode(""), StringDecoder.decode(""));
            feedback.putString(StringDecoder.decode(""), key);
        } else if (StringDecoder.decode("").equals(className)) {
            feedback = new Bundle();
            feedback.putString(StringDecoder.decode(""), StringDecoder.decode(""));
            feedback.putString(StringDecoder.decode(""), key);
        } else if (StringDecoder.decode("").equals(className)) {
            feedback = new Bundle();
            feedback.putString(StringDecoder.decode(""), StringDecoder.decode(""));
            feedback.putString(StringDecoder.decode(""), key);
            JSONObject obj = new JSONObject();
            try {
                obj.put(StringDecoder.decode(""), method);
            } catch (Throwable ignored) {
            }
            feedback.putString(StringDecoder.decode(""), obj.toString());
        }
        // feedback is null only when no branch matched.
        if (null != feedback) {
            dispatchBundle(context, feedback, false);
        }
        return null;
    }

    /**
     * Picks one TimeTracker operation from the bundle's method field and applies it to the
     * bundle's tag; an unknown method does nothing, and any exception is swallowed so callers
     * always get null.
     */
    public static Object dispatchBundle(Context context, Bundle feedback, boolean isHostFeedback) {
        try {
            String method = feedback.getString(StringDecoder.decode(""));
            String tag = feedback.getString(StringDecoder.decode(""));
            // Only the start operation reads the class-name field, and only the report operation
            // reads and parses the extra JSON.
            if (StringDecoder.decode("").equals(method)) {
                String className = feedback.getString(StringDecoder.decode(""));
                TimeTracker.getInstance().start(className, tag);
            } else if (StringDecoder.decode("").equals(method)) {
                TimeTracker.getInstance().touch(tag);
            } else if (StringDecoder.decode("").equals(method)) {
                TimeTracker.getInstance().pause(tag);
            } else if (StringDecoder.decode("").equals(method)) {
                String extra = feedback.getString(StringDecoder.decode(""));
                JSONObject info = parseJson(extra);
                TimeTracker.getInstance().report(context, isHostFeedback, tag, info);
            } else if (StringDecoder.decode("").equals(method)) {
                TimeTracker.getInstance().cancel(tag);
            } else if (StringDecoder.decode("").equals(method)) {
                TimeTracker.getInstance().clear();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Builds the envelope shared by both report shapes: app key, device id, action, current time,
     * a fresh random UUID and the common-info block. On an exception it logs and returns whatever
     * fields were already put.
     */
    private static JSONObject buildBaseInfo(Context context, int action, boolean startFlag) {
        JSONObject base = new JSONObject();
        try {
            long appKey = IdProvider.getAppKey(context);
            String deviceId = PrefsStore.getDeviceId(context);
            base.put(StringDecoder.decode(""), appKey);
            base.put(StringDecoder.decode(""), deviceId);
            base.put(StringDecoder.decode(""), action);
            base.put(StringDecoder.decode(""), System.currentTimeMillis());
            // A new UUID on every call, so two reports built from the same inputs still differ in
            // this field.
            base.put(StringDecoder.decode(""), UUID.randomUUID());
            JSONObject commonInfo = buildCommonInfo(context, startFlag);
            base.put(StringDecoder.decode(""), commonInfo);
        } catch (Throwable ignored) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""), ignored);
        }
        return base;
    }

    /**
     * Returns a new object holding base's fields overlaid by fromExtra's, so fromExtra wins on key
     * clashes; neither input is changed because both are copied by reparsing their text. Example:
     * base {a:1,b:2} with fromExtra {b:3} gives {a:1,b:3}. A null or unparsable input counts as
     * empty.
     */
    public static JSONObject mergeJson(JSONObject fromExtra, JSONObject base) {
        JSONObject finalJso;
        if (base == null) {
            finalJso = new JSONObject();
        } else {
            try {
                finalJso = new JSONObject(base.toString());
            } catch (Throwable T) {
                finalJso = new JSONObject();
            }
        }
        JSONObject extraJso;
        if (fromExtra == null) {
            extraJso = new JSONObject();
        } else {
            try {
                extraJso = new JSONObject(fromExtra.toString());
            } catch (Throwable T) {
                extraJso = new JSONObject();
            }
        }
        // A key whose put fails is skipped and the rest are still copied.
        Iterator<String> it = extraJso.keys();
        while (it.hasNext()) {
            String oneKey = it.next();
            try {
                finalJso.put(oneKey, extraJso.get(oneKey));
            } catch (Throwable T) {
            }
        }
        return finalJso;
    }

    /**
     * Nests the tag and the custom object in one entry object and stores it in base under a fixed
     * key, replacing any earlier entry there. Failures are swallowed, so base can be left without
     * the entry.
     */
    private static void putEntry(int action, String tag, JSONObject custom, JSONObject base) {
        try {
            JSONObject entry = new JSONObject();
            entry.put(StringDecoder.decode(""), tag);
            entry.put(StringDecoder.decode(""), custom);
            base.put(StringDecoder.decode(""), entry);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends one fixed tag with an empty payload through the normal async send path.
     */
    public static void notifyStart(Context context) {
        sendDirect(context, StringDecoder.decode(""), new JSONObject());
    }

    /**
     * Stores a one-off report synchronously through writeReport; it sends nothing, and tags other
     * than the two that writeReport knows are ignored.
     */
    public static void reportEvent(Context context, int action, String what, JSONObject custom, boolean startFlag) {
        writeReport(context, action, what, custom, startFlag);
    }



    /**
     * Accepts at most one deep link per process: the link must carry the query parameter, a scheme
     * and one specific host, and first-start data must already exist. Only then does it record the
     * scheme and parameter, set ready and forward a full report.
     */
    public static void handleIntent(Context context, Intent intent) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + intent);
        // Once ready is set, every later intent is ignored, so the first accepted link's scheme
        // and parameter stay in place.
        if (ready) return;
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + uri);
        if (uri != null) {
            // A link without the query parameter, scheme or host returns quietly before the host
            // is compared.
            String paramStr = uri.getQueryParameter(StringDecoder.decode(""));
            if (paramStr == null) {
                return;
            }

            String s = uri.getScheme();
            if (s == null) {
                return;
            }
            String host = uri.getHost();
            if (host == null) {
                return;
            }
            if (StringDecoder.decode("").equals(host)) {
                Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + intent);
                long firstStartTime = PrefsStore.getFirstStartTime(context);
                long firstRunTime = PrefsStore.getFirstRunTime(context);

                // The two stored times are added only to test that at least one is positive; this
                // is the same test as hasPendingData.
                long now = firstStartTime + firstRunTime;
                if (now > 0) {
                    // ready is set before the async task runs, because sendToServer returns at
                    // once while ready is false.
                    ready = true;
                    queryParam = paramStr;
                    scheme = s;
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + queryParam);
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + scheme);
                    // The full report uses action 0 and an empty custom object, and is forwarded
                    // directly rather than queued.
                    IdProvider.runAsync(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject extra = buildFullReport(context, 0, StringDecoder.decode(""), new JSONObject(),false);
                            forwardEvent(context, extra);
                        }
                    });
                } else {
                    Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
                }
            }

        }
    }

    /**
     * Like handleSetting, but keys listed in specialKeys may use the reserved prefix.
     */
    public static void handleSettingWithKeys(Context context, Bundle data, Set<String> specialKeys) {
        String tag = data.getString(StringDecoder.decode(""));
        String extra = data.getString(StringDecoder.decode(""));
        JSONObject info = parseJson(extra);
        checkAndSend(context, tag, info, specialKeys);
    }

    public static void addEvent(Context context, String key, JSONObject data) {
        addCachedEvent(context, key, data);
    }

    /**
     * Rejects the whole setting if any key, after trimming, starts with the reserved prefix and is
     * not listed in specialKeys (null lists none), or if the trimmed tag starts with it; otherwise
     * sends it with action 1. The membership test uses the untrimmed key, so " k" is not matched
     * by an entry "k".
     */
    private static void checkAndSend(Context context, String tag, JSONObject info, Set<String> specialKeys) {
        Iterator<String> keys = info.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.trim().startsWith(StringDecoder.decode("")) && (specialKeys == null || !specialKeys.contains(key))) {
                Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        }
        if (tag.trim().startsWith(StringDecoder.decode(""))) {
            Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        // Action 1 marks setting reports; all other sends in this class use 0.
        sendAsync(context, 1, tag, info, false);
    }

    private static void sendReport(Context context, String tag, JSONObject custom, boolean startFlag) {
        sendAsync(context, 0, tag, custom, startFlag);
    }

    /**
     * Wraps a batch of events in an upload envelope of two constant fields, the app version name,
     * the device tag and the array, then hands it to IdProvider.upload; errors are swallowed and
     * the batch is not kept for retry.
     */
    private static void sendArray(Context context, JSONArray array) {
        JSONObject jso = new JSONObject();
        try {
            jso.put(StringDecoder.decode(""), StringDecoder.decode(""));
            jso.put(StringDecoder.decode(""), StringDecoder.decode(""));
            jso.put(StringDecoder.decode(""), IdProvider.getVersionName(context));
            String dId = PrefsStore.getDeviceTag(context);
            jso.put(StringDecoder.decode(""), dId);
            jso.put(StringDecoder.decode(""), array);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + jso);
            IdProvider.upload(context, jso);
        } catch (Throwable ignored) {
        }
    }

    public static void forwardEvent(Context context, JSONObject info) {
        sendToServer(context, info);
    }

    /**
     * Writes a snapshot of every LocalDataCache entry's value, keyed by entry key, into base under
     * a nested content key, and saves the cache's JSON form through ConfigSyncManager on every
     * call.
     */
    private static void fillTags(Context context, JSONObject custom, JSONObject base) {
        try {
            JSONObject content = new JSONObject();
            JSONObject tags = new JSONObject();
            // Values come from each ReportItem's getValue, so the tag map mirrors the cache at the
            // moment the event is built or flushed.
            for (Map.Entry<String, ReportItem> entry : LocalDataCache.getInstance(context).getEntries()) {
                tags.put(entry.getKey(), entry.getValue().getValue());
            }

            ConfigSyncManager.saveConfig(context, LocalDataCache.getInstance(context).entriesToJson().toString());
            content.put(StringDecoder.decode(""), tags);
            base.put(StringDecoder.decode(""), content);
        } catch (Throwable t) {
        }
    }

    /**
     * Starts the session clock once, in the main process only; synchronized so two concurrent
     * first calls cannot both pass the startTime check.
     */
    public synchronized static void onStart(Context context, boolean isSubProcess) {
        // A repeat call returns here, so startTime keeps its first value and the first-launch
        // event is sent at most once per process.
        if (0L != startTime) {
            return;
        }
        if (isSubProcess) {
            return;
        }
        // The main process is recognised by its process name equalling the package name.
        if (!context.getPackageName().equals(IdProvider.getProcessName(context))) {
            // not the main process then quit
            return;
        }
        startTime = System.currentTimeMillis();
        // The flag is cleared before sending, so a crash during the send does not cause a second
        // first-launch event on the next start.
        if (PrefsStore.isFirstLaunch(context)) {
            firstRunTime = System.currentTimeMillis();
            PrefsStore.setFirstLaunch(context, false);
            sendDirect(context, StringDecoder.decode(""), new JSONObject());
        }
        return;
    }

    /**
     * Reports whether handleIntent has accepted a link; only true after that.
     */
    public static boolean isReady() {
        return ready;
    }

    // tags that are never put into the event queues
    private static boolean checkAndTruncateKey(String key) {
        // Both checks are exact, case-sensitive string matches.
        if (StringDecoder.decode("").equals(key)) {
            return true;
        }
        if (StringDecoder.decode("").equals(key)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the event must be dropped; may also shorten one over-long value in content
     * in place.
     */
    public static boolean checkAndTruncate(String key, JSONObject content) {
        return truncateEntries(key, content);
    }

    public static String getScheme() {
        return scheme;
    }

    /**
     * Reads a file written as "\n"-prefixed JSON lines back into an array. The leading newline
     * makes the first element empty, which the isEmpty check skips; lines that fail to parse are
     * skipped too. Null input gives an empty array.
     */
    private static JSONArray parseLines(String lines) {
        JSONArray jsa = new JSONArray();
        if (lines == null) {
            return jsa;
        }
        String[] content = lines.split("\n");
        if (content != null) {
            for (int i = 0; i < content.length; i++) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + i + StringDecoder.decode("") + content[i]);
                try {
                    if (!TextUtils.isEmpty(content[i])) {
                        jsa.put(new JSONObject(content[i]));
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return jsa;
    }

    /**
     * Full report: base envelope plus the LocalDataCache tag snapshot plus the entry.
     */
    public static JSONObject buildFullReport(Context context, int action, String tag, JSONObject custom, boolean startFlag) {
        return buildWithCommon(context, action, tag, custom, startFlag);
    }

    /**
     * Builds the shared device block, preferring the ServiceBridge's JSON and falling back to
     * buildDeviceInfo, then adds the first-run flag, the enabled flag, seconds since onStart and
     * the device tag. Errors are logged and the partly filled block is returned.
     */
    public static JSONObject buildCommonInfo(Context context, boolean startFlag) {
        JSONObject commonInfo = new JSONObject();
        try {
            String source;
            String reason;
            ServiceBridge bridge = ServiceBridge.getInstance(context);
            // If the bridge is available but returns null, the block starts empty and still gets
            // the four session fields.
            if (bridge.isAvailable()) {
                JSONObject bridgeInfo = bridge.getJsonInfo();
                if (bridgeInfo != null) {
                    commonInfo = bridgeInfo;
                }
                source = StringDecoder.decode("");
                reason = StringDecoder.decode("") + commonInfo;
            } else {
                JSONObject basicInfo = buildDeviceInfo(context, startFlag);
                if (basicInfo != null) {
                    commonInfo = basicInfo;
                }
                source = StringDecoder.decode("");
                reason = StringDecoder.decode("") + commonInfo;
            }
            Logger2.debug(source, reason);

            int firstRun = firstRunTime == 0L ? 0 : 1;
            commonInfo.put(StringDecoder.decode(""), firstRun);
            commonInfo.put(StringDecoder.decode(""), enabled ? 1 : 0);
            // Whole seconds by integer division: a startTime of 1,000,000 ms and a current time of
            // 1,065,500 ms give 65.
            commonInfo.put(StringDecoder.decode(""), (System.currentTimeMillis() - startTime) / 1000);
            String sdkant = PrefsStore.getDeviceTag(context);
            commonInfo.put(StringDecoder.decode(""), sdkant);
        } catch (Throwable ignored) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""), ignored);
        }
        return commonInfo;
    }

    /**
     * Clears enabled before sending, so this send's own common block already reports 0.
     */
    public static void disable(Context context) {
        enabled = false;
        sendDirect(context, StringDecoder.decode(""), new JSONObject());
    }

    /**
     * Reads a tag and JSON extra from the bundle and applies the reserved-prefix rules with no
     * exempt keys.
     */
    public static void handleSetting(Context context, Bundle data) {
        String tag = data.getString(StringDecoder.decode(""));
        String extra = data.getString(StringDecoder.decode(""));
        JSONObject info = parseJson(extra);
        checkAndSend(context, tag, info, null);
    }

    /**
     * Adds a full report to the batched pending queue; see queuePending for when it is uploaded.
     */
    public static void queueEvent(Context context, String key, JSONObject data) {
        queuePending(context, key, data);
    }

    /**
     * A non-null event is appended as one "\n"-prefixed line of the pending file; null is passed
     * on to writePendingEvents, which queuePending does right after a batch upload.
     */
    private static void writeFileEntry(Context context, JSONObject toCache) {
        String cacheLine = null;
        if (toCache != null) {
            cacheLine = toCache.toString();
        }
        // cacheLine is null exactly when toCache is null.
        if (cacheLine != null) {
            FileCache.appendPendingEvent(context, "\n" + cacheLine);
        } else {
            FileCache.writePendingEvents(context, cacheLine);
        }

    }

    /**
     * Enforces a 256-character limit. An over-long event key or member key returns true so the
     * event is dropped. For the first value whose text exceeds 256, the value is shortened in
     * place and false is returned at once, so later values are never checked.
     */
    private static boolean truncateEntries(String key, JSONObject base) {
        Iterator<String> it = base.keys();
        // The key check runs before any member is looked at.
        if (key.length() > 256) {
            Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + key);
            return true;
        }
        while (it.hasNext()) {
            String oneKey = it.next();
            if (oneKey.length() > 256) {
                Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + oneKey);
                return true;
            }
            Object oneValue = base.opt(oneKey);
            if (String.valueOf(oneValue).length() > 256) {
                // For arrays only the over-long elements are shortened; short elements are kept as
                // they are, in the same order.
                if (oneValue instanceof JSONArray) {
                    JSONArray ja = (JSONArray) oneValue;
                    JSONArray nja = new JSONArray();
                    for (int i = 0; i < ja.length(); i++) {
                        Object temp = ja.opt(i);
                        if (String.valueOf(temp).length() > 256) {
                            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + temp);
                            // substring(0, 257) keeps 257 characters: a 300-character element
                            // becomes its first 257.
                            temp = String.valueOf(temp).substring(0, 257);
                        }
                        nja.put(temp);
                    }
                    try {
                        base.put(oneKey, nja);
                    } catch (Throwable t) {
                    }
                } else {
                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + oneValue);
                    try {
                        base.put(oneKey, String.valueOf(oneValue).substring(0, 257));
                    } catch (Throwable t) {
                    }
                }
                // Returns after the first shortened value, so a second over-long value later in
                // the object stays unshortened.
                return false;
            }
        }
        return false;
    }

    public static String getQueryParam() {
        return queryParam;
    }

    /**
     * Simple report: base envelope plus the entry, without the tag snapshot.
     */
    public static JSONObject buildSimpleReport(Context context, int action, String tag, JSONObject custom, boolean startFlag) {
        return buildSimple(context, action, tag, custom, startFlag);
    }

    /**
     * Collects app and device identifiers into a new object. startFlag true skips the advertising
     * id, token, phone fields and location, so start-time reports carry only the basic set. Any
     * exception is logged and ends collection, returning the fields gathered so far.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean startFlag) {
        JSONObject target;
        target = new JSONObject();
        try {
            int pid = IdProvider.getPid(context);
            target.put(StringDecoder.decode(""), pid);
            String packageName = IdProvider.getPackageName(context);
            target.put(StringDecoder.decode(""), packageName);
            boolean userPresent = IdProvider.isUserPresent(context);
            target.put(StringDecoder.decode(""), userPresent ? 1 : 0);
            int versionCode = AppInfo.getVersionCode(context);
            target.put(StringDecoder.decode(""), versionCode);
            target.put(StringDecoder.decode(""), ServiceBridge.getInstance(context).getStringInfo());
            String imei = IdProvider.getImei(context);
            target.put(StringDecoder.decode(""), imei);
            String appKey = cn.jiguang.codec.AppMetaUtils.getAppKey(context);
            target.put(StringDecoder.decode(""), appKey);
            String versionName = IdProvider.getVersionName(context);
            target.put(StringDecoder.decode(""), versionName);

            // All fields in this block come from IdProvider calls; a missing phone field defaults
            // to an empty string.
            if (!startFlag) {
                String googleAdId = IdProvider.getGoogleAdId(context);
                target.put(StringDecoder.decode(""), googleAdId);
                String token = IdProvider.getToken(context);
                target.put(StringDecoder.decode(""), token);

                JSONObject number = IdProvider.getPhoneInfo(context);
                if (number != null) {
                    target.put(StringDecoder.decode(""), number.optString(StringDecoder.decode(""), ""));
                    target.put(StringDecoder.decode(""), number.optString(StringDecoder.decode(""), ""));
                    target.put(StringDecoder.decode(""), number.optString(StringDecoder.decode(""), ""));
                    target.put(StringDecoder.decode(""), number.optString(StringDecoder.decode(""), ""));
                    target.put(StringDecoder.decode(""), number.optString(StringDecoder.decode(""), ""));

                    String geo = number.optString(StringDecoder.decode(""), "");
                    String[] geoArr = geo.split(StringDecoder.decode(""));
                    // The combined field is stored as two fields only when the split gives exactly
                    // two parts; otherwise neither is written.
                    if (2 == geoArr.length) {
                        target.put(StringDecoder.decode(""), geoArr[0]);
                        target.put(StringDecoder.decode(""), geoArr[1]);
                    }
                    target.put(StringDecoder.decode(""), number.optString(StringDecoder.decode(""), ""));
                    target.put(StringDecoder.decode(""), number.optString(StringDecoder.decode(""), ""));
                    target.put(StringDecoder.decode(""), number.optString(StringDecoder.decode(""), ""));
                }

                Bundle geoInfo = IdProvider.getLocation(context);
                if (geoInfo != null) {
                    boolean hasLat = geoInfo.containsKey(StringDecoder.decode(""));
                    boolean hasLon = geoInfo.containsKey(StringDecoder.decode(""));
                    if (hasLat && hasLon) {
                        target.put(StringDecoder.decode(""), geoInfo.getDouble(StringDecoder.decode("")));
                        target.put(StringDecoder.decode(""), geoInfo.getDouble(StringDecoder.decode("")));
                    }
                    if (geoInfo.containsKey(StringDecoder.decode(""))) {
                        target.put(StringDecoder.decode(""), geoInfo.getString(StringDecoder.decode("")));
                    }
                }
            }
            // These two constant fields are written on every call, before the optional runtime
            // block.
            target.put(StringDecoder.decode(""), StringDecoder.decode(""));
            target.put(StringDecoder.decode(""), StringDecoder.decode(""));
            String manifestInfo = AppInfo.getRuntimeValue();
            // The three runtime fields are added only when AppInfo returns a value.
            if (manifestInfo != null) {
                target.put(StringDecoder.decode(""), StringDecoder.decode(""));
                target.put(StringDecoder.decode(""), StringDecoder.decode(""));
                target.put(StringDecoder.decode(""), manifestInfo);
            }
        } catch (Throwable e) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""), e);
        }
        return target;
    }


    /**
     * Never returns null: null or malformed text gives an empty object, and the parse error is
     * logged with the raw text.
     */
    private static JSONObject parseJson(String extra) {
        JSONObject info;
        if (extra == null) {
            info = new JSONObject();
        } else {
            try {
                info = new JSONObject(extra);
            } catch (Throwable ignored) {
                Logger2.error(StringDecoder.decode(""), "" + extra, ignored);
                info = new JSONObject();
            }
        }
        return info;
    }

    /**
     * Sends one fixed tag with startFlag true, which makes sendAsync cache a simple report instead
     * of flushing.
     */
    public static void reportNow(Context context) {
        sendReport(context, StringDecoder.decode(""), new JSONObject(), true);
    }

    /**
     * Sends an app event from the bundle's tag and JSON extra without the reserved-prefix checks
     * that handleSetting applies.
     */
    public static void handleEvent(Context context, Bundle data) {
        String tag = data.getString(StringDecoder.decode(""));
        String extra = data.getString(StringDecoder.decode(""));
        JSONObject info = parseJson(extra);
        sendDirect(context, tag, info);
    }

    /**
     * Action 0 and startFlag false: the common path for ordinary events.
     */
    private static void sendDirect(Context context, String tag, JSONObject custom) {
        sendAsync(context, 0, tag, custom, false);
    }

    /**
     * Cached-event counterpart of writeFileEntry: appends one "\n"-prefixed line, or writes an
     * empty string to the cached file when toCache is null, which addCachedEvent does after a
     * flush.
     */
    private static void writeFile(Context context, JSONObject toCache) {
        String toCacheStr = null;
        if (toCache != null) {
            toCacheStr = toCache.toString();
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + toCacheStr);
        if (toCacheStr != null) {
            FileCache.appendCachedEvent(context, "\n" + toCacheStr);
        } else {
            FileCache.writeCachedEvents(context, "");
        }
    }

    /**
     * Bridge entry point that returns the ready flag boxed; the context and bundle are not read.
     */
    public static Object checkReady(Context c, Bundle data) {
        return ready;
    }

    /**
     * Adds the app key and device id to the event itself and returns the same object; failures
     * leave it unchanged.
     */
    private static JSONObject addIdentity(Context context, JSONObject event) {
        try {
            long appKey = IdProvider.getAppKey(context);
            String id = PrefsStore.getDeviceId(context);
            event.put(StringDecoder.decode(""), appKey);
            event.put(StringDecoder.decode(""), id);
        } catch (Throwable T) {
        }
        return event;
    }

    /**
     * Sets enabled before sending, so this send's common block already reports 1.
     */
    public static void enableSdk(Context context) {
        enabled = true;
        sendDirect(context, StringDecoder.decode(""), new JSONObject());
    }


    /**
     * Main send path, run off the calling thread. It merges server config, stored extra info and
     * custom, with custom winning, then drops oversized or invalid payloads. It stores a one-off
     * report if the tag calls for it, and either flushes caches and forwards or queues a full
     * report, or caches a simple report until first-start data exists.
     */
    private static void sendAsync(final Context context, final int action, final String tag, final JSONObject custom, final boolean startFlag) {
        IdProvider.runAsync(new Runnable() {
            @Override
            public void run() {
                // The report-disabled check runs inside the task, so it uses the setting at run
                // time rather than at call time.
                if (PrefsStore.isReportDisabled(context)) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
                // merge config
                JSONObject configFromServer = ConfigStore.getInstance().getConfig(context);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + configFromServer);
                JSONObject extraInfo = ConfigStore.getInstance().loadExtraInfo(context);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + extraInfo);
                // Order matters: extraInfo overrides the server config, then custom overrides
                // both, so a key in all three takes custom's value.
                JSONObject server2Local = mergeJson(extraInfo, configFromServer);
                JSONObject local2Server = mergeJson(custom, server2Local);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + tag);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + local2Server);
                // Counts top-level keys only: 501 keys drop the event, 500 pass.
                if (local2Server.length() > 500) {
                    Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
                // Runs after merging, so limits apply to config-supplied values too, and a
                // shortened value is shortened in local2Server.
                if (checkAndTruncate(tag, local2Server)) {
                    return;
                }
                // Read before writeReport so the branch below uses the state from before this
                // event.
                boolean hasCached = ServiceController.hasData(context);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + hasCached + StringDecoder.decode("") + startFlag + StringDecoder.decode("") + tag);
                // Only two tags are stored here; for every other tag this is a no-op.
                writeReport(context, action, tag, local2Server, startFlag);
                // Before first-start data exists, or on start-time sends, events go to the cached
                // queue as simple reports. After it exists, each send first flushes that cache.
                if (hasCached && !startFlag) {
                    // flush cache
                    addEvent(context, null, null);
                    // Events whose tag is not in LocalDataCache are dropped after the flush, so
                    // only tags known to the cache reach the server.
                    if (!LocalDataCache.getInstance(context).hasTag(tag)) {
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + tag);
                        return;
                    }
                    // Until a link has set ready, full reports wait in the pending queue rather
                    // than going out immediately.
                    if (ServiceController.isReady()) {
                        JSONObject extra = buildFullReport(context, action, tag, local2Server, startFlag);
                        forwardEvent(context, extra);
                    } else {
                        JSONObject extra = buildFullReport(context, action, tag, local2Server, startFlag);
                        queueEvent(context, tag, extra);
                    }
                } else {
                    // The simple report has no tag snapshot; fillEvent adds one when
                    // addCachedEvent flushes it later.
                    JSONObject extra = buildSimpleReport(context, action, tag, local2Server, startFlag);
                    addEvent(context, tag, extra);
                }
            }
        });
    }

    /**
     * Appends a full report to the pending queue and its file, then uploads the whole queue once
     * enough time or events have built up. All of this runs under pendingLock, so the add, flush
     * and upload cannot interleave with reset.
     */
    private static void queuePending(Context context, String key, JSONObject data) {
        synchronized (pendingLock) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + data);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + pendingEvents);
            // Lazy load: the first call after start or after a flush reads the file back, so
            // events survive a process restart.
            if (pendingEvents == null) {
                pendingEvents = loadPending(context);
                if (pendingEvents == null) {
                    pendingEvents = new JSONArray();
                }
            }
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + pendingEvents.length());
            // Excluded keys skip the queue, but the flush and upload checks below still run.
            if (!checkAndTruncateKey(key)) {
                pendingEvents.put(data);
                writeFileEntry(context, data);
            }
            // Sends any stored one-off reports before the queue itself; this takes writeLock while
            // pendingLock is held.
            flushCached(context);
            // Example: three queued events and a last send 12 seconds ago go out now; with a send
            // 4 seconds ago they wait until 50 are queued or more than 10 seconds have passed. The
            // 50 is a trigger, not a cap, so one upload can carry more.
            long lastSend = PrefsStore.getLastSendTime(context);
            long time = System.currentTimeMillis() - lastSend;
            // send after 10 seconds or once 50 events are queued
            if (pendingEvents.length() > 0 && (time > 10 * 1000 || pendingEvents.length() >= 50)) {
                // The queue and file are cleared and the time updated right after sendArray,
                // whether or not the upload succeeded.
                sendArray(context, pendingEvents);
                pendingEvents = new JSONArray();
                writeFileEntry(context, null);
                PrefsStore.updateLastSendTime(context);
            }
        }
    }

    /**
     * Applies a config command from the bundle's method field to ConfigStore; a null bundle, null
     * method or unknown method does nothing, and the result is always null.
     */
    public static Object handleCommand(Context context, Bundle data) {
        if (data == null) return null;
        String method = data.getString(StringDecoder.decode(""));
        if (method == null) return null;
        if (StringDecoder.decode("").equals(method)) {
            ConfigStore.getInstance().addConfig(context, data);
            return null;
        } else if (StringDecoder.decode("").equals(method)) {
            ConfigStore.getInstance().resetConfig(context, data);
            return null;
        } else if (StringDecoder.decode("").equals(method)) {
            ConfigStore.getInstance().removeEntry(context, data);
            return null;
        }
        return null;
    }

    /**
     * Completes a stored simple report for upload: adds the current tag snapshot and rewrites the
     * entry from its stored tag and custom object. If the entry object is missing, the event is
     * returned unchanged.
     */
    private static JSONObject fillEvent(Context context, JSONObject event) {
        try {
            // The entry is the one putEntry wrote when the report was built.
            JSONObject base = event.getJSONObject(StringDecoder.decode(""));
            JSONObject beforeCustom = base.optJSONObject(StringDecoder.decode(""));
            fillTags(context, beforeCustom, event);
            String tag = base.optString(StringDecoder.decode(""));
            int action = base.optInt(StringDecoder.decode(""));
            // Rewriting the entry replaces it with an equal-content object under the same key.
            putEntry(action, tag, beforeCustom, event);
        } catch (Throwable t) {
        }
        return event;
    }

    /** Drops the queued and cached events, in memory and in their files. */
    public static void reset(Context context) {
        // The locks are taken one after another, not together, so a queue may be refilled between
        // the two clears.
        synchronized (pendingLock) {
            pendingEvents = new JSONArray();
            FileCache.writePendingEvents(context, "");
        }
        synchronized (cacheLock) {
            cachedEvents = new JSONArray();
            FileCache.writeCachedEvents(context, "");
        }
    }

    /**
     * Public wrapper that re-checks the notification permission state.
     */
    public static void refresh(Context context) {
        syncPrefs(context);
    }

    /**
     * Stores at most one report per known tag for a later flushCached: one tag keeps a simple
     * report in a file, another keeps a full report in preferences. A later call with the same tag
     * overwrites the earlier one, and other tags are ignored.
     */
    private static void writeReport(Context context, int action, String tag, JSONObject custom, boolean startFlag) {
        synchronized (writeLock) {
            // The simple report gets its tag snapshot at flush time through fillEvent.
            if (StringDecoder.decode("").equals(tag)) {
                JSONObject forCache = buildSimple(context, action, tag, custom, startFlag);
                FileCache.saveSimpleReport(context, forCache.toString());
            } else if (StringDecoder.decode("").equals(tag)) {
                JSONObject complete = buildWithCommon(context, action, tag, custom, startFlag);
                PrefsStore.saveFullReport(context, complete.toString());
            }
        }
    }

    /**
     * With data, appends one simple report to the cached queue and its file. With null data,
     * flushes: stored one-off reports first, then every cached event whose tag is in
     * LocalDataCache, uploaded in batches of 50, after which both file and memory are cleared.
     */
    private static void addCachedEvent(Context context, String key, JSONObject data) {
        synchronized (cacheLock) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + data);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + cachedEvents);
            long start = System.currentTimeMillis();
            // Lazy load from the file; the load time is logged at info level.
            if (cachedEvents == null) {
                cachedEvents = loadCached(context);
                if (cachedEvents == null) {
                    cachedEvents = new JSONArray();
                }
                long temp = System.currentTimeMillis();
                Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + (temp - start));
            }
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + cachedEvents.toString().length());
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + cachedEvents.length());
            if (data != null) {
                // Over 1000 cached events, new ones are discarded; the check is before the add, so
                // the queue can reach 1001.
                if (cachedEvents.length() > 1000) {
                    // over load, quit
                    Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
                // Excluded keys are neither kept in memory nor written to the file.
                if (!checkAndTruncateKey(key)) {
                    cachedEvents.put(data);
                    writeFile(context, data);
                }
                long temp = System.currentTimeMillis();
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + (temp - start));
            } else {
                // null request flush
                flushCached(context);
                JSONObject item;
                JSONArray toSend = new JSONArray();
                // Each event is checked and completed separately: unparsable entries and unknown
                // tags are skipped, and because the caches are cleared afterwards, skipped events
                // are not kept.
                for (int i = 0; i < cachedEvents.length(); i++) {
                    item = cachedEvents.optJSONObject(i);
                    if (item == null) continue;
                    try {
                        JSONObject base = item.getJSONObject(StringDecoder.decode(""));
                        String eventTag = base.optString(StringDecoder.decode(""));
                        if (!LocalDataCache.getInstance(context).hasTag(eventTag)) {
                            // skip this event
                            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + eventTag);
                            continue;
                        }
                    } catch (Throwable ignored) {
                        continue;
                    }
                    // Identity and tags are added at flush time, so they reflect the current app
                    // key, device id and cache contents rather than those at caching time.
                    item = addIdentity(context, item);
                    item = fillEvent(context, item);
                    toSend.put(item);
                    // Example: 120 sendable events go out as batches of 50, 50 and then 20 after
                    // the loop.
                    if (toSend.length() == 50) {
                        sendArray(context, toSend);
                        toSend = new JSONArray();
                    }
                }
                if (toSend.length() > 0) {
                    sendArray(context, toSend);
                    toSend = new JSONArray();
                }
                // clear file cache
                writeFile(context, null);
                // clear memory cache
                cachedEvents = null;
                long temp = System.currentTimeMillis();
                Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + (temp - start));
                return;
            }
        }
    }

    /**
     * Full report builder; fillTags and putEntry failures are swallowed, so the base envelope is
     * returned even without them.
     */
    private static JSONObject buildWithCommon(Context context, int action, String tag, JSONObject custom, boolean startFlag) {

        // fill in base common fields
        JSONObject base = buildBaseInfo(context, action, startFlag);

        try {
            // fillTags also saves the LocalDataCache snapshot through ConfigSyncManager on every
            // full report.
            fillTags(context, custom, base);

            putEntry(action, tag, custom, base);
        } catch (Throwable ignored) {

        }
        return base;
    }

    /**
     * Sends one of two tags when the notification-enabled state differs from the stored one, and
     * stores the new state first. Equal states send nothing, so repeated calls with no change are
     * cheap.
     */
    public static void syncPrefs(Context context) {

        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        int now = PermissionChecker.checkNotificationEnabled(context);
        // -1 is the default when nothing is stored, so the first call sends whenever the checker
        // returns any other value.
        int pre = PrefsStore.getIntValue(context, -1);
        if (now == pre) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + now);
            return;
        }
        PrefsStore.setIntValue(context, now);
        JSONObject custom = new JSONObject();
        try {
            custom.put(StringDecoder.decode(""), System.currentTimeMillis());
        } catch (Throwable T) {
        }
        // A value of 1 selects the first tag; every other value selects the second. The payload
        // holds only the current time.
        sendDirect(context, 1 == now ? StringDecoder.decode("") : StringDecoder.decode(""), custom);
    }


    /**
     * Uploads one event through ReportBuilder in an envelope that also carries the accepted link's
     * scheme and query parameter; it does nothing until ready is set. The reply is only logged,
     * and errors are swallowed.
     */
    private static void sendToServer(final Context context, final JSONObject event) {
        // Checked on the caller's thread before scheduling, so events forwarded before a link is
        // accepted are discarded here.
        if (!ready) {
            return;
        }
        IdProvider.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jso = new JSONObject();
                    jso.put(StringDecoder.decode(""), StringDecoder.decode(""));
                    jso.put(StringDecoder.decode(""), StringDecoder.decode(""));
                    jso.put(StringDecoder.decode(""), IdProvider.getVersionName(context));
                    String dId = PrefsStore.getDeviceTag(context);
                    jso.put(StringDecoder.decode(""), dId);
                    JSONArray array = new JSONArray();
                    jso.put(StringDecoder.decode(""), array);
                    // The scheme and parameter are read when the task runs; they are set once by
                    // handleIntent and not changed afterwards.
                    jso.put(StringDecoder.decode(""), ServiceController.getScheme());
                    jso.put(StringDecoder.decode(""), ServiceController.getQueryParam());
                    jso.put(StringDecoder.decode(""), IdProvider.getVersionName(context));
                    array.put(event);
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + jso);
                    String replyBack = ReportBuilder.report(context, jso);
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + replyBack);
                } catch (Throwable t) {
                }
            }
        });
    }

    /**
     * Simple report builder: the base envelope plus the entry, without the tag snapshot.
     */
    private static JSONObject buildSimple(Context context, int action, String tag, JSONObject custom, boolean startFlag) {
        // fill in base common fields
        JSONObject base = buildBaseInfo(context, action, startFlag);

        try {
            putEntry(action, tag, custom, base);
        } catch (Throwable ignored) {

        }

        return base;
    }

    /**
     * True once either first-start or first-run time stored in PrefsStore is positive; sendAsync
     * uses this to choose between caching and flushing.
     */
    public static boolean hasData(Context context) {
        return hasPendingData(context);
    }

    private static boolean hasPendingData(Context context) {
        long firstStartTime = PrefsStore.getFirstStartTime(context);
        long firstRunTime = PrefsStore.getFirstRunTime(context);

        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + firstStartTime);
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + firstRunTime);
        // Example: stored times of 0 and 0 give false; 0 and 1,700 give true.
        return (firstStartTime + firstRunTime > 0);
    }

    /**
     * Sends the two stored one-off reports written by writeReport, each as a one-element batch,
     * when their tag is known to LocalDataCache, then clears the one it sent. A report whose tag
     * is not yet known stays stored for a later flush. Does nothing before first-start data
     * exists.
     */
    private static void flushCached(Context c) {
        // Holds writeLock so writeReport cannot store a new report between the read and the clear
        // below.
        synchronized (writeLock) {
            if (!hasPendingData(c)) {
                // quick skip
                return;
            }
            // The simple report from FileCache, stored without identity or tag snapshot, so both
            // are added before sending.
            String firstStartTimeStr = FileCache.getSimpleReport(c);
            if (!TextUtils.isEmpty(firstStartTimeStr)) {
                if (!LocalDataCache.getInstance(c).hasTag(StringDecoder.decode(""))) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                } else {
                    try {
                        JSONObject report = new JSONObject(firstStartTimeStr);
                        report = addIdentity(c, report);
                        report = fillEvent(c, report);
                        JSONArray temp = new JSONArray();
                        temp.put(report);
                        sendArray(c, temp);
                    } catch (Throwable t) {
                    }
                    // Cleared even when parsing or sending failed, so a malformed stored report is
                    // dropped rather than retried forever.
                    FileCache.saveSimpleReport(c, null);
                }
            }
            // The full report from PrefsStore already holds identity and tags, so it is sent as
            // stored.
            firstStartTimeStr = PrefsStore.getFullReport(c);
            if (!TextUtils.isEmpty(firstStartTimeStr)) {
                if (!LocalDataCache.getInstance(c).hasTag(StringDecoder.decode(""))) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                } else {
                    try {
                        JSONObject report = new JSONObject(firstStartTimeStr);
                        JSONArray temp = new JSONArray();
                        temp.put(report);
                        sendArray(c, temp);
                    } catch (Throwable t) {
                    }
                    // As above, cleared whether or not the send succeeded.
                    PrefsStore.saveFullReport(c, null);
                }
            }
        }
    }

    /**
     * Both loaders read the whole file and parse it with parseLines, so a missing or empty file
     * yields an empty array rather than null.
     */
    private static JSONArray loadPending(Context c) {
        String content = FileCache.readPendingEvents(c);
        return parseLines(content);
    }

    private static JSONArray loadCached(Context c) {
        String content = FileCache.readCachedEvents(c);
        return parseLines(content);
    }
}
