/*
 * Answers two platform questions. isManufacturerMatch checks the device maker from
 * Build.MANUFACTURER against a fixed filter. findComponent looks up a package's declared services,
 * receivers, activities or providers through PackageManager. It returns the first one whose class
 * can be loaded here and is a subtype of the given class. Both methods log failures through
 * LogShortcuts and return false or null instead of throwing.
 */
package cn.jpush.android.platform;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.log.LogShortcuts;

import strings.encoded.decoder.StringDecoder;

/**
 *
 * <p>判断当前手机平台是否可用。</p>
 */
public final class PlatformUtil {

    /**
     * Lowercased once at class load, so the comparison in isManufacturerMatch is case-insensitive
     * against the lowercased manufacturer.
     */
    private static final String manufacturerFilter = "".toLowerCase();

    /**
     * <p>判断当前手机厂商与需要支持的手机类型是否匹配。</p>
     *
     * @param context 上下文
     * @return 当前手机是否匹配
     */
    public static boolean isManufacturerMatch(Context context) {
        // A null context, an unreadable manufacturer and an empty manufacturer all give false
        // before the filter is consulted.
        if (context == null) {
            LogShortcuts.logWarnAlt(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }

        String manufacturer = null;
        try {
            manufacturer = Build.MANUFACTURER;
            LogShortcuts.logDebug(StringDecoder.decode(""), StringDecoder.decode("") + manufacturer);
        } catch (Throwable e) {
            LogShortcuts.logWarnAlt(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }

        if (TextUtils.isEmpty(manufacturer)) {
            LogShortcuts.logWarnAlt(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }

        // An empty filter accepts any non-empty manufacturer. Otherwise only an exact match after
        // lowercasing passes; for example, "Abc" becomes "abc" and matches a filter of "abc".
        if (TextUtils.isEmpty(manufacturerFilter)) {
            return true;
        }

        if (TextUtils.equals(manufacturerFilter, manufacturer.toLowerCase())) {
            return true;
        }

        return false;
    }
    /**
     * 获取 Activity、Service、Receiver、和ContentProvider之类
     * 返回匹配的 ComponentInfo，找不到时返回 null
     * @param className 某个应用下的某个具体Activity或Service等，如果想判断一个应用里是否有某个SDK
     *                  请不要传类的名称，要传该类的某个父类，如果多个，传一个。
     */
    public static ComponentInfo findComponent(Context context, String packageName, Class<?> className) {
        // A null context or empty package name returns null at once.
        if (context == null || TextUtils.isEmpty(packageName)) {
            LogShortcuts.logWarn(StringDecoder.decode(""), StringDecoder.decode("") + context + StringDecoder.decode("") + packageName + StringDecoder.decode("") + className);
            return null;
        }

        try {
            //find in Service, Activity, Receiver, ContentProvider
            int flag = 0;

            // The checks run in this order: Service, BroadcastReceiver, Activity, ContentProvider.
            // The first match decides which component list is requested. A class that is none of
            // these leaves flag at 0, no switch case matches, and the method returns null.
            if (Service.class.isAssignableFrom(className)) {
                flag = PackageManager.GET_SERVICES;
            } else if (BroadcastReceiver.class.isAssignableFrom(className)) {
                flag = PackageManager.GET_RECEIVERS;
            } else if (Activity.class.isAssignableFrom(className)) {
                flag = PackageManager.GET_ACTIVITIES;

            } else if (ContentProvider.class.isAssignableFrom(className)) {

                flag = PackageManager.GET_PROVIDERS;
            }

            // An unknown package throws here and is caught below, giving null. A null className
            // also fails in the checks above and ends the same way.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, flag);

            ComponentInfo[] componentInfos = null;
            switch (flag) {

                case PackageManager.GET_PROVIDERS:
                    componentInfos = packageInfo.providers;
                    break;
                case PackageManager.GET_SERVICES:
                    componentInfos = packageInfo.services;
                    break;
                case PackageManager.GET_ACTIVITIES:
                    componentInfos = packageInfo.activities;
                    break;
                case PackageManager.GET_RECEIVERS:
                    componentInfos = packageInfo.receivers;
                    break;
            }

            if (componentInfos == null) {
                return null;
            }

            // Components are checked in the order PackageManager lists them, and the first
            // assignable one wins. For example, passing Service.class returns the package's first
            // service whose class loads.
            for (ComponentInfo componentInfo : componentInfos) {
                try {

                    if (className.isAssignableFrom(Class.forName(componentInfo.name))) {

                        return componentInfo;
                    }

                } catch (Throwable e) {
                    // A component whose class cannot be loaded by Class.forName is only logged,
                    // and the loop moves on to the next entry.
                    LogShortcuts.logWarn(StringDecoder.decode(""), StringDecoder.decode("") + e);
                }
            }
        } catch (Throwable e) {
            LogShortcuts.logWarnAlt(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }

        return null;
    }


}
