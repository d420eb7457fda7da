/*
 * Small helpers over two private prefs files, one for stored values and one for the last app
 * version seen per key. The version comes from the PackageInfo cached by GlobalClientInfo.
 */
package com.taobao.accs.utl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.taobao.accs.client.GlobalClientInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilityImpl {
    private static final String PREFS_VALUES = "accs_values";
    private static final String PREFS_VERSIONS = "accs_app_versions";

    /** Whether the app's version differs from the one last recorded under key (it is recorded now). */
    public static boolean isAppVersionChanged(String key, Context context) {
        PackageInfo info = GlobalClientInfo.getInstance(context).getPackageInfo();
        // The version text is name/code, e.g. "1.2.0/12"; without package info it is empty.
        String current = info == null ? "" : info.versionName + "/" + info.versionCode;
        SharedPreferences sp = context.getSharedPreferences(PREFS_VERSIONS, Context.MODE_PRIVATE);
        // The first call for a key finds null and so reports a change. The new version is saved
        // with apply, which writes asynchronously.
        if (current.equals(sp.getString(key, null))) {
            return false;
        }
        sp.edit().putString(key, current).apply();
        return true;
    }

    /** Stores a value under key. */
    public static void saveValue(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_VALUES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** The device id: the platform's Android id. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String formatDate(long time) {
        // Uses the device's default time zone. A new formatter is made on each call, so no
        // SimpleDateFormat is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    public static String int2String(int value) {
        return String.valueOf(value);
    }
}
