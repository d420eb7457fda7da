/*
 * Reports whether the app may show notifications as an int: 1 for allowed, 0 for blocked or when
 * IdProvider.isOptOut is true, and -1 when the check itself fails. On API 24 and above it asks
 * NotificationManager directly. On API 19 to 23 it calls an AppOpsManager method by reflection,
 * passing an op constant read from a static field, the app's uid and its package name. Below 19 it
 * reports allowed without checking.
 */
package cn.jiguang.common;

import cn.jiguang.log3.Logger2;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import cn.jiguang.bridge.IdProvider;

import stringguard.runtime.decoder.StringDecoder;

public class PermissionChecker {
    public static int checkNotificationEnabled(Context context) {
        // Opt-out returns 0 before any system service is touched, so callers see it as disabled
        // rather than as a failure.
        if (IdProvider.isOptOut(context)) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return 0;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < 24) {
            if (Build.VERSION.SDK_INT < 19) {
                Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
                return 1;
            }
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(StringDecoder.decode(""));
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                String stringName = context.getApplicationContext().getPackageName();
                int intValue = applicationInfo.uid;
                // The method is looked up by name with the signature (int, int, String). Its first
                // argument is read from a static field, so the Integer.class passed to get() is
                // ignored as the receiver.
                Class appOpsManagerClass = Class.forName(AppOpsManager.class.getName());
                Object invokeResult = appOpsManagerClass.getMethod(StringDecoder.decode(""), new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke(appOpsManager, new Object[]{((Integer) appOpsManagerClass.getDeclaredField(StringDecoder.decode("")).get(Integer.class)).intValue(), Integer.valueOf(intValue), stringName});
                int result = 0;
                // A returned mode of 0 (AppOpsManager.MODE_ALLOWED) gives 1, and every other mode
                // gives 0.
                if (((Integer) invokeResult).intValue() == 0) {
                    result = 1;
                }
                StringBuilder sb = new StringBuilder();
                sb.append(StringDecoder.decode(""));
                sb.append(result != 0);
                Logger2.verbose(StringDecoder.decode(""), sb.toString());
                return result;
            } catch (Throwable e) {
                Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + e);
                return -1;
            }
        } else {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(StringDecoder.decode(""));
                // A null service gives -1 without logging.
                if (notificationManager == null) {
                    return -1;
                }
                boolean enabled = notificationManager.areNotificationsEnabled();
                StringBuilder sb2 = new StringBuilder();
                sb2.append(StringDecoder.decode(""));
                sb2.append(enabled);
                Logger2.verbose(StringDecoder.decode(""), sb2.toString());
                if (enabled) {
                    return 1;
                }
                return 0;
            } catch (Throwable e) {
                Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + e);
                return -1;
            }
        }
    }
}
