/*
 * Fetches an encrypted remote configuration, turns it into event rules and app-usage settings, and
 * keeps the last successful response in a file. update decides whether a refresh is due. It then
 * loads the cached file through loadCachedConfig, posts device details and the current version
 * with requestConfig, and passes the body to processResponse. processResponse decrypts the body,
 * resets and refills EventRuleManager, and hands the nested usage object to saveConfig. fetchSync
 * and fetchAsync run update on a worker and set the context field first, because requestConfig
 * reads that field. The version and uid fields carry values from one parsed response into the next
 * request.
 */
package cn.jiguang.config4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.appreport.AppUsageReporter;
import cn.jiguang.crypto.AesCipher;
import cn.jiguang.deviceinfo.RomVersionDetector;
import cn.jiguang.dispatch2.DeviceInfoStore;
import cn.jiguang.dispatch2.FileCache;
import cn.jiguang.log.Logger2;
import cn.jiguang.net.HttpRequest;
import cn.jiguang.net.HttpResponse;
import cn.jiguang.net.HttpUtils;
import cn.jiguang.report6.ConfigConstants;
import cn.jiguang.report6.PreferenceStore;
import cn.jiguang.report6.SafeRunnable;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.rules.EventRuleManager;

import static strings.obfuscation.runtime.ObfuscatedStrings.decode;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfig {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed object.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile RemoteConfig instance;

    /**
     * Set by fetchSync and fetchAsync and read by requestConfig, so one of those must run before a
     * request is built.
     */
    private Context context;

    /**
     * Counts consecutive calls to update whose request produced no body; update skips a request
     * and clears it once it reaches 3.
     */
    private int failCount = 0;
    /**
     * Version from the last parsed response, sent back as cachedVersion. An empty value means
     * nothing is loaded yet, which is what loadCachedConfig tests.
     */
    private String version = "";

    /**
     * Replaces configUrl only when ConfigConstants.useOverrideUrl is true and this is non-empty.
     */
    public static String overrideUrl = "";
    private final static String configUrl = cn.jiguang.dispatch2.StringDecoder.decode(new byte[]{});
    /**
     * Filled by saveConfig from a response and sent in the next request, so it is empty on the
     * first one.
     */
    private String uid = "";
    /**
     * Serialises processResponse and loadCachedConfig, which both write version and the shared
     * rules. Java monitors are reentrant, so loadCachedConfig can call processResponse while
     * holding it.
     */
    private final static Object lock = new Object();

    /**
     * Returns the status code from the decrypted JSON, where 2000 means success. It returns 0 for
     * an empty body or for any failure in Base64, decryption or JSON parsing. Rules are replaced
     * only when the code is 2000 and a data object is present.
     */
    private int processResponse(Context context, String body) {
        synchronized (lock) {
            if (!TextUtils.isEmpty(body)) {
                try {
                    byte[] encryptedData = cn.jiguang.codec.CipherUtils.decryptFromBase64(body, ConfigConstants.aesKey, ConfigConstants.aesIv);

                    String responseString = new String(encryptedData, decode(""));
                    logLong(decode(""), decode("") + responseString);
                    JSONObject json = new JSONObject(responseString);
                    int statusCode = json.optInt(decode(""));
                    String message = json.optString(decode(""));
                    if (statusCode == 2000) {
                        JSONObject dataObject = json.optJSONObject(decode(""));
                        if (dataObject != null) {
                            // Clears earlier rules before refilling, so rules missing from this
                            // response do not linger. If the time-rule status is non-zero, the
                            // rules stay empty after this.
                            EventRuleManager.getInstance().reset();
                            int timeRuleStatus = dataObject.optInt(decode(""));
                            version = dataObject.optString(decode(""));
                            if (timeRuleStatus == 0) {
                                JSONArray timeConstraints = dataObject.optJSONArray(decode(""));
                                if (timeConstraints != null) {
                                    for (int i = 0; i < timeConstraints.length(); i++) {
                                        String timePiece = timeConstraints.optString(i);
                                        if (!TextUtils.isEmpty(timePiece)) {
                                            // Each piece must split into at least two parts.
                                            // Otherwise indexing throws, the outer catch returns
                                            // 0, and the rest of the response is skipped, with
                                            // version already set.
                                            String[] timeRange = timePiece.split(decode(""));
                                            String[] customRange = new String[]{timeRange[0], timeRange[1]};
                                            EventRuleManager.getInstance().timeRanges.add(customRange);
                                        }
                                    }
                                }
                                JSONArray eventArray = dataObject.optJSONArray(decode(""));
                                if (eventArray != null) {
                                    for (int i = 0; i < eventArray.length(); i++) {
                                        JSONObject obj = eventArray.optJSONObject(i);
                                        if (obj != null) {
                                            ConfigItem config = new ConfigItem();
                                            // Every rule from the server starts enabled; fields
                                            // absent from the object become 0 through optInt.
                                            config.setEnabled(true);
                                            config.setEventId(obj.optInt(decode("")));
                                            config.setDelaySeconds(obj.optInt(decode("")));
                                            config.setCacheMinutes(obj.optInt(decode("")));
                                            config.setPeriod(obj.optInt(decode("")));
                                            config.setExpireMinutes(obj.optInt(decode("")));
                                            config.setCountLimit(obj.optInt(decode("")));
                                            config.setWindowMinutes(obj.optInt(decode("")));
                                            EventRuleManager.getInstance().addConfig(config);
                                        }
                                    }
                                }
                            } else {
                                Logger2.verbose(decode(""), decode(""));
                            }

                            JSONObject eventObject = dataObject.optJSONObject(decode(""));
                            if (eventObject != null) {
                                String eventPayload = eventObject.optString(decode(""));
                                Logger2.verbose(decode(""), decode("") + eventPayload);
                                // The payload is reported only when it is non-empty and differs
                                // from a fixed string.
                                if (!TextUtils.isEmpty(eventPayload) && !decode("").equals(eventPayload)) {
                                    SdkUtils.reportEventWithString(context, eventPayload);
                                }
                            }
                            // The nested object may be absent; saveConfig handles null itself.
                            saveConfig(context, dataObject.optJSONObject(decode("")));
                        }
                    } else {
                        Logger2.verbose(decode(""), decode("") + statusCode + decode("") + message);
                    }
                    // Non-2000 codes are returned as they are, and update then skips writing the
                    // cache file.
                    return statusCode;

                } catch (Throwable e) {
                    Logger2.warn(decode(""), decode("") + e.getMessage());
                    return 0;
                }
            } else {
                Logger2.verbose(decode(""), decode(""));
                return 0;
            }
        }
    }

    /**
     * Builds a fresh UsageConfig from the nested object and installs it in AppUsageReporter.
     * Nothing changes unless the inner object has a non-empty id field.
     */
    private void saveConfig(Context context, JSONObject appUsageObj) {
        if (appUsageObj == null) {
            Logger2.verbose(decode(""), decode(""));
            return;
        }
        JSONObject configObj = appUsageObj.optJSONObject(decode(""));
        if (configObj == null || TextUtils.isEmpty(configObj.optString(decode("")))) {
            Logger2.verbose(decode(""), decode(""));
            return;
        }
        // Kept in the field so requestConfig sends it back on the next request.
        uid = configObj.optString(decode(""));
        String payload = configObj.optString(decode(""));
        // A fixed string from the server counts the same as an empty payload.
        if (TextUtils.isEmpty(payload) || TextUtils.equals(decode(""), payload)) {
            payload = "";
        }
        if (!TextUtils.isEmpty(payload)) {
            AppUsageReporter.getInstance().processTrigger(context, payload);
        }
        AppUsageReporter.UsageConfig currentConfig = AppUsageReporter.getInstance().getConfig();
        // When the reporter already holds a config for the same uid, the data stored is whatever
        // loadConfig returns. processTrigger has already run with the new payload by then.
        if (currentConfig != null && TextUtils.equals(uid, currentConfig.getPackageName())) {
            payload = AppUsageReporter.getInstance().loadConfig(context);
            Logger2.verbose(decode(""), decode(""));
        }
        Logger2.verbose(decode(""), decode("") + payload);
        AppUsageReporter.UsageConfig usageConfig = new AppUsageReporter.UsageConfig().setPackageName(uid)
                .setData(payload).setEnabled(configObj.optInt(decode(""), 1) != 0);
        AppUsageReporter.getInstance().setConfig(usageConfig);
    }

    public static RemoteConfig getInstance() {
        if (instance == null) {
            synchronized (RemoteConfig.class) {
                if (instance == null) {
                    instance = new RemoteConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the raw encrypted response body, or null when there is no device id, the HTTP status
     * is not 200, the body is empty, or anything throws.
     */
    private String requestConfig(String cachedVersion) {
        try {
            String deviceId = SdkUtils.getDeviceId(context);
            if (TextUtils.isEmpty(deviceId)) {
                Logger2.warn(decode(""), decode(""));
                return null;
            }

            String endpoint = configUrl;
            if (ConfigConstants.useOverrideUrl && !TextUtils.isEmpty(overrideUrl)) {
                endpoint = overrideUrl;
            }

            JSONObject requestData = new JSONObject();
            requestData.put(decode(""), deviceId);
            requestData.put(decode(""), decode(""));
            requestData.put(decode(""), decode(""));
            requestData.put(decode(""), cachedVersion);
            String registrationId = SdkUtils.getCachedString(context);
            if (TextUtils.isEmpty(registrationId)) {
                registrationId = "";
            }
            requestData.put(decode(""), registrationId);
            String currentAppKey = ConfigConstants.appKey;
            if (TextUtils.isEmpty(currentAppKey)) {
                currentAppKey = "";
            } else {
                currentAppKey = currentAppKey.trim();
            }
            requestData.put(decode(""), currentAppKey);
            // The app key is stored in DeviceInfoStore only while no value has been stored yet.
            if (!TextUtils.isEmpty(currentAppKey) && TextUtils.isEmpty(cn.jiguang.cache3.PreferenceStore.getValue(context, cn.jiguang.cache3.ConfigItem.stringDefaultAltTwo()))) {
                DeviceInfoStore.getInstance().saveAppKey(context, currentAppKey);
            }
            String romVer = RomVersionDetector.getRomVersion();
            requestData.put(decode(""), romVer);
            // The ROM version is stored again whenever it differs, ignoring case, from the stored
            // one.
            if (!TextUtils.isEmpty(romVer) && !romVer.equalsIgnoreCase(cn.jiguang.cache3.PreferenceStore.getValue(context, cn.jiguang.cache3.ConfigItem.stringDefaultAltThree()))) {
                DeviceInfoStore.getInstance().saveRomVersion(context, romVer);
            }

            String deviceModel = Build.MODEL;
            requestData.put(decode(""), deviceModel);
            // The model, like the app key, is stored only when none is present.
            if (!TextUtils.isEmpty(deviceModel) && TextUtils.isEmpty(cn.jiguang.cache3.PreferenceStore.getValue(context, cn.jiguang.cache3.ConfigItem.stringDefaultAlt()))) {
                DeviceInfoStore.getInstance().saveModel(context, deviceModel);
            }

            String apiLevel = Integer.toString(Build.VERSION.SDK_INT);
            requestData.put(decode(""), apiLevel);
            // The API level, like the ROM version, is rewritten whenever it changes.
            if (!TextUtils.isEmpty(apiLevel) && !apiLevel.equalsIgnoreCase(cn.jiguang.cache3.PreferenceStore.getValue(context, cn.jiguang.cache3.ConfigItem.stringDefaultAltFour()))) {
                DeviceInfoStore.getInstance().saveSdkVersion(context, apiLevel);
            }
            String androidVer = String.format(Locale.ENGLISH, Build.VERSION.RELEASE);
            if (!TextUtils.isEmpty(androidVer)) {
                requestData.put(decode(""), androidVer);
            }

            String sdkName = SdkUtils.getSdkName();
            if (!TextUtils.isEmpty(sdkName)) {
                requestData.put(decode(""), sdkName);
            }
            String sdkStatusName = SdkUtils.getStateName(0);
            if (!TextUtils.isEmpty(sdkStatusName)) {
                requestData.put(decode(""), sdkStatusName);
            }
            requestData.put(decode(""), uid);

            Logger2.verbose(decode(""), decode("") + endpoint + decode("") + requestData.toString());
            HttpRequest httpReq = new HttpRequest(endpoint);
            httpReq.setRequestProperty(decode(""), decode(""));
            httpReq.setRequestProperty(decode(""), decode(""));
            httpReq.setRequestProperty(decode(""), decode(""));
            // Uses the same key and IV that processResponse uses for decryption.
            String encrypted = AesCipher.encrypt(requestData.toString().getBytes(), ConfigConstants.aesKey, ConfigConstants.aesIv);
            Logger2.verbose(decode(""), decode("") + encrypted + decode("") + requestData);
            httpReq.setBody(encrypted);
            HttpResponse responseData = HttpUtils.httpPost(context, httpReq);
            int statusCode = responseData.getResponseCode();
            Logger2.verbose(decode(""), decode("") + statusCode);
            if (200 != statusCode) {
                return null;
            }

            String resp = responseData.getResponseBody();
            Logger2.verbose(decode(""), decode("") + statusCode + decode("") + resp);
            if (TextUtils.isEmpty(resp)) {
                return null;
            }
            Logger2.verbose(decode(""), decode(""));
            return resp;
        } catch (Throwable e) {
            Logger2.warn(decode(""), decode("") + e.getMessage());
        }
        return null;
    }

    // Splits long messages into chunks so no single log line exceeds the length limit
    public static void logLong(String tag, String logContent) {
        int maxLength = 4000;
        // Chunk size is the limit less the tag length. With a 10-character tag and 9000 characters
        // of content, the loop logs 3990 and 3990 characters, then the last line logs the
        // remaining 1020.
        int chunkSize = maxLength - tag.length();
        for (; logContent.length() > chunkSize; logContent = logContent.substring(chunkSize)) {
            Logger2.verbose(tag, logContent.substring(0, chunkSize));
        }
        Logger2.verbose(tag, logContent);
    }

    /**
     * Synchronized, so concurrent fetchSync and fetchAsync calls update one at a time.
     */
    public synchronized void update(Context context) {
        // After three straight failures, this call records the refresh timestamp and clears the
        // counter instead of sending a request.
        if (failCount >= 3) {
            Logger2.verbose(decode(""), decode(""));
            PreferenceStore.recordTimestamp(context, decode(""));
            failCount = 0;
            return;
        }
        if (PreferenceStore.isRefreshDue(context, decode(""))) {
            // Loads the cache first so that version holds the cached version before it is sent to
            // the server.
            loadCachedConfig(context);
            String response = requestConfig(version);
            if (!TextUtils.isEmpty(response)) {
                // The file is rewritten only on status 2000. The timestamp and counter reset for
                // any non-empty body, even one that fails to parse.
                if (processResponse(context, response) == 2000) {
                    FileCache.writeFile(context, decode(""), response);
                }
                PreferenceStore.recordTimestamp(context, decode(""));
                failCount = 0;
            } else {
                failCount++;
            }
        } else {
            loadCachedConfig(context);
        }
    }

    /**
     * Waits up to timeoutSeconds. FutureTask.get does not cancel on timeout, so update can keep
     * running on the worker. Timeouts and errors are swallowed, and the result is discarded.
     */
    public void fetchSync(Context context, int timeoutSeconds) {
        try {
            this.context = context;
            FutureTask<Integer> futureTask = new FutureTask(new ConfigFetchTask(context));
            SdkUtils.runOnWorker(futureTask);
            futureTask.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Throwable e) {
            Logger2.verbose(decode(""), decode(""));
        }
    }

    public void fetchAsync(Context context, ConfigListener listener) {
        this.context = context;
        // The listener runs after update whether it succeeded or threw; a null listener is
        // allowed.
        SdkUtils.runOnWorker(new SafeRunnable() {
            @Override
            public void execute() {
                try {
                    update(context);
                } catch (Throwable e) {
                    Logger2.verbose(decode(""), decode("") + e);
                }
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }

    public void loadCachedConfig(Context context) {
        synchronized (lock) {
            // Once any response has set version, this does nothing, so the file is parsed only
            // until a version is known.
            if (!TextUtils.isEmpty(version)) {
                return;
            }
            String cachedContent = FileCache.readFile(context, decode(""));
            if (!TextUtils.isEmpty(cachedContent)) {
                processResponse(context, cachedContent);
            }
        }
    }

    public class ConfigFetchTask implements Callable<Integer> {
        private Context context;

        public ConfigFetchTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        public Integer call() {
            RemoteConfig.this.update(context);
            // Always yields 0; fetchSync ignores the value anyway.
            return 0;
        }
    }

}
