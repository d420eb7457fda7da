/*
 * Keeps a process-wide on/off switch with an expiry time, restored from shared preferences and
 * refreshed from a remote endpoint. initialize runs its body at most once per process, guarded by
 * initDone and synchronized. It reads the persisted "flag, separator, expiry" string and, if the
 * current time is past expireTime, queues a SwitchSyncTask. That task posts device and SDK info to
 * the URL from getTagString. A successful reply goes through handleResponse into parseResponse,
 * which clamps the timeout, persists the new state and calls updateState. checkEnabled triggers
 * initialize lazily and returns the cached flag.
 */
package cn.jiguang.router;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.internal.ActionManager;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log3.Logger2;
import cn.jiguang.remote2.HttpResult;
import cn.jiguang.remote2.HttpSender;
import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.utils.ByteDecoder;

import obfuscated.strings.runtime.StringDecoder;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SwitchController {
    private static final String tagString = ByteDecoder.decode(new byte[]{});
    /**
     * Current switch value. It starts false, so the switch is off until state is loaded or
     * received, and loadState and updateState replace the instance instead of setting it.
     */
    private static AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Wall-clock milliseconds after which the state counts as stale; 0 means the first initialize
     * always schedules a sync.
     */
    private static long expireTime = 0;
    /**
     * null means initialize has not run yet. true means it ran, or checkEnabled found the SDK info
     * unavailable; in both cases neither path tries again.
     */
    private static Boolean initDone = null;

    /**
     * Writes the same combined string that loadState later splits. Failures are logged and
     * swallowed, so a preferences error never stops response handling.
     */
    private static void persistState(Context context, String expire) {
        try {
            Logger2.debug(StringDecoder.decode(""),
                    StringDecoder.decode("") + expire);
            context.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE)
                    .edit()
                    .putString(StringDecoder.decode(""), expire)
                    .apply();
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""),
                    StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Entry point for a parsed server reply; SwitchSyncTask calls it only after a result code of
     * 0.
     */
    public static void handleResponse(Context context, JSONObject json) {
        parseResponse(context, json);
    }

    /**
     * Records the expiry every time, but sends event 81 with the new value in a Bundle only when
     * the flag actually changes, so repeated identical replies raise no event.
     */
    private static void updateState(Context context, boolean enableState, long expire) {
        expireTime = expire;
        if (enabled.get() != enableState) {
            Logger2.debug(StringDecoder.decode(""),
                    StringDecoder.decode("") + enableState);
            if (!enableState) {
                enabled = new AtomicBoolean(enableState);
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean(StringDecoder.decode(""), enableState);
            JCoreManager.onEvent(context, "", 81, null, bundle);
        }
        if (enableState) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        enabled = new AtomicBoolean(enableState);
        Logger2.info(StringDecoder.decode(""),
                StringDecoder.decode("") + enableState + StringDecoder.decode("") + expireTime);
    }

    /**
     * Initializes with the app context only when the running build number equals the SDK version
     * constant and init has not happened. Otherwise, or on any exception, it just returns the
     * cached flag.
     */
    public static boolean checkEnabled() {
        try {
            if (SdkBootstrap.sdkBuildNumber == JConstants.SDK_VERSION_INT && initDone == null) {
                if (ActionManager.wrapSdkTypeVersionInfo(new JSONObject())) {
                    Context context = JConstants.getAppContext(null);
                    if (context != null) {
                        return initialize(context);
                    }
                } else {
                    // Marks init as done without loading state, so later calls go straight to
                    // returning the cached flag.
                    initDone = true;
                }
            }
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""),
                    StringDecoder.decode("") + e);
        }
        return enabled.get();
    }

    /**
     * True only for 1, 3, 4 and 5; for example, 0 or 2 gives false.
     */
    public static boolean isStatusOk(int status) {
        return status == 1 || status == 4 ||
            status == 5 || status == 3;
    }

    /**
     * Synchronized so that concurrent first calls load state and schedule at most one sync. The
     * returned flag is the persisted one; a sync result only arrives later through the task.
     */
    public synchronized static boolean initialize(Context context) {
        if (initDone != null) {
            return enabled.get();
        }

        initDone = true;
        loadState(context);

        // An expired or never-stored state (expireTime 0) schedules the sync task with no delay.
        if (System.currentTimeMillis() > expireTime) {
            TaskExecutor.execute(StringDecoder.decode(""), new SwitchSyncTask(context), 0, false);
        } else {
            if (enabled.get()) {
                Logger2.error(StringDecoder.decode(""),
                        StringDecoder.decode(""));
            }
            Logger2.debug(StringDecoder.decode(""),
                    StringDecoder.decode(""));
        }

        return enabled.get();
    }

    /**
     * Returns 1 when a service name is set; both null and empty give 0.
     */
    public static int getRegistrationFlag() {
        return TextUtils.isEmpty(SdkBootstrap.serviceName) ? 0 : 1;
    }

    /**
     * Only an integer value of exactly 1 enables the switch. The timeout is in seconds and
     * defaults to 43200, which is 12 hours.
     */
    private static void parseResponse(Context context, JSONObject json) {
        if (json == null) return;
        try {
            int v = json.optInt(StringDecoder.decode(""));
            boolean enable = (v == 1);
            long timeout = json.optLong(StringDecoder.decode(""), 43200L);
            Logger2.debug(StringDecoder.decode(""),
                    StringDecoder.decode("") + enable +
                            StringDecoder.decode("") + timeout);
            // Clamps the timeout to 0..86400 seconds. A non-positive value makes the state expire
            // at once, and 100000 becomes 86400, which is one day.
            if (timeout <= 0) {
                timeout = 0;//无效值，过期
            } else if (timeout >= 86400) {
                timeout = 86400;
            }
            // For example, a timeout of 43200 at time T gives an expiry of T + 43,200,000 ms.
            long expire = System.currentTimeMillis() + timeout * 1000;
            // Persisted before the in-memory update, in the format that loadState parses.
            persistState(context, enable + StringDecoder.decode("") + expire);
            updateState(context, enable, expire);
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""),
                    StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Returns true only when a non-empty stored value parsed fully. A malformed value, such as one
     * with no separator or a bad number, throws before any field is assigned, so the previous
     * in-memory state stays.
     */
    private static boolean loadState(Context context) {
        try {
            String info = context.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE)
                    .getString(StringDecoder.decode(""), "");
            Logger2.info(StringDecoder.decode(""),
                    StringDecoder.decode("") + info);
            if (!TextUtils.isEmpty(info)) {
                String[] split = info.split(StringDecoder.decode(""));
                // parseBoolean gives true only for "true" in any letter case; anything else gives
                // false.
                boolean enable = Boolean.parseBoolean(split[0]);
                long expire = Long.parseLong(split[1]);
                Logger2.debug(StringDecoder.decode(""),
                        StringDecoder.decode("") + enable +
                                StringDecoder.decode("") + expire);
                expireTime = expire;
                enabled = new AtomicBoolean(enable);
                return true;
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        return false;
    }

    public static String getTagString() {
        return tagString;
    }

    /**
     * Background job queued by initialize. It keeps the given context and makes one request each
     * time execute runs.
     */
    public static class SwitchSyncTask extends TaskCallback {
        private Context context;

        public SwitchSyncTask(Context context) {
            this.context = context;
            name = StringDecoder.decode("");
        }

        /**
         * Returns 0 for result code 0 and -2 when the sender reports -3. Every other case returns
         * -1: a missing device id, missing SDK info, an empty URL, an exception, or any other
         * code.
         */
        private int requestSwitch(Context context) {
            JSONObject jsonObject;
            HttpResult httpResult;
            String content;
            int resultCode;
            try {
                String deviceId = cn.jiguang.device.DeviceIdProvider.getDeviceId(context);
                if (TextUtils.isEmpty(deviceId)) {
                    Logger2.warn(StringDecoder.decode(""),
                            StringDecoder.decode(""));
                    return -1;
                }
                String requestUrl = getTagString();
                jsonObject = new JSONObject();
                //add common info
                if (!ActionManager.getInstance().wrapSdkTypeVersionInfo(jsonObject)) {
                    Logger2.warn(StringDecoder.decode(""),
                            StringDecoder.decode(""));
                    return -1;
                }
                //add custom info
                if (jsonObject.length() > 0) {
                    jsonObject.put(StringDecoder.decode(""), deviceId);
                    jsonObject.put(StringDecoder.decode(""), StringDecoder.decode(""));
                }

                Logger2.debug(StringDecoder.decode(""),
                        StringDecoder.decode("") + requestUrl +
                                StringDecoder.decode("") + jsonObject.toString());
                if (TextUtils.isEmpty(requestUrl)) {
                    Logger2.warn(StringDecoder.decode(""),
                            StringDecoder.decode(""));
                    return -1;
                }
                httpResult = HttpSender.postText(requestUrl, jsonObject.toString(), context, false, 3, 3);
                int responseCode = httpResult.getCode();
                content = httpResult.getBody();
                Logger2.debug(StringDecoder.decode(""),
                        StringDecoder.decode("") + responseCode + StringDecoder.decode("") + content);
                resultCode = httpResult.getCode();
            } catch (Throwable e) {
                return -1;
            }
            // Maps -3 to -2 so callers can tell this case apart from other failures.
            if (resultCode == -3) {
                return -2;
            }
            try {
                String tag;
                String message;
                if (resultCode != -1) {
                    if (resultCode == 0) {
                        if (!TextUtils.isEmpty(content)) {
                            // An empty body still counts as success but leaves the state
                            // unchanged. A body that is not valid JSON throws and ends at the -1
                            // below.
                            handleResponse(context, new JSONObject(content));
                        }
                        return 0;
                    }
                    tag = StringDecoder.decode("");
                    message = StringDecoder.decode("") + jsonObject.toString() + StringDecoder.decode("");
                } else {
                    tag = StringDecoder.decode("");
                    message = StringDecoder.decode("") + jsonObject.toString() + StringDecoder.decode("") + httpResult.getBody();
                }
                Logger2.debug(tag, message);
            } catch (Throwable e) {

            }
            // Reached after logging for any other non-zero code, or after a swallowed exception
            // while handling the reply.
            return -1;
        }

        @Override
        public void execute() {
            Logger2.debug(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            // On failure only a warning is logged; nothing here schedules the request again.
            int requestCode = requestSwitch(context);
            if (requestCode != 0) {
                Logger2.warn(StringDecoder.decode(""),
                        StringDecoder.decode("") + requestCode);
            }
        }
    }
}
