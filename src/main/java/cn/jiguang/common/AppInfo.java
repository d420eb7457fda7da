/*
 * Reports this app's version name, version code and label, taken from the PackageInfo that
 * DeviceInfo.getPackageInfo3 returns. It can also read one value through reflection. The version
 * name and the label are loaded together on first use and kept in static fields. The version code
 * is read fresh on every call.
 */
package cn.jiguang.common;

import cn.jiguang.log3.Logger2;
import android.content.Context;
import android.content.pm.PackageInfo;

import cn.jiguang.util2.DeviceInfo;

import obfuscation.strings.decoder.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppInfo {
    private static String versionName;
    private static String appLabel;

    /**
     * Looks up a public no-argument method by name and invokes it. The class is passed as the
     * receiver, which Method.invoke ignores when the method is static.
     */
    private static Object invokeNoArg(Class<?> clazz, String methodName) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Method declaredMethod = clazz.getMethod(methodName);
        return declaredMethod.invoke(clazz);
    }

    /**
     * Any failure, such as a missing class or method or an invocation error, returns null rather
     * than throwing.
     */
    public static String getRuntimeValue() {
        try {
            Class<?> runtimeCls = Class.forName(StringDecoder.decode(""));
            Object ret = invokeNoArg(runtimeCls, StringDecoder.decode(""));
            return String.valueOf(ret);
        } catch (Throwable thr) {
            return null;
        }
    }

    /**
     * Returns an empty string instead of null when loading fails. The field then stays null, so
     * every later call tries the load again.
     */
    public static String getVersionName(Context context) {
        if (versionName == null) {
            loadAppInfo(context);
        }
        return versionName == null ? "" : versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = DeviceInfo.getPackageInfo3(context, 0);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    public static String getAppLabel(Context context) {
        if (appLabel == null) {
            loadAppInfo(context);
        }
        return appLabel == null ? "" : appLabel;
    }

    private static void loadAppInfo(Context context) {
        try {
            PackageInfo packageInfo = DeviceInfo.getPackageInfo3(context, 0);
            if (packageInfo != null) {
                String rawVn = packageInfo.versionName;
                // Version names longer than 30 characters are cut to their first 30. A
                // 35-character name keeps characters 0 to 29.
                versionName = rawVn != null && rawVn.length() > 30 ? rawVn.substring(0, 30) : rawVn;
                // If loadLabel throws, the error is logged. The version name set on the line above
                // is kept, and the label stays null.
                appLabel = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            } else {
                Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (Throwable ex) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }
}
