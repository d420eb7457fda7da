/*
 * Static helpers that gather SDK state for reporting. Most getters pass a ConfigItem key to
 * PreferenceStore or delegate to DeviceIdProvider, ActionManager or JCoreManager. readJsonConfig
 * loads a JSON object from a file in the app's files directory. fillCommonInfo stamps a payload
 * with the server-adjusted time from ServerTimeSync, the caller's value and a stored string.
 * initActivityLifecycle registers lifecycle callbacks from the main process, and isReportDue
 * decides from a stored flag, last report time and interval whether a report should be sent. File,
 * JSON, lifecycle and intent failures are caught and logged rather than thrown.
 */
package cn.jiguang.report4;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.analytics.page.ActivityLifecycle;
import cn.jiguang.analytics.page.JOperateActivityLifecycle;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.log3.Logger2;
import cn.jiguang.codec.AppMetaUtils;
import cn.jiguang.router.DeviceIdProvider;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.FileUtils;
import cn.jiguang.util2.StringUtils2;
import cn.jiguang.internal.ActionManager;
import cn.jiguang.internal.JConstants;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;

import obfuscation.strings.decoder.StringDecoder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportHelper {

    public static Object getActionMap() {
        return ActionManager.getActionMap();
    }

    /**
     * Returns null in three cases: an empty file name, a blank file, or any Throwable, which
     * includes malformed JSON.
     */
    public static JSONObject readJsonConfig(Context context, String fileName) {
        String jsonStr;
        try {
            if (TextUtils.isEmpty(fileName)) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return null;
            }
            java.io.File file = FileUtils.getFilesDirFile(context, fileName);
            jsonStr = FileUtils.readFileString(file);
            if (StringUtils2.isBlank(jsonStr)) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return null;
            }
            // Trimming removes leading and trailing whitespace before parsing.
            return new JSONObject(jsonStr.trim());
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""),
                    StringDecoder.decode("") + fileName + StringDecoder.decode("") + e);
            return null;
        }
    }

    /**
     * A null jsonObj is replaced by a new object. If a put throws JSONException, it is logged and
     * the partly filled object is still returned.
     */
    public static JSONObject fillCommonInfo(Context context, JSONObject jsonObj, String value) {
        try {
            if (jsonObj == null) {
                jsonObj = new JSONObject();
            }
            // Time in seconds, shifted by the stored server-minus-local clock offset.
            jsonObj.put(StringDecoder.decode(""), ServerTimeSync.getAdjustedNowSeconds(context));
            jsonObj.put(StringDecoder.decode(""), value);
            jsonObj.put(StringDecoder.decode(""), PreferenceStore.getValue(context, ConfigItem.stringPlainAlt()));
        } catch (JSONException e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        return jsonObj;
    }

    /**
     * Synchronized, so two concurrent calls cannot both pass the flag check and register the
     * callbacks twice.
     */
    public static synchronized void initActivityLifecycle(Context context) {
        try {
            // Proceeds only while isInstrumentationHookFailed is true, on API 14 or later
            // (registerActivityLifecycleCallbacks needs it), and with an Application context.
            if (!JConstants.isInstrumentationHookFailed ||
                    android.os.Build.VERSION.SDK_INT < 14 ||
                    !(context instanceof Application)) {
                return;
            }
            String processName = DeviceInfo.getProcessName(context);
            String packageName = context.getPackageName();
            // Only the main process, whose name equals the package name, registers. Other
            // processes return here.
            if (processName == null || packageName == null ||
                    !context.getPackageName().equals(processName)) {
                Logger2.debug(StringDecoder.decode(""),
                        StringDecoder.decode("") + processName);
                return;
            }
            // Clearing the flag before registering makes any later call return at the first check.
            // If registration throws, the catch sets the flag back so a later call can try again.
            JConstants.isInstrumentationHookFailed = false;
            ActivityLifecycle activityLifecycle = new ActivityLifecycle();
            ((Application) context).registerActivityLifecycleCallbacks(activityLifecycle);
            ((Application) context).registerActivityLifecycleCallbacks(new JOperateActivityLifecycle());
            Activity startActivity = DeviceInfo.findOwnActivity(context);
            // The app may already show an activity that the new tracker never saw. If the
            // tracker's count is still zero, created, started and resumed are replayed for that
            // activity, in lifecycle order.
            if (startActivity != null && ActivityLifecycle.activityTaskCount == 0) {
                activityLifecycle.onActivityCreated(startActivity, null);
                activityLifecycle.onActivityStarted(startActivity);
                activityLifecycle.onActivityResumed(startActivity);
            }
            Logger2.debug(StringDecoder.decode(""),
                    StringDecoder.decode("") + packageName + StringDecoder.decode("") + processName);
        } catch (Throwable e) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + e);
            JConstants.isInstrumentationHookFailed = true;
        }
    }

    /**
     * Only an intent whose action matches the expected constant is forwarded, with its extras, as
     * event 3. A null intent or any other action is just logged, and a Throwable from either path
     * is caught.
     */
    public static void handleIntentEvent(Context context, Intent intent) {
        try {
            if (intent != null && StringDecoder.decode("").equals(intent.getAction())) {
                Bundle bundleExtra = intent.getExtras();
                JCoreManager.onEvent(context, StringDecoder.decode(""),
                        3, StringDecoder.decode(""), bundleExtra);
            } else {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") +
                        (intent == null ? StringDecoder.decode("") : intent.getAction()));
            }
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
        }
    }


    public static void reportEvent(Context context, Object data) {
        // Sent as event 14 with the data object and no extras.
        JCoreManager.onEvent(context, StringDecoder.decode(""), 14, null, null, data);
    }

    public static void addAction(String action, String delta) {
        ActionManager.addAction(action, delta);
    }

    public static String getDeviceInfo(Context context) {
        return PreferenceStore.getValue(context, ConfigItem.stringForcedDefault());
    }

    public static String getStoredString(Context context) {
        return PreferenceStore.loadValue(context, ConfigItem.stringPlain());
    }

    public static String getStoredValue(Context context) {
        return PreferenceStore.getValue(context, ConfigItem.stringPlainAlt());
    }

    /**
     * Returns DeviceIdProvider.getAppKey, the same value as getAppKey.
     */
    public static String getNetworkInfo(Context context) {
        return DeviceIdProvider.getAppKey(context);
    }

    public static String getAppKey(Context context) {
        return DeviceIdProvider.getAppKey(context);
    }

    /** The key the app gave through the init API (JConstants.APP_KEY); "" until it has. */
    public static String getApiAuthKey(Context context) {
        return TextUtils.isEmpty(JConstants.APP_KEY) ? "" : JConstants.APP_KEY;
    }

    public static String getVersion(Context context) {
        Pair<String, Long> versionInfo = DeviceIdProvider.getVersionInfo(context);
        // A null version pair yields an empty string.
        return versionInfo == null ? "" : versionInfo.first;
    }

    public static long getLongInfo(Context context) {
        return PreferenceStore.getValue(context, ConfigItem.longForced());
    }

    /**
     * Returns the channel from DeviceIdProvider.
     */
    public static String getPhoneInfo(Context context) {
        return DeviceIdProvider.getChannel(context);
    }

    public static String getPackageChannel(Context context) {
        String channel = PreferenceStore.getValue(context, ConfigItem.stringForced());
        // The stored channel wins. Only when it is null or empty is the channel read from the app
        // metadata.
        if (TextUtils.isEmpty(channel)) {
            channel = AppMetaUtils.getChannel(context);
        }
        return channel;
    }

    public static String getSavedString(Context context) {
        String result = PreferenceStore.getValue(context, ConfigItem.stringForcedSyncedAlt());
        // Falls back to the second stored key when the first is null or empty.
        if (TextUtils.isEmpty(result)) {
            result = PreferenceStore.getValue(context, ConfigItem.stringForcedAlt());
        }
        return result;
    }

    /**
     * Bundles three stored values, a string, a long and an int, into a map under fixed keys. The
     * third is the same key getCount reads.
     */
    public static Object getCounters(Context context) {
        Map<String, Object> map = new HashMap<>();
        Object obj = PreferenceStore.getValue(context, ConfigItem.stringWithSharedPrefix());
        long time = PreferenceStore.getValue(context, ConfigItem.longMinusOneWithSharedPrefix());
        int intVal = PreferenceStore.getValue(context, ConfigItem.intMinusOneWithSharedPrefix());
        map.put(StringDecoder.decode(""), obj);
        map.put(StringDecoder.decode(""), time);
        map.put(StringDecoder.decode(""), intVal);
        return map;
    }

    public static int getIntInfo(Context context) {
        return PreferenceStore.getValue(context, ConfigItem.intMinusOneForcedAlt());
    }

    public static boolean isReportDue(Context context) {
        Logger2.debug(StringDecoder.decode(""),
                StringDecoder.decode(""));
        // A missing flag counts as allowed, so only an explicit false blocks reporting.
        Boolean canReport = PreferenceStore.getValue(context, ConfigItem.booleanTrueWithPrefix());
        if (canReport == null || canReport) {
            long lastReportTime = PreferenceStore.getValue(context, ConfigItem.longZeroWithPrefix());
            long reportInterval = PreferenceStore.getValue(context, ConfigItem.longZeroWithPrefixAlt());
            Logger2.debug(StringDecoder.decode(""),
                    StringDecoder.decode("") + reportInterval + StringDecoder.decode("") + lastReportTime);
            // With an interval set, a report is due when none was recorded, or once the interval
            // has passed. For example, interval 3,600,000 and last 1,000,000 give due only after
            // time 4,600,000.
            if (reportInterval > 0) {
                if (lastReportTime > 0) {
                    return System.currentTimeMillis() > reportInterval + lastReportTime;
                }
                return true;
            } else {
                // With no interval, the current time is stored as the last report time. The method
                // returns true only if no earlier time existed, so the first call is due and later
                // calls are not.
                PreferenceStore.putAll(context,
                        ConfigItem.longZeroWithPrefix().setValue(System.currentTimeMillis()));
                return lastReportTime <= 0;
            }
        } else {
            Logger2.debug2(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return false;
        }
    }

    public static int getCount(Context context) {
        return PreferenceStore.getValue(context, ConfigItem.intMinusOneWithSharedPrefix());
    }
}
