/*
 * Builds, encrypts and uploads JSON report payloads, and writes them to cache files when they
 * cannot go out at once. The public entry points turn their input into a JSONArray of non-empty
 * objects, wrap it with a header from buildHeader, and split it into size-limited chunks before
 * each chunk reaches sendReportTagged. That method gzips and AES-encrypts the payload. Small
 * payloads with allowed tags go to ReportDispatcher; all others are posted by sendBytes to each
 * URL from collectTargets until one succeeds. In the keyed batch path, a PendingReport writes the
 * chunk to a cache file on a private handler thread 500 ms after it is scheduled, and cancelTask
 * drops that entry once the send succeeds. The shared static state is the pendingTasks map, the
 * handler, and the flags cacheEnabled, preferNew and testOverride.
 */
package cn.jiguang.remote2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.api.ReportCallBack;
import cn.jiguang.dispatch.ReportDispatcher;
import cn.jiguang.internal.ActionManager;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log3.Logger2;
import cn.jiguang.report6.ConfigConstants;

import obfuscation.strings.decoder.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportSender {
    /**
     * Used by buildTokenWith in place of the hashed stored string when defaultMode is true.
     */
    private static final String salt = cn.jiguang.dispatch2.ByteStringDecoder.decode(new byte[]{});
    /**
     * Default task key passed by sendReport, meaning no pending task is tracked. toSet also uses
     * it in place of a missing id.
     */
    private static String emptyString = "";
    /**
     * Appended by sendBytes to every target URL that does not already end with it.
     */
    private static String suffix = StringDecoder.decode("");
    public static JSONObject extras = null;
    /**
     * When false, canSendBatch always returns false, so every payload is posted directly through
     * sendBytes instead of going to the dispatcher.
     */
    public static boolean cacheEnabled = true;
    /**
     * Maps each batch task key to its PendingReport. scheduleTask fills it, PendingReport.execute
     * records the written file in it, and cancelTask removes entries.
     */
    private static ConcurrentHashMap<String, PendingReport> pendingTasks = new ConcurrentHashMap();
    /**
     * Created at class load on the thread started by createLooper; it runs the delayed
     * PendingReport writes.
     */
    private static Handler handler = new Handler(createLooper());
    /**
     * Becomes the only upload target, and only when JCoreManager.isTestEnv() is true and this
     * value is non-empty.
     */
    public static String testOverride = "";
    /**
     * Chooses which of the two host forms collectTargets keeps from the stored host list.
     */
    public static boolean preferNew = true;

    // Writes the payload to a cache file when the delayed task runs and records the file on the pending entry.
    public static class PendingReport extends cn.jiguang.tasks.TaskCallback {
        public Context context;
        public String key;
        public String path;
        public JSONObject payload;
        /**
         * Stays null until execute has written the cache file; cancelTask deletes it only when it
         * is set.
         */
        public File file;
        /**
         * Time of construction. cancelTask compares it with a 500 ms threshold to decide whether
         * the delayed write may already have run.
         */
        public long startTime;

        public PendingReport(Context context,String key,String path,JSONObject payload) {
            this.context = context;
            this.key = key;
            this.path = path;
            this.payload = payload;
            this.startTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void execute() {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("")+key+StringDecoder.decode(""));
            file = CacheManager.writeCacheFile(context,path,payload,true);
            if (file != null) {
                // Looks the entry up again by key. If cancelTask has already removed the key, get
                // returns null, and the file is written but not recorded in the map.
                PendingReport pending = (PendingReport) ReportSender.getPendingTasks().get(key);
                if (pending != null) {
                    pending.file = file;
                    ReportSender.getPendingTasks().replace(key, pending);
                }
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("")+key+StringDecoder.decode("")+path+StringDecoder.decode("")+file.getAbsolutePath());
            }
        }

    }

    /**
     * Same as sendReportTagged with no task key. On success the given file is deleted, and for any
     * result other than 1 it is unmarked in the finally block.
     */
    public static int sendReport(Context context, Set<String> tags, JSONObject payload, File fallbackFile, ReportCallBack callback) {
        return sendReportTagged(context, tags, payload, fallbackFile, callback, emptyString);
    }

    /**
     * Result codes: -1 for an empty payload, a failed encryption or any throwable; -2 when there
     * is no network; 1 when the payload was handed to the dispatcher; otherwise whatever sendBytes
     * returns (0 means success).
     */
    public static int sendReportTagged(Context context, Set<String> tags, JSONObject payload, File fallbackFile, ReportCallBack callback, String taskKey) {
        int resultCode = 0;

        try {
            if (payload != null && payload.length() != 0) {
                if (!cn.jiguang.util2.DeviceInfo.isNetworkConnected(context)) {
                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                    resultCode = -2;
                } else {
                    // Gzips first and uses IV mode 2. The pair holds the ciphertext and the key
                    // index used.
                    Pair<byte[], Integer> encryptedPair = encryptPayload(payload.toString(), true, 2);
                    if (encryptedPair != null && encryptedPair.first != null && encryptedPair.first.length != 0) {
                        byte[] encryptedBytes = encryptedPair.first;
                        int method = encryptedPair.second;
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("")+ encryptedBytes.length);

                        // Small payloads go through the dispatcher and return 1 right away; the
                        // callback is not invoked here for that case.
                        if (canSendBatch(tags, encryptedBytes.length)) {
                            ReportDispatcher.DispatchTask task = ReportDispatcher.getInstance().createTask(context, payload, encryptedBytes, method, fallbackFile, tags, callback, taskKey);
                            ReportDispatcher.getInstance().dispatch(context, task);
                            // the dispatcher reports the outcome itself
                            resultCode = 1;
                            return resultCode;
                        } else {
                            // Direct path: sendBytes tries each target in order and returns on the
                            // first success.
                            resultCode = sendBytes(context, encryptedBytes, method, tags);
                            if (resultCode == 0) {
                                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("")+cn.jiguang.util2.JsonUtils.toPrettyString(payload));
                                // With a task key, success cancels the delayed cache write.
                                // Without one, the file passed in is deleted because it is no
                                // longer needed.
                                if (!TextUtils.isEmpty(taskKey)) {
                                    cancelTask(taskKey);
                                } else {
                                    cn.jiguang.util2.FileUtils.deleteFile(fallbackFile);
                                }
                            }

                            return resultCode;
                        }
                    } else {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                        resultCode = -1;
                        return resultCode;
                    }
                }
            } else {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                resultCode = -1;
                return resultCode;
            }
        } catch (Throwable t) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t);
            resultCode = -1;
        } finally {
            // This block also runs after the returns inside try and sees the resultCode assigned
            // there. Code 1 skips both the unmark and the callback.
            if (resultCode != 1) {
                if (TextUtils.isEmpty(taskKey)) {
                    CacheManager.unmarkFile(fallbackFile);
                }

                if (callback != null) {
                    callback.onFinish(resultCode);
                }
            }
        }

        return resultCode;
    }

    /**
     * Returns 0 on the first target that answers 0. Returns -2 when there are no targets, or when
     * a response is -3, in which case the cache dirs for the current version are deleted and no
     * further targets are tried. Returns -1 after every target has failed or been skipped.
     */
    private static int sendBytes(Context context, byte[] payload, int compressFlag, Set<String> tags) {
        Set<String> targets = collectTargets(context, tags);
        if (targets != null && !targets.isEmpty()) {
            // Tag set rendered once for use in the log lines below.
            String prety = StringDecoder.decode("") + tags;

            for (String url : targets) {
                String logTag;
                String logMessage;
                if (!TextUtils.isEmpty(url)) {
                    // from Android 9 on only targets with the secure prefix are used
                    if (Build.VERSION.SDK_INT < 28 || url.startsWith(ConfigConstants.SCHEME_PREFIX)) {
                        if (!url.endsWith(suffix)) {
                            url = url + suffix;
                        }

                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + prety + StringDecoder.decode("") + url);
                        // The encrypted bytes and the key index from encryptPayload are passed on
                        // unchanged, together with two fixed arguments.
                        HttpResult response = HttpSender.postBytes(context, url, payload, compressFlag, 3, 1);
                        int code = response.getCode();
                        if (code == -3) {
                            CacheManager.deleteCacheDirs(context, new String[]{cn.jiguang.report4.ReportHelper.getVersion(context)});
                            return -2;
                        }

                        // Both -1 and any other non-zero code lead to the next target; they differ
                        // only in what is logged.
                        if (code != -1) {
                            if (code == 0) {
                                return 0;
                            }
                            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + prety + StringDecoder.decode(""));
                            continue;
                        }

                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + prety + StringDecoder.decode("") + response.getMessage());
                        continue;
                    }

                    // Reached only for a non-empty URL that the API level check rejected.
                    logTag = StringDecoder.decode("");
                    logMessage = StringDecoder.decode("");
                } else {
                    logTag = StringDecoder.decode("");
                    logMessage = StringDecoder.decode("");
                }

                Logger2.warn(logTag, logMessage);
            }

            return -1;
        } else {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return -2;
        }
    }

    /**
     * Encodes the string with a decoded charset name, optionally gzips it, and encrypts it with
     * the key chosen by AesCipher.randomKeyIndex and an IV chosen by modeFlag. Any failure,
     * including a modeFlag other than 1 or 2, returns null, which sendReportTagged turns into -1.
     */
    private static Pair<byte[], Integer> encryptPayload(String payload, boolean gzipFlag, int modeFlag) {
        byte[] data;
        try {
            data = payload.getBytes(StringDecoder.decode(""));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        if (gzipFlag) {
            try {
                data = cn.jiguang.util2.GeneralUtils.gzip(data);
            } catch (IOException e) {
                return null;
            }
        }
        int keyVersion = cn.jiguang.crypto.AesCipher.randomKeyIndex();
        String key = cn.jiguang.crypto.AesCipher.getKey(keyVersion);
        String iv;
        switch (modeFlag) {
            case 1:
                iv = StringDecoder.decode("");
                break;
            case 2:
                iv = StringDecoder.decode("");
                break;
            default:
                return null;
        }

        try {
            byte[] result = cn.jiguang.crypto.AesCipher.encrypt(data, key, iv, true);
            // The second element is the key index, not a compression setting; callers pass it on
            // as the method or compressFlag argument.
            return new Pair(result, keyVersion);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the hashed stored string rather than the salt.
     */
    public static String buildToken(Context context, String input, String extra) {
        return buildTokenWith(context, input, extra, false);
    }

    /**
     * Returns null when input is empty, when the stored long is 0, or when the combined hash is
     * blank. Otherwise it returns Base64 of the stored id, the hash and extra, joined with a
     * decoded separator.
     */
    public static String buildTokenWith(Context context, String input, String extra, boolean defaultMode) {
        if (TextUtils.isEmpty(input)) {
            return null;
        } else {
            long storedId = cn.jiguang.cache3.PreferenceStore.getValue(context, cn.jiguang.cache3.ConfigItem.longForced()).longValue();
            if (storedId == 0L) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return null;
            } else {
                String value;
                if (defaultMode) {
                    value = salt;
                } else {
                    value = cn.jiguang.cache3.PreferenceStore.getValue(context, cn.jiguang.cache3.ConfigItem.stringForcedSyncedAlt());
                    // Prefers the synced string and falls back to the other stored string when the
                    // synced one is empty; the chosen value is then hashed to hex.
                    String source = TextUtils.isEmpty(value) ? cn.jiguang.cache3.PreferenceStore.getValue(context, cn.jiguang.cache3.ConfigItem.stringForcedAlt()) : value;
                    value = cn.jiguang.util2.StringUtils2.hashStringToHex(source);
                }

                String raw = storedId + value + input;
                // Hashes the concatenation of the stored id, the salt or hashed value, and the
                // input, in that order; changing the order changes every token.
                value = cn.jiguang.util2.StringUtils2.hashOrSelf(raw);
                if (cn.jiguang.util2.StringUtils2.isBlank(value)) {
                    return null;
                } else {
                    String plain = storedId + StringDecoder.decode("") + value + StringDecoder.decode("") + extra;
                    String encoded = null;

                    try {
                        // Flag 10 is Base64.URL_SAFE (8) plus Base64.NO_WRAP (2). getBytes uses
                        // the platform default charset.
                        encoded = Base64.encodeToString(plain.getBytes(), 10);
                    } catch (Exception e) {
                        Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
                    }

                    // Null if encoding threw.
                    return encoded;
                }
            }
        }
    }

    /**
     * Any throwable, including from key lookup, yields null.
     */
    public static String decryptPrimary(String data) {
        try {
            String key = cn.jiguang.crypto.CryptoKeys.primaryKey();
            String iv = cn.jiguang.crypto.CryptoKeys.primaryIv;
            return cn.jiguang.crypto.AesCipher.decrypt(data, key, iv);
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
    }

    // Walks the items from the last to the first and groups them into chunks of at most softLimit bytes,
    // stopping once hardLimit bytes have been taken in total.
    private static ArrayList<JSONArray> splitByLimit(JSONArray arr, int softLimit, int hardLimit) {
        // Example with softLimit 40960 and item sizes [30000, 20000, 15000]: walking backwards,
        // 15000 and 20000 fit in one chunk (35000). Adding 30000 would make 65000, so that chunk
        // is emitted and 30000 starts a new one. The result is two chunks, each with its items in
        // reverse order.
        ArrayList result = new ArrayList();
        if (arr != null && arr.length() != 0) {
            // A single item is returned without measuring it, even if it is larger than either
            // limit.
            if (arr.length() == 1) {
                result.add(arr);
                return result;
            } else {
                int totalSize = 0;
                int chunkSize = 0;
                JSONArray chunk = new JSONArray();

                for(int idx = arr.length() - 1; idx >= 0; --idx) {
                    JSONObject item = arr.optJSONObject(idx);

                    try {
                        int itemSize = cn.jiguang.util2.JsonUtils.getByteLength(item);
                        // Items that measure 0 bytes are skipped and do not count towards either
                        // total.
                        if (itemSize != 0) {
                            int newTotal = totalSize + itemSize;
                            // Stops at the first item that would exceed the total, so the earliest
                            // items in the array are the ones dropped. Smaller items before it are
                            // not tried.
                            if (newTotal > hardLimit) {
                                break;
                            }

                            int newChunkSize = chunkSize + itemSize;
                            if (newChunkSize > softLimit) {
                                // Prevents adding an empty chunk when the very first item is
                                // already larger than softLimit; such an item forms a chunk of its
                                // own.
                                if (chunk.length() > 0) {
                                    result.add(chunk);
                                }
                                chunk = new JSONArray();
                                chunk.put(item);
                                chunkSize = itemSize;
                            } else {
                                chunk.put(item);
                                chunkSize = newChunkSize;
                            }
                            totalSize = newTotal;
                        }
                    } catch (Throwable t) {
                        // An item whose size cannot be measured is skipped and leaves both totals
                        // unchanged.
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t);
                    }
                }

                if (chunk.length() > 0) {
                    result.add(chunk);
                }

                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * The LinkedHashSet keeps insertion order and drops duplicates, so sendBytes tries
     * config-matched tags first, then the prefixed flag, then the stored hosts.
     */
    public static LinkedHashSet<String> collectTargets(Context context, Set<String> input) {
        LinkedHashSet result = new LinkedHashSet();
        String flag = getTestEnvTag();
        // When the test tag differs from this decoded constant, it becomes the only target and the
        // remote config and stored hosts are ignored.
        if (!StringDecoder.decode("").equals(flag)) {
            result.add(flag);
            return result;
        } else {
            // Reloads the remote config and asks it which entries match the requested tag set;
            // null or empty matches are skipped.
            Set<String> tags = RemoteConfig.getInstance().refresh(context).matchTags(input);
            if (tags != null) {
                Iterator<String> temp = tags.iterator();

                while(temp.hasNext()) {
                    String tag = temp.next();
                    if (!TextUtils.isEmpty(tag)) {
                        result.add(tag);
                    }
                }
            }

            String prefix = ConfigConstants.SCHEME_PREFIX;
            if (!TextUtils.isEmpty(flag)) {
                result.add(prefix + flag);
            }

            String hosts = cn.jiguang.cache3.PreferenceStore.getValue(context, cn.jiguang.cache3.ConfigItem.stringForcedByFlag(true));
            if (!TextUtils.isEmpty(hosts)) {
                // preferNew decides which of the two host kinds is used
                for (String host : hosts.split(StringDecoder.decode(""))) {
                    if (cn.jiguang.util2.StringUtils2.matchesFormat(host)) {
                        if (!preferNew) {
                            continue;
                        }
                    } else if (cn.jiguang.util2.StringUtils2.hasDuplicateSeparator(host)) {
                        if (preferNew) {
                            continue;
                        }
                    }

                    result.add(prefix + host);
                }
            }

            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + input + StringDecoder.decode("") + result);
            return result;
        }
    }

    /**
     * Collects each item's id. Items that are not objects give null and are stored as emptyString,
     * and the HashSet removes duplicate ids.
     */
    private static Set<String> toSet(JSONArray source) {
        HashSet targets = new HashSet();
        if (source != null) {
            for(int i = 0; i < source.length(); ++i) {
                String tmp = extractId(source.optJSONObject(i));
                if (tmp == null) {
                    tmp = emptyString;
                }

                targets.add(tmp);
            }
        }

        return targets;
    }

    public static Set toStringSet(JSONArray source) {
        return toSet(source);
    }

    /**
     * A null input, or a missing array, gives an empty set.
     */
    public static Set<String> parseIdSet(JSONObject input) {
        return (Set)(input == null ? new HashSet() : toSet(input.optJSONArray(StringDecoder.decode(""))));
    }

    /**
     * Returns the live shared map, not a copy; PendingReport writes its file reference back
     * through it.
     */
    public static ConcurrentHashMap getPendingTasks() {
        return pendingTasks;
    }

    public static JSONArray toJsonArray(Object input) {
        return toJsonArrayInternal(input);
    }

    /**
     * Returns null when the stored long is 0, when the version is blank, or on any throwable, so
     * callers must check for null. The OS version and device id are added only when non-blank; the
     * network type is always added.
     */
    public static JSONObject buildHeader(Context context) {
        try {
            JSONObject firstHeader = new JSONObject();
            firstHeader.put(StringDecoder.decode(""), StringDecoder.decode(""));
            long time = cn.jiguang.cache3.PreferenceStore.getValue(context, cn.jiguang.cache3.ConfigItem.longForced()).longValue();
            if (time == 0L) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                return null;
            } else {
                firstHeader.put(StringDecoder.decode(""), time);
                String version = cn.jiguang.report4.ReportHelper.getVersion(context);
                if (cn.jiguang.util2.StringUtils2.isBlank(version)) {
                    Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
                    return null;
                } else {
                    firstHeader.put(StringDecoder.decode(""), version);
                    ActionManager.getInstance().wrapSdkVersionInfo(firstHeader);
                    firstHeader.put(StringDecoder.decode(""), cn.jiguang.startup.SdkBootstrap.sdkVersionName);
                    String osVersion = cn.jiguang.util.DeviceInfo.getOsVersion();
                    if (!cn.jiguang.util2.StringUtils2.isBlank(osVersion)) {
                        firstHeader.put(StringDecoder.decode(""), osVersion);
                    } else {
                        Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
                    }

                    Pair deviceIds = cn.jiguang.c.JCoreActionBridge.getDeviceIdPair(context);
                    if (deviceIds == null || cn.jiguang.util2.StringUtils2.isBlank((String)deviceIds.first)) {
                        Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
                    } else {
                        firstHeader.put(StringDecoder.decode(""), deviceIds.first);
                    }

                    String netType = cn.jiguang.util2.DeviceInfo.getNetworkType(context);
                    firstHeader.put(StringDecoder.decode(""), netType);
                    return firstHeader;
                }
            }
        } catch (Throwable t) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t);
            return null;
        }
    }

    /**
     * Puts the items under one key and then merges the header's fields into the same object. If
     * the put throws, the holder is returned without the items.
     */
    private static JSONObject wrapWithHeader(JSONArray items, JSONObject header) {
        JSONObject holder = new JSONObject();

        try {
            holder.put(StringDecoder.decode(""), items);
        } catch (JSONException e) {
            ;
        }

        cn.jiguang.util2.JsonUtils.mergeInto(holder, header);
        return holder;
    }

    /**
     * Handles a finished send. For -3, the cache dirs for the current version are deleted. For 0,
     * the pending task is cancelled or the file deleted. Any other code retries once with
     * sendBytes, using the already encrypted bytes. The callback receives the final result, which
     * is the retry's result if one ran. Throwables are swallowed.
     */
    public static void onSendFinished(Context context, int rawResult, JSONObject payload, byte[] cachedBytes, int method, File triggerFile, Set<String> tags, ReportCallBack callback, String taskKey) {
        int result = rawResult;

        try {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("")+ tags+StringDecoder.decode("")+ result);
            switch (result) {
                case -3:
                    CacheManager.deleteCacheDirs(context, new String[]{cn.jiguang.report4.ReportHelper.getVersion(context)});
                    break;
                case 0:
                    if (JConstants.DEBUG_MODE) {
                        ;
                    }

                    if (!TextUtils.isEmpty(taskKey)) {
                        cancelTask(taskKey);
                    } else {
                        cn.jiguang.util2.FileUtils.deleteFile(triggerFile);
                    }
                    break;
                default:
                    // The retry result replaces rawResult, so the callback in finally sees the
                    // outcome of the direct send.
                    result = sendBytes(context,cachedBytes,method,tags);
                    if (result == 0) {
                        boolean debugMode = JConstants.DEBUG_MODE;
                        if (!TextUtils.isEmpty(taskKey)) {
                            cancelTask(taskKey);
                        } else {
                            cn.jiguang.util2.FileUtils.deleteFile(triggerFile);
                        }
                    }
            }
        } catch (Throwable t) {
        } finally {
            if (callback != null) {
                callback.onFinish(result);
            }

            // Without a task key, the file is always unmarked, whatever the result.
            if (TextUtils.isEmpty(taskKey)) {
                CacheManager.unmarkFile(triggerFile);
            }

        }

    }

    /**
     * The first parameter is the Context and the second is the data. Only valid data is queued on
     * TaskExecutor; cleanup is scheduled on the calling thread whether or not a task was queued.
     */
    public static void sendAsync(Context payload, Object ctx) {
        try {
            if (isValidPayload(ctx)) {
                cn.jiguang.tasks.TaskExecutor.execute(StringDecoder.decode(""),
                        new cn.jiguang.tasks.TaskCallback(StringDecoder.decode("")) {
                    @Override
                    public void execute() {
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));

                        try {
                            JSONArray payloads = toJsonArray(ctx);
                            if (payloads != null) {
                                Set tags = toStringSet(payloads);
                                // If any id is one of the known tags, chunks are written to files
                                // first and then sent. Otherwise they go through the delayed-write
                                // keyed path.
                                if (hasSpecialTag(tags)) {
                                    saveArrays(payload, payloads, tags);
                                } else {
                                    sendArrayBatch(payload, payloads, tags);
                                }
                            } else {
                                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + String.valueOf(ctx) + StringDecoder.decode(""));
                            }
                        } catch (Throwable t) {
                            ;
                        }

                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                    }
                });
            } else {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            }

            CacheManager.scheduleCleanup(payload);
        } catch (Throwable t) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t);
        }

    }

    /**
     * The first parameter is the Context passed to dispatchAction. The class name is added only
     * when non-empty, and the payload only when isValidPayload accepts it; the Bundle is
     * dispatched either way.
     */
    public static void reportEvent(Context dispatchKey, String targetClass, Object payload) {
        try {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            Bundle instance = new Bundle();
            if (!TextUtils.isEmpty(targetClass)) {
                instance.putString(StringDecoder.decode(""), targetClass);
            }

            if (isValidPayload(payload)) {
                instance.putString(StringDecoder.decode(""), payload.toString());
            }

            cn.jiguang.startup.SdkBootstrap.dispatchAction(dispatchKey, StringDecoder.decode(""), instance);
        } catch (Throwable e) {
            try {
                // If logging the failure throws too, the second catch logs that throwable instead.
                Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""), e);
            } catch (Throwable inner) {
                Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""), inner);
            }
        }

    }

    public static void saveArrays(Context context, JSONArray tag, Set targetTags) {
        saveBatchFiles(context, tag, targetTags);
    }

    public static void sendObject(Context context, JSONObject payload, ReportCallBack callback) {
        sendObjectInternal(context, payload, callback);
    }

    /**
     * Arguments as called from sendBatchFiles: dispatchKey is the cache dir path, triggeredFile is
     * the wrapped payload, and ctx is the task key. Without an app context nothing is scheduled,
     * so a later cancelTask finds no entry.
     */
    private static void scheduleTask(String dispatchKey, JSONObject triggeredFile, String ctx) {
        Context context = JConstants.getAppContext(null);
        if (context != null) {
            try {
                PendingReport pending = new PendingReport(context, ctx, dispatchKey, triggeredFile);

                // Posted before being put in the map; the 500 ms delay leaves time for the put
                // before execute looks the entry up.
                handler.postDelayed(pending, 500L);
                pendingTasks.put(pending.key, pending);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("")+pending.startTime+StringDecoder.decode("")+pending.key);
            } catch (Throwable e) {

            }

        }
    }

    /**
     * Returns false for a blank key, a null context, or any throwable. A null report writes an
     * empty string; otherwise the result of the file write is returned.
     */
    public static boolean saveReport(Context context, String key, JSONObject report) {
        try {
            if (cn.jiguang.util2.StringUtils2.isBlank(key)) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            } else if (context == null) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + key);
                return false;
            } else {
                String content = report != null ? report.toString() : "";
                File target = cn.jiguang.util2.FileUtils.getFilesDirFile(context, key);
                return cn.jiguang.util2.FileUtils.writeEncodedToFile(target, content);
            }
        } catch (Throwable t) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + t);
            return false;
        }
    }

    public static boolean hasSpecialTag(Set tag) {
        return containsKnownTag(tag);
    }

    // Small payloads without the excluded tags go through the dispatcher instead of being sent directly.
    private static boolean canSendBatch(Set<String> tags, int length) {
        // Example: a 30679-byte payload with allowed tags goes to the dispatcher, while 30680
        // bytes goes straight to sendBytes. Null tags always take the direct path.
        return cacheEnabled && length < 30680 && tags != null && !tags.contains(StringDecoder.decode("")) && !tags.contains(StringDecoder.decode(""));
    }

    /**
     * getLooper blocks until the new thread has prepared its looper, so the handler field is ready
     * once class init finishes. Throwables escaping the loop are caught in run.
     */
    private static Looper createLooper() {
        HandlerThread handlerThread = new HandlerThread(StringDecoder.decode("")) {
            @Override
            public void run() {
                try {
                    super.run();
                } catch (Throwable t) {
                    ;
                }

            }
        };
        handlerThread.start();
        return handlerThread.getLooper();
    }

    /**
     * Any throwable yields null.
     */
    public static String decryptSecondary(String data) {
        try {
            String key = cn.jiguang.crypto.CryptoKeys.secondaryKey();
            String iv = cn.jiguang.crypto.CryptoKeys.secondaryIv;
            String result = cn.jiguang.crypto.AesCipher.decrypt(data, key, iv);
            return result;
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
    }

    /**
     * optString gives an empty string for a missing key; null is returned only for a null object.
     */
    private static String extractId(JSONObject input) {
        return input != null ? input.optString(StringDecoder.decode("")) : null;
    }

    /**
     * Keeps only non-empty JSONObjects and drops other entries. Example: [{}, {"a":1}, "x"]
     * becomes [{"a":1}]. A null or empty array is returned as it is.
     */
    private static JSONArray filterEmpty(JSONArray source) {
        if (source == null) return source;
        if (source.length() == 0) return source;

        JSONArray temp = new JSONArray();

        for(int i = 0; i < source.length(); ++i) {
            JSONObject value = source.optJSONObject(i);
            if (value != null && value.length() > 0) {
                temp.put(value);
            }
        }

        return temp;
    }

    public static void sendArrayBatch(Context ctx, JSONArray payload, Set targets) {
        sendBatchFiles(ctx, payload, targets);
    }

    /**
     * Sends one object with a single-id target set and no file. The callback receives -1 when the
     * header cannot be built, but it is not called at all for null or empty data. Cleanup is
     * scheduled in every case.
     */
    private static void sendObjectInternal(Context ctx, JSONObject data, ReportCallBack callback) {
        try {
            if (data != null && data.length() > 0) {
                JSONObject header = buildHeader(ctx);
                if (header == null) {
                    Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
                    if (callback != null) {
                        callback.onFinish(-1);
                    }
                } else {
                    String firstId = extractId(data);
                    JSONObject payload = wrapWithHeader((new JSONArray()).put(data), header);
                    HashSet targets = new HashSet();
                    targets.add(firstId);
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("")+ firstId);
                    sendReport(ctx, targets, payload, (File) null, callback);
                }
            }
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("")+ t);
        }

        CacheManager.scheduleCleanup(ctx);
    }

    /**
     * Strings must be longer than 2 characters, so "{}" and "[]" are rejected. Objects must be
     * non-empty, and arrays must keep at least one non-empty object after filterEmpty.
     */
    private static boolean isValidPayload(Object data) {
        if (data instanceof String) {
            return ((String) data).length() > 2;
        } else if (data instanceof JSONObject) {
            return ((JSONObject) data).length() > 0;
        } else if (data instanceof JSONArray) {
            return filterEmpty((JSONArray) data).length() > 0;
        } else {
            return false;
        }
    }

    private static boolean containsKnownTag(Set<String> tag) {
        // A null set counts as containing none of the tags.
        return tag == null ? false : tag.contains(StringDecoder.decode(""))
                || tag.contains(StringDecoder.decode(""))
                || tag.contains(StringDecoder.decode(""))
                || tag.contains(StringDecoder.decode(""))
                || tag.contains(StringDecoder.decode(""));
    }

    private static String getTestEnvTag() {
        return JCoreManager.isTestEnv() && !TextUtils.isEmpty(testOverride) ? testOverride : StringDecoder.decode("");
    }

    /**
     * A String is parsed first as an array, then as a single object. A JSONObject is wrapped, and
     * a JSONArray is used directly. The result is passed through filterEmpty, and an empty result
     * becomes null.
     */
    private static JSONArray toJsonArrayInternal(Object input) {
        try {
            JSONArray result;
            if (input instanceof String) {
                try {
                    result = new JSONArray((String) input);
                } catch (Throwable notArray) {
                    try {
                        result = (new JSONArray()).put(new JSONObject((String) input));
                    } catch (Throwable notObject) {
                        result = null;
                    }
                }
            } else if (input instanceof JSONObject) {
                result = (new JSONArray()).put(input);
            } else if (input instanceof JSONArray) {
                result = (JSONArray) input;
            } else {
                result = null;
            }

            result = filterEmpty(result);
            return result != null && result.length() > 0 ? result : null;
        } catch (Throwable t) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("")+ t);
            return null;
        }
    }

    /**
     * Example: a success 300 ms after scheduling removes the posted write, so no file is created.
     * After 500 ms the write may have run, so a recorded file is deleted and unmarked instead. The
     * map entry is removed in both cases.
     */
    private static void cancelTask(String key) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("")+key);
        if (!TextUtils.isEmpty(key)) {
            PendingReport task = pendingTasks.get(key);
            if (task != null) {
                if (SystemClock.elapsedRealtime() - task.startTime > 500L) {
                    if (task.file != null) {
                        cn.jiguang.util2.FileUtils.deleteFile(task.file);
                    }

                    CacheManager.unmarkFile(task.file);
                } else if (task != null) {
                    handler.removeCallbacks(task);
                }

                pendingTasks.remove(task.key);
            }
        }
    }

    /**
     * Each chunk is written to a cache file first. When a header exists, the chunk is then sent
     * with that file, so a successful send deletes it; without a header the files are only stored.
     */
    private static void saveBatchFiles(Context context, JSONArray payload, Set<String> aim) {
        try {
            RemoteConfig config = RemoteConfig.getInstance();
            String tagDir = config.load(context).resolveTags(aim);
            JSONObject header = buildHeader(context);
            boolean hasHeader = header != null;
            // The subdirectory name depends on whether a header was built, which keeps headerless
            // chunks apart from sendable ones.
            String dirPath = File.separator + tagDir + File.separator + StringDecoder.decode(hasHeader ? "" : "");
            ArrayList chunks = splitByLimit(payload, 40960, 204800);
            Iterator chunkIterator = chunks.iterator();

            while(chunkIterator.hasNext()) {
                JSONArray chunk = (JSONArray)chunkIterator.next();

                try {
                    JSONObject wrapped = wrapWithHeader(chunk, header);
                    File file = CacheManager.writeCacheFile(context, dirPath, wrapped, hasHeader);
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("")+aim+StringDecoder.decode("")+dirPath+File.separator+file.getName());
                    if (hasHeader) {
                        sendReport(context, aim, wrapped, file, (ReportCallBack)null);
                    }
                } catch (Throwable t) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""), t);
                }
            }
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("")+t);
        }

    }

    /**
     * With a header, each chunk gets a fresh UUID key, a delayed cache write, and an immediate
     * send that cancels the write on success. Without a header, chunks are written to files at
     * once and not sent.
     */
    private static void sendBatchFiles(Context context, JSONArray payload, Set<String> aim) {
        try {
            RemoteConfig config = RemoteConfig.getInstance();
            String tagDir = config.load(context).resolveTags(aim);
            JSONObject header = buildHeader(context);
            boolean hasHeader = header != null;
            String dirPath = File.separator + tagDir + File.separator + StringDecoder.decode(hasHeader ? "" : "");
            ArrayList chunks = splitByLimit(payload, 40960, 204800);
            Iterator chunkIterator = chunks.iterator();

            while(chunkIterator.hasNext()) {
                JSONArray rawPayload = (JSONArray)chunkIterator.next();

                try {
                    JSONObject wrapped = wrapWithHeader(rawPayload, header);
                    if (hasHeader) {
                        // A random key per chunk keeps the pendingTasks entries of concurrent
                        // batches from colliding.
                        String taskKey = UUID.randomUUID().toString();
                        scheduleTask(dirPath, wrapped, taskKey);
                        sendReportTagged(context, aim, wrapped, (File)null, (ReportCallBack)null, taskKey);
                    } else {
                        File file = CacheManager.writeCacheFile(context, dirPath, wrapped, false);
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("")+ aim+StringDecoder.decode("")+dirPath+ File.separator+file.getName());
                    }
                } catch (Throwable t) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""), t);
                }
            }
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + t);
        }

    }
}
