/*
 * Fetches a remote configuration over HTTP on a timed schedule, merges it into an encrypted local
 * copy, and keeps the fetch time, interval and a server token in SharedPreferences.
 * ConfigFetchTask.execute drives one cycle: isFetchDue checks the interval, getRemoteConfig gates
 * and posts a gzipped, AES-encrypted, Base64 body, requestConfig decodes the reply, and the task
 * then stores the interval, config text and token. All state sits in static fields shared by every
 * task instance, and config, cachedConfig, lastFetchTime and fetchInterval are filled lazily from
 * the file or preferences on first use. parseMap and joinMap convert between the config string and
 * a key-to-list map so new entries can overwrite old ones by key.
 */
package cn.jiguang.appusage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.common.app.helper.AppHelper;
import cn.jiguang.crypto.AesCipher;
import cn.jiguang.dispatch2.ByteDecoder;
import cn.jiguang.util2.GeneralUtils;
import cn.jiguang.dispatch2.FileCache;
import cn.jiguang.log.Logger2;
import cn.jiguang.net.HttpRequest;
import cn.jiguang.net.HttpResponse;
import cn.jiguang.net.HttpUtils;
import cn.jiguang.report6.SafeRunnable;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.report6.ConfigConstants;
import cn.jiguang.startup.SdkBootstrap;

import static textmask.runtime.strings.StringDecoder.unmask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ConfigManager {

    /**
     * Passed as both the key and the IV argument of AesCipher.crypt in encode and decode, so
     * requests and responses share one cipher setup.
     */
    private static final String cipherKey = ByteDecoder.decode(new byte[]{});
    /**
     * Endpoint for the config POST unless fetchRemoteConfig switches to overrideUrl.
     */
    private static final String defaultUrl = ByteDecoder.decode(new byte[]{});
    /**
     * Public and mutable; fetchRemoteConfig only uses it when ConfigConstants.overrideEnabled is
     * also true.
     */
    public static String overrideUrl = "";
    /**
     * Wall-clock millis of the last accepted response; 0 means not yet loaded, which
     * isIntervalElapsed uses as its cue to read preferences.
     */
    private static long lastFetchTime = 0;
    /**
     * Seconds between fetches; 43200 s is 12 hours, also the default when preferences hold none.
     */
    private static long fetchInterval = 43200;
    /**
     * Decrypted config text held in memory; an empty string means not yet loaded or cleared.
     */
    private static String config = "";
    /**
     * Server token mirrored in preferences; null until restoreCachedConfig or persistCachedConfig
     * runs, and ConfigFetchTask treats null or empty as no earlier config to merge with.
     */
    private static String cachedConfig = null;
    private static boolean initialized = false;

    public static String getCachedConfig() {
        return cachedConfig;
    }

    /**
     * Undoes transport encoding in the order Base64 (flag 2 is NO_WRAP), optional gunzip, then AES
     * decryption. Any failure yields an empty string, so the JSON parse in parseResponse fails and
     * is logged there.
     */
    private static String decode(String encoded, boolean compressed) {
        if (TextUtils.isEmpty(encoded)) {
            return "";
        }
        try {
            byte[] data = Base64.decode(encoded, 2);
            if (compressed) {
                data = GeneralUtils.gunzip(data);
            }
            byte[] decrypted = AesCipher.crypt(data, cipherKey, cipherKey, false);
            return new String(decrypted);
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static String toConfigString(HashMap hashMap) {
        return joinMap(hashMap);
    }

    /**
     * Reads the format joinMap writes: each pair holds a value list and a key around a separator,
     * and the values split further into items. Pairs with an empty values part are skipped, and a
     * repeated key keeps its last list. A pair without the separator makes parts[1] throw, and the
     * catch returns the entries parsed before it. Lists come from Arrays.asList, so they are
     * fixed-size.
     */
    public static HashMap<String, List<String>> parseMap(String content) {
        HashMap<String, List<String>> result = new HashMap<>();
        try {
            if (TextUtils.isEmpty(content)) {
                return result;
            }
            String[] pairs = content.split(unmask(""));
            for (String pair : pairs) {
                String[] parts = pair.split(unmask(""));
                String values = parts[0];
                String key = parts[1];
                if (TextUtils.isEmpty(values)) {
                    continue;
                }
                String[] items = values.split(unmask(""));
                result.put(key, Arrays.asList(items));
            }
            Logger2.verbose(unmask(""), unmask("") + content + unmask("") + result.size());
        } catch (Throwable ex) {
            Logger2.warn(unmask(""), unmask("") + ex.getMessage());
        }
        return result;
    }

    public static JSONObject requestConfig(Context context, String response) {
        JSONObject result = parseResponse(context, response);
        return result;
    }

    /**
     * Builds the JSON request body from the device id, start time, fixed values and the stored
     * token. restoreCachedConfig runs first so a token saved by an earlier process is sent after a
     * restart. Returns null on any exception, which makes fetchRemoteConfig skip the request.
     */
    @TargetApi(16)
    private static JSONObject buildRequest(Context context, String deviceId, long startTime) {
        try {
            restoreCachedConfig(context);
            JSONObject jsonBody = new JSONObject();
            jsonBody.put(unmask(""), deviceId);
            jsonBody.put(unmask(""), startTime);
            jsonBody.put(unmask(""), 1);
            jsonBody.put(unmask(""), cachedConfig);
            jsonBody.put(unmask(""), "");
            jsonBody.put(unmask(""), 2);
            return jsonBody;
        } catch (Throwable ex) {
            Logger2.warn(unmask(""), unmask("") + ex.getMessage());
            return null;
        }
    }

    /**
     * Wraps the context in a ConfigFetchTask and hands it to SdkUtils.runOnMainThread; whether a
     * fetch happens is decided inside the task.
     */
    public static void scheduleUpdate(Context context) {
        SafeRunnable task = new ConfigFetchTask(context);
        SdkUtils.runOnMainThread(task);
    }

    public static void setFetchInterval(Context context, long serverInterval) {
        saveFetchState(context, serverInterval);
    }

    public static String getConfig() {
        return config;
    }

    /**
     * Synchronized so concurrent first calls read and decrypt the file only once. Once config is
     * non-empty the file is not read again; a missing or empty file returns an empty string, and
     * the next call tries the file again.
     */
    public synchronized static String loadConfig(Context context) {
        if (!TextUtils.isEmpty(config)) {
            return config;
        }
        String content = FileCache.readFile(context, unmask(""));
        if (!TextUtils.isEmpty(content)) {
            // The file holds text encrypted with SdkBootstrap.baseTag, matching the write in
            // ConfigFetchTask.execute.
            config = AesCipher.decryptText(content, SdkBootstrap.baseTag);
        }
        return config;
    }

    public static String setConfig(String value) {
        config = value;
        return value;
    }

    /**
     * Encodes in the order optional gzip, AES encryption, then Base64 without line breaks.
     * Failures are rethrown unchecked, and fetchRemoteConfig's catch absorbs them.
     */
    private static String encode(String content, boolean compressed) {
        try {
            byte[] data = content.getBytes(unmask(""));
            if (compressed) {
                data = GeneralUtils.gzip(data);
            }
            byte[] encrypted = AesCipher.crypt(data, cipherKey, cipherKey, true);
            return Base64.encodeToString(encrypted, 2);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes each key's values joined by an item separator, then a separator and the key, with
     * pairs joined by another separator, the format parseMap reads. Keys with null or empty lists
     * are left out. Key order follows HashMap iteration and is unspecified. Example: {a:[x,y]}
     * becomes x, item separator, y, key separator, a.
     */
    private static String joinMap(HashMap<String, List<String>> hashMap) {
        StringBuilder sb = new StringBuilder();
        List<String> keys = new ArrayList<>(hashMap.keySet());

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            List<String> values = hashMap.get(key);

            if (values == null || values.isEmpty()) {
                continue;
            }

            for (int j = 0; j < values.size(); j++) {
                sb.append(values.get(j));
                if (j != values.size() - 1) {
                    sb.append(unmask(""));
                }
            }

            sb.append(unmask(""));
            sb.append(key);

            if (i != keys.size() - 1) {
                sb.append(unmask(""));
            }
        }

        String result = sb.toString();
        return result;
    }

    /**
     * Records now as the last fetch and stores the interval with a floor of 600 seconds; a
     * response without an interval gives optLong 0, which becomes 600. The fields are set even
     * when preferences are unavailable, so the schedule still holds for this process.
     */
    private static void saveFetchState(Context context, long serverInterval) {
        lastFetchTime = System.currentTimeMillis();
        long interval = Math.max(600, serverInterval);

        SharedPreferences prefs = context.getSharedPreferences(unmask(""), Context.MODE_PRIVATE);
        if (prefs != null) {
            prefs.edit()
                    .putLong(unmask(""), lastFetchTime)
                    .putLong(unmask(""), interval)
                    .apply();
        }

        fetchInterval = interval;
    }

    public static void storeCachedConfig(Context context, String token) {
        persistCachedConfig(context, token);
    }

    /**
     * Returns the data object only when the decoded JSON has code 2000 and contains that object.
     * Any other code, a missing object, or a decode or parse failure returns null. The interval,
     * config and token are only logged here, and ConfigFetchTask reads them again from the
     * returned object.
     */
    private static JSONObject parseResponse(Context context, String response) {
        JSONObject result = null;
        if (TextUtils.isEmpty(response)) {
            return result;
        }

        try {
            String decoded = decode(response, true);
            JSONObject json = new JSONObject(decoded);
            Logger2.verbose(unmask(""), unmask("") + decoded);

            int errorCode = json.optInt(unmask(""));
            String message = json.optString(unmask(""));

            if (errorCode == 2000) {
                JSONObject jsonData = json.optJSONObject(unmask(""));
                if (jsonData != null) {
                    long interval = jsonData.optLong(unmask(""));
                    String configData = jsonData.optString(unmask(""));
                    String token = jsonData.optString(unmask(""), "");

                    Logger2.verbose(unmask(""), unmask("") + interval + unmask("") + configData + unmask("") + token);
                    return jsonData;
                }
            } else {
                Logger2.verbose(unmask(""), unmask("") + errorCode + unmask("") + message);
            }
        } catch (Throwable ex) {
            Logger2.warn(unmask(""), unmask("") + response);
        }

        return result;
    }

    public static boolean isFetchDue(Context context) {
        return isIntervalElapsed(context);
    }

    public static String getRemoteConfig(Context context) {
        return fetchRemoteConfig(context);
    }

    private static void persistCachedConfig(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences(unmask(""), Context.MODE_PRIVATE);
        if (prefs != null) {
            prefs.edit().putString(unmask(""), token).apply();
        }
        cachedConfig = token;
    }

    /**
     * Loads the timestamp and interval from preferences only while lastFetchTime is still 0, so
     * later calls use the fields. fetchInterval is in seconds and is scaled to millis: with the
     * 43200 default, a fetch is due once 43,200,000 ms have passed. With nothing stored,
     * lastFetchTime stays 0 and the check passes at once.
     */
    private static boolean isIntervalElapsed(Context context) {
        if (lastFetchTime == 0) {
            SharedPreferences prefs = context.getSharedPreferences(unmask(""), Context.MODE_PRIVATE);
            if (prefs != null) {
                lastFetchTime = prefs.getLong(unmask(""), 0);
                fetchInterval = prefs.getLong(unmask(""), 43200);
            }
        }

        boolean due = System.currentTimeMillis() - lastFetchTime >= fetchInterval * 1000L;
        return due;
    }

    // True when no app list is available and, up to Android 9, neither permission is granted.
    private static boolean isUnavailable(Context context) {
        List<String> apps = AppHelper.getInstance().getAppList(context);

        boolean permissionGranted = false;
        // Above API 28 this branch is never taken, so the result then depends only on the app
        // list.
        if (Build.VERSION.SDK_INT <= 28
                && (SdkUtils.hasPermission(context, unmask(""))
                || SdkUtils.hasPermission(context, unmask("")))) {
            permissionGranted = true;
        }

        boolean unavailable = (apps == null || apps.isEmpty()) && !permissionGranted;
        return unavailable;
    }

    /**
     * Runs a chain of checks before the network call. A device id and a non-zero start time are
     * required, event support ends the attempt, and the request continues only when isUnavailable
     * returns true. Each failed check logs and returns null. The returned body is still encoded,
     * and requestConfig decodes it later.
     */
    private static String fetchRemoteConfig(Context context) {
        try {
            String deviceId = SdkUtils.getDeviceId(context);
            if (TextUtils.isEmpty(deviceId)) {
                Logger2.warn(unmask(""), unmask(""));
                return null;
            }

            long timestamp = SdkUtils.getStartTime(context);
            if (timestamp == 0) {
                Logger2.warn(unmask(""), unmask(""));
                return null;
            }

            if (SdkUtils.isEventSupported(context)) {
                Logger2.verbose(unmask(""), unmask(""));
                return null;
            }

            if (!isUnavailable(context)) {
                Logger2.verbose(unmask(""), unmask(""));
                return null;
            }

            JSONObject payload = buildRequest(context, deviceId, timestamp);
            if (payload == null) {
                Logger2.warn(unmask(""), unmask(""));
                return null;
            }

            String endpoint = defaultUrl;
            // The override needs both the global flag and a non-empty overrideUrl; otherwise
            // defaultUrl stays.
            if (ConfigConstants.overrideEnabled && !TextUtils.isEmpty(overrideUrl)) {
                Logger2.verbose(unmask(""), unmask("") + overrideUrl);
                endpoint = overrideUrl;
            }

            Logger2.verbose(unmask(""), unmask("") + endpoint + unmask("") + payload.toString());

            HttpRequest httpRequest = new HttpRequest(endpoint);
            httpRequest.setRequestProperty(unmask(""), unmask(""));
            httpRequest.setRequestProperty(unmask(""), unmask(""));
            httpRequest.setRequestProperty(unmask(""), unmask(""));

            String encoded = encode(payload.toString(), true);
            Logger2.verbose(unmask(""), unmask("") + encoded
                    + unmask("") + encoded.length()
                    + unmask("") + payload.toString().length());

            httpRequest.setBody(encoded);
            HttpResponse httpResponse = HttpUtils.httpPost(context, httpRequest);
            int statusCode = httpResponse.getResponseCode();
            Logger2.verbose(unmask(""), unmask("") + statusCode);

            // Only HTTP 200 with a non-empty body counts as success; every other status falls
            // through to null.
            if (200 == statusCode) {
                String responseBody = httpResponse.getResponseBody();
                Logger2.verbose(unmask(""), unmask("") + statusCode + unmask("") + responseBody);

                if (!TextUtils.isEmpty(responseBody)) {
                    Logger2.verbose(unmask(""), unmask(""));
                    return responseBody;
                }
            }

        } catch (Throwable ex) {
            Logger2.warn(unmask(""), unmask("") + ex.getMessage());
        }

        return null;
    }

    /**
     * Reads the token from preferences only when the field is empty, so a token set earlier in
     * this process by persistCachedConfig is kept.
     */
    private static void restoreCachedConfig(Context context) {
        if (!TextUtils.isEmpty(cachedConfig)) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(unmask(""), Context.MODE_PRIVATE);
        if (prefs != null) {
            cachedConfig = prefs.getString(unmask(""), "");
        }
    }

    /**
     * Performs one fetch cycle as a SafeRunnable. It keeps only the context, and all results go
     * into ConfigManager's static state.
     */
    public static class ConfigFetchTask extends SafeRunnable {
        private Context context;

        public ConfigFetchTask(Context context) {
            this.context = context;
            tag = unmask("");
        }

        @Override
        public void execute() {
            if (this.context == null) {
                Logger2.warn(unmask(""), unmask(""));
                return;
            }

            if (!ConfigManager.isFetchDue(this.context)) {
                Logger2.verbose(unmask(""), unmask(""));
                return;
            }

            String response = ConfigManager.getRemoteConfig(this.context);
            if (TextUtils.isEmpty(response)) {
                return;
            }

            JSONObject result = ConfigManager.requestConfig(this.context, response);
            if (result == null) {
                return;
            }

            // Read again from the object parseResponse returned; optLong gives 0 when the value is
            // absent, which saveFetchState raises to 600 seconds.
            long interval = result.optLong(unmask(""));
            String newConfig = result.optString(unmask(""));
            String token = result.optString(unmask(""), "");
            // Saved before the config is examined, so any accepted response restarts the interval,
            // even one with no new config.
            ConfigManager.setFetchInterval(this.context, interval);

            // An empty value or a match with the first marker string leaves the stored config
            // untouched. A match with the second marker deletes the file, clears the in-memory
            // config and returns before any token is stored.
            if (!TextUtils.isEmpty(newConfig)
                    && !unmask("").equals(newConfig)) {

                if (unmask("").equals(newConfig)) {
                    FileCache.clearFile(this.context, unmask(""));
                    ConfigManager.setConfig("");
                    return;
                }

                // Without a stored token, the new config replaces the old one outright.
                // buildRequest has already restored the token from preferences by this point. With
                // a token, old and new maps are merged and new keys win: old {a:[x]} plus new
                // {a:[y], b:[z]} gives {a:[y], b:[z]}.
                if (TextUtils.isEmpty(ConfigManager.getCachedConfig())) {
                    ConfigManager.setConfig(newConfig);
                } else {
                    HashMap dataMap = ConfigManager.parseMap(ConfigManager.loadConfig(this.context));
                    HashMap newMap = ConfigManager.parseMap(newConfig);
                    dataMap.putAll(newMap);
                    ConfigManager.setConfig(ConfigManager.toConfigString(dataMap));
                }

                String text = ConfigManager.getConfig();
                String ciphered = AesCipher.encryptText(text, SdkBootstrap.baseTag);
                // The text is encrypted with SdkBootstrap.baseTag, the same key loadConfig
                // decrypts with. Storing the token afterwards sends the next cycle into the merge
                // branch.
                FileCache.writeFile(this.context, unmask(""), ciphered);

                ConfigManager.storeCachedConfig(this.context, token);
            } else {
                Logger2.verbose(unmask(""), unmask(""));
            }
        }
    }
}
