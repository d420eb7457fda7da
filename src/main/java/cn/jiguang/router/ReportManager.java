/*
 * Keeps a server-controlled on/off state and its expiry time in static fields, and saves them to
 * shared preferences as the state, a separator and an expiry timestamp. The first query, through
 * isEnabled or initialize, loads the saved pair. If the expiry has passed, it submits a ReportTask
 * that posts the device id, a stored config number and a fresh random id. Only a response that
 * echoes that same id reaches onResponse. parseResponse clamps the lifetime to between zero and
 * one day, saves the new pair and then applies it through setEnabled, which raises an event
 * whenever the state flips.
 */
package cn.jiguang.router;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.remote2.HttpResult;
import cn.jiguang.remote2.HttpSender;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log.Logger;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.util.ByteDecoder;

import protect.strings.runtime.StringDecoder;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/*
 * 维护服务端下发的开关状态及其过期时间，过期后重新请求
 * */
public class ReportManager {

    /**
     * Passed as the first argument to HttpSender.postText in sendReport; when it is empty the
     * report is abandoned before any request is sent.
     */
    private static final String versionTag = ByteDecoder.decode(new byte[]{});

    /**
     * Starts false, so the feature counts as off until a saved value or a server response says
     * otherwise.
     */
    private static AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Null means initialize has not run yet; initialize sets it to true and nothing shown resets
     * it, so the load-and-fetch sequence happens at most once per process.
     */
    private static Boolean initialized = null;
    /**
     * Epoch milliseconds; the default of zero is always in the past, so a first run with nothing
     * saved triggers a fetch.
     */
    private static long expireTime = 0;

    // 将开关状态与过期时间写入本地存储
    private static void saveToPrefs(Context context, String value) {
        try {
            Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + value);
            context.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE).edit().putString(StringDecoder.decode(""), value).apply();
        } catch (Throwable e) {
            Logger.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    public static void onResponse(Context context, JSONObject response) {
        parseResponse(context, response);
    }

    /**
     * Stores the expiry before anything else. When the new state differs from the current one, it
     * publishes the change through JCoreManager.onEvent with a Bundle carrying the new boolean,
     * and then replaces the flag.
     */
    private static void setEnabled(Context context, boolean newState, long expireTs) {
        expireTime = expireTs;
        if (enabled.get() != newState) {
            Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + newState);
            if (!newState) {
                enabled = new AtomicBoolean(newState);
            }
            Bundle data = new Bundle();
            data.putBoolean(StringDecoder.decode(""), newState);
            JCoreManager.onEvent(context, "", 81, null, data);
        }
        if (newState) {
            Logger.error(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        enabled = new AtomicBoolean(newState);
        Logger.info(StringDecoder.decode(""),
                StringDecoder.decode("") + newState +
                        StringDecoder.decode("") + expireTime);
    }

    /**
     * Initializes lazily from the application context. If that context is still null, it returns
     * the current flag without setting initialized, so a later call can try again.
     */
    public static boolean isEnabled() {
        if (initialized == null) {
            Context context = JConstants.getAppContext(null);
            if (context != null) {
                Logger.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return initialize(context);
            }
        }
        return enabled.get();
    }

    /**
     * Marks itself initialized before loading, so repeated calls return early. The returned value
     * reflects the saved state only, because the fetched result arrives later through the
     * background task.
     */
    public static synchronized boolean initialize(Context context) {
        if (initialized != null) {
            return enabled.get();
        }
        initialized = true;
        loadFromPrefs(context);
        // For example, if the saved expiry is now minus 1 ms, or nothing was saved and it is still
        // 0, a ReportTask is queued; otherwise the cached state is kept as is.
        if (System.currentTimeMillis() > expireTime) {
            TaskExecutor.submit(StringDecoder.decode(""), new ReportTask(context), 0, false);
        } else {
            if (enabled.get()) {
                Logger.error(StringDecoder.decode(""), StringDecoder.decode(""));
            }
            Logger.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        return enabled.get();
    }

    public static String getVersionTag() {
        return versionTag;
    }

    // 持久化存储的值，格式为：开关状态 + 分隔符 + 过期时间戳
    private static void parseResponse(Context context, JSONObject response) {
        if (response == null) {
            return;
        }
        try {
            // The state is true only when the nested field equals one expected string, and any
            // other value turns it off. A missing lifetime defaults to 43200 seconds, which is 12
            // hours.
            JSONObject data = response.optJSONObject(StringDecoder.decode(""));
            if (data != null) {
                boolean newState = StringDecoder.decode("").equals(data.optString(StringDecoder.decode("")));
                long ttl = data.optLong(StringDecoder.decode(""), 12 * 60 * 60L);
                Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + newState + StringDecoder.decode("") + ttl);
                // Clamps the lifetime to 0 to 86400 seconds. A value of 100000 becomes 86400,
                // giving an expiry of now plus 86,400,000 ms; a negative value becomes 0, so the
                // state expires immediately.
                if (ttl <= 0) {
                    ttl = 0;
                }
                if (ttl >= 24 * 60 * 60L) {
                    ttl = 24 * 60 * 60;
                }
                long expireTs = System.currentTimeMillis() + ttl * 1000;
                // Saved before it is applied, so the stored pair and the in-memory state come from
                // the same response.
                saveToPrefs(context, newState + StringDecoder.decode("") + expireTs);
                setEnabled(context, newState, expireTs);
            }
        } catch (Throwable e) {
            Logger.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Any missing part, bad number or other exception is caught and returns false, leaving the
     * defaults untouched; initialize ignores the return value. Boolean.parseBoolean treats
     * anything other than "true" (ignoring case) as false.
     */
    private static boolean loadFromPrefs(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);
            String saved = prefs.getString(StringDecoder.decode(""), "");
            Logger.info(StringDecoder.decode(""), StringDecoder.decode("") + saved);

            if (!TextUtils.isEmpty(saved)) {
                String[] parts = saved.split(StringDecoder.decode(""));
                boolean enabledVal = Boolean.parseBoolean(parts[0]);
                long expireVal = Long.parseLong(parts[1]);
                Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + enabledVal + StringDecoder.decode("") + expireVal);
                expireTime = expireVal;
                enabled = new AtomicBoolean(enabledVal);
                return true;
            }
        } catch (Throwable e) {
            Logger.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        return false;
    }

    public static class ReportTask extends TaskCallback {
        private Context appContext;

        public ReportTask(Context context) {
            this.appContext = context;
            this.name = StringDecoder.decode("");
        }

        /**
         * Returns 0 when the HTTP call succeeds, even if the body is empty or the echoed id does
         * not match. It returns -2 for result code -3 and -1 for every other failure, including
         * thrown exceptions.
         */
        private int sendReport(Context context) {
            try {
                String deviceId = cn.jiguang.device.DeviceIdProvider.getDeviceId(context);
                if (TextUtils.isEmpty(deviceId)) {
                    Logger.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                    return -1;
                }
                long configVersion = PreferenceStore.getValue(context, ConfigItem.longForced());
                String version = getVersionTag();
                // Sent with the request and expected back in the response, which ties the reply to
                // this call.
                String randomId = UUID.randomUUID().toString();
                JSONObject request = new JSONObject();
                request.put(StringDecoder.decode(""), deviceId);
                request.put(StringDecoder.decode(""), configVersion);
                request.put(StringDecoder.decode(""), randomId);
                Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + version + StringDecoder.decode("") + request.toString());

                if (TextUtils.isEmpty(version)) {
                    Logger.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                    return -1;
                }

                HttpResult response = HttpSender.postText(version, request.toString(), context, false, 0x3, 0x3);
                int responseCode = response.getCode();
                String responseBody = response.getBody();

                Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + responseCode + StringDecoder.decode("") + responseBody);

                // Case -2 shares the default branch, so every unlisted code is treated as a plain
                // failure.
                switch (response.getCode()) {
                    case -3:
                        return -2;
                    case -2:
                    default:
                        Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + request.toString() + StringDecoder.decode(""));
                        return -1;
                    case -1:
                        Logger.debug(StringDecoder.decode(""), StringDecoder.decode("") + request.toString() + StringDecoder.decode("") + response.getBody());
                        return -1;
                    case 0:
                        if (!TextUtils.isEmpty(responseBody)) {
                            JSONObject resp = new JSONObject(responseBody);
                            String respId = resp.optString(StringDecoder.decode(""));
                            // A reply whose id differs is logged and ignored, and the cached state
                            // and its expiry stay unchanged.
                            if (randomId.equals(respId)) {
                                onResponse(context, new JSONObject(responseBody));
                            } else {
                                Logger.warn(StringDecoder.decode(""), StringDecoder.decode("") + randomId + StringDecoder.decode("") + respId);
                            }
                        }
                        return 0;
                }
            } catch (Throwable e) {
                return -1;
            }
        }

        @Override
        public void execute() {
            Logger.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            // A nonzero result is only logged, and this method makes no retry.
            int result = sendReport(appContext);
            if (result != 0) {
                Logger.warn(StringDecoder.decode(""), StringDecoder.decode("") + result);
            }
        }
    }
}
