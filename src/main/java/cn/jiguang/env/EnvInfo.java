/*
 * Each call reads the live value anew and nothing is cached. The context is needed only for app
 * and network facts, while the OS text comes from Build alone.
 */
package cn.jiguang.env;

import android.content.Context;
import android.os.Build;

import cn.jiguang.common.AppInfo;
import cn.jiguang.util2.DeviceInfo;

/** The app and system an error report describes. */
public final class EnvInfo {

    private EnvInfo() {
    }

    public static String getAppName(Context context) {
        return AppInfo.getAppLabel(context);
    }

    public static String getAppVersion(Context context) {
        return AppInfo.getVersionName(context);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getNetworkType(Context context) {
        return DeviceInfo.getNetworkType(context);
    }

    public static String getOsInfo() {
        // Gives text of the form "Android <release> (API <level>)".
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
