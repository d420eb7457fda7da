/*
 * Decides whether the app's current notification on/off state should be reported, and reports it.
 * reportStatus reads a previously stored text value and gets the current state: from
 * NotificationManager on API 24 and above, or from an AppOpsManager check found by reflection
 * below that. It sends an event only when there is no stored value, the stored value is
 * unrecognized, or it names the opposite state. After sending, it stores a marker for the new
 * state, so repeated calls with an unchanged state send nothing. EventRuleManager rules gate both
 * the whole report and two optional fields.
 */
package cn.jiguang.notify;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.PreferenceStore;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.rules.EventRuleManager;

import textguard.strings.runtime.StringDecoder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 通知开关
 */
public class NotificationStatus {

    /**
     * 是否开启通知栏开关
     *
     * @param con  context
     * @param from 来源
     */
    public static void reportStatus(Context con, int from) {
        // Rule 1800 gates everything: when it is not allowed, nothing is read, checked, sent or
        // stored.
        if (!EventRuleManager.getInstance().isAllowed(1800)) {
            return;
        }

        String stored = PreferenceStore.getStoredText(con);
        NotificationStatus instance = new NotificationStatus();
        boolean isEnable = instance.isNotificationEnabled(con); // 当前状态

        // With no stored value the state is always reported, as on a first call.
        boolean toReport = true;
        if (!TextUtils.isEmpty(stored)) {
            boolean isOn = false, isOff = false;
            if (TextUtils.equals(StringDecoder.decode(""), stored)) {
                isOn = true;
            } else if (TextUtils.equals(StringDecoder.decode(""), stored)) {
                isOff = true;
            }
            // For a recognized marker, a report happens only on a change. For example, a value
            // matching the first marker sets isOn true; with isEnable also true, isEnable != isOn
            // is false and nothing is sent.
            if (isOn || isOff) {
                toReport = (isEnable != isOn);
            } else {
                // An unrecognized stored value forces a report, after which the value is
                // overwritten with one of the two known markers.
                toReport = true;
                Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        }

        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + stored
                + StringDecoder.decode("") + isEnable
                + StringDecoder.decode("") + toReport
                + StringDecoder.decode("") + from);
        // 上报状态
        if (toReport) {
            try {
                JSONObject json = new JSONObject();
                json.put(StringDecoder.decode(""), isEnable);
                // Rules 1801 and 1802 each control one optional field independently, while the
                // enabled flag and the from value are always put.
                if (EventRuleManager.getInstance().isAllowed(1801)) {
                    json.put(StringDecoder.decode(""), SdkUtils.getPropertyValue(con, ""));
                }
                if (EventRuleManager.getInstance().isAllowed(1802)) {
                    json.put(StringDecoder.decode(""), SdkUtils.getManufacturer(con));
                }
                json.put(StringDecoder.decode(""), from);
                // mergeJson runs before reportEventWithObject, so whatever it adds to json is part
                // of the sent event.
                SdkUtils.mergeJson(con, json, StringDecoder.decode(""));
                SdkUtils.reportEventWithObject(con, json);
                // The new marker is stored only if reporting returned without throwing. On an
                // exception the catch skips this line, so the next call compares against the older
                // value and reports again.
                PreferenceStore.saveStoredText(con, isEnable ? StringDecoder.decode("") : StringDecoder.decode(""));
            } catch (Throwable e) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            }
        } else {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    private boolean isNotificationEnabled(Context con) {
        // NotificationManager.areNotificationsEnabled exists from API 24. Older versions fall back
        // to the app-op check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // sdk >= 24
            return areNotificationsEnabledApi24(con);
        } else {
            return checkAppOpsEnabled(con);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private boolean areNotificationsEnabledApi24(Context con) {
        try {
            NotificationManager nm = (NotificationManager) con.getSystemService(StringDecoder.decode(""));
            return nm.areNotificationsEnabled();
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        // Any failure is treated as "enabled", so this method returns false only when the system
        // call actually says notifications are off.
        return true;
    }

    /**
     * Reads an op code from a field of AppOpsManager and passes it, with the app's uid and package
     * name, to a method looked up by reflection. The result counts as enabled when it equals
     * MODE_ALLOWED.
     */
    private boolean checkAppOpsEnabled(Context con) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) con.getSystemService(StringDecoder.decode(""));
            ApplicationInfo appInfo = con.getApplicationInfo();
            String pkg = con.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class appOpsClazz = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClazz.getMethod(StringDecoder.decode(""), int.class, int.class, String.class);
            Field opPostNotificationValue = appOpsClazz.getDeclaredField(StringDecoder.decode(""));

            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(appOpsManager, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException |
                 InvocationTargetException | IllegalAccessException | RuntimeException e) {
            // Reflection failures and runtime exceptions return true without logging. Any other
            // Throwable is logged below and also ends in true.
            return true;
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return true;
    }
}
