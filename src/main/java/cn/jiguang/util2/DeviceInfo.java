/*
 * Gathers device, network, package and process facts for the rest of the SDK, keeping most of them
 * in static fields so that repeat calls can return the stored value. Each identifier lookup first
 * asks EventRuleManager whether its event code may be reported. It then goes through
 * ResultCache.fetchWithCache with a CacheSource whose loadDefault reads the static field, whose
 * saveResult writes it back through the matching setter, and whose fetchRemote calls the raw
 * reader. WiFi readings share one WifiInfo that getWifiInfo refreshes under a rate limit, and each
 * value taken from it has its own second rate limit. Package info for this app is cached on its
 * own, and other packages are cached per name and flag; refresh empties both.
 */
package cn.jiguang.util2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jiguang.internal.JConstants;
import cn.jiguang.env.RootDetector;
import cn.jiguang.config4.ResultCache;
import cn.jiguang.log3.Logger2;
import cn.jiguang.common.ReceiverRegistrar;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.rules.EventRuleManager;
import cn.jiguang.startup.SdkBootstrap;
import cn.jpush.android.service.PushReceiver;

import stringguard.core.decoder.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Static-only holder: every member is static, and the cached values live for the whole process
 * unless refresh or a setter replaces them.
 */
public class DeviceInfo {

    /**
     * An empty value means the name has not been read yet; getPackageName2 fills it on first use
     * and refresh overwrites it.
     */
    private static String packageName = "";
    /**
     * This app's own PackageInfo as loaded by getCachedPackageInfo. A null value makes the next
     * call query PackageManager again.
     */
    private static PackageInfo cachedPackageInfo;
    /**
     * Wall-clock milliseconds at which cachedPackageInfo was last loaded.
     */
    private static long packageInfoTime;
    /**
     * Maps package name to a map from flag value to PackageInfo. getPackageInfo2 stores results
     * only for names already present as keys, and an empty PackageInfo entry records a lookup that
     * failed.
     */
    private static HashMap<String, HashMap<Integer, PackageInfo>> packageInfoCache = new HashMap<String, HashMap<Integer, PackageInfo>>();
    private static String simSerialNumber = "";

    /**
     * Last WifiInfo read by getWifiInfo. While the rate limit holds it is returned unchanged, so
     * callers can get an old value, or null before the first successful read.
     */
    private static WifiInfo wifiInfo;

    private static String ipAddress = "";
    /**
     * Stays null until readMacAddress gets one through; afterwards it holds the last value read.
     */
    private static String macAddress;

    /**
     * Last network id read by getWifiNetworkId; it stays 0 until a read succeeds.
     */
    private static int networkId = 0;
    private static String processName;
    /**
     * Filled by the Class overload of getServiceProcessName and cleared by refresh.
     */
    private static String serviceProcessName;
    /**
     * Backing value for the IMEI cache source; getCachedImei reads it through loadDefault and
     * writes it through saveResult.
     */
    private static String imei = "";
    /**
     * Boolean result of the root check, held for checkCachedFlagA's cache source; null until a
     * result is saved.
     */
    private static Boolean cachedFlagA;
    private static String imsi = "";
    /**
     * Boolean result of the EnvironmentChecker run, held for checkCachedFlagB's cache source; null
     * until a result is saved.
     */
    private static Boolean cachedFlagB;
    private static String secureSetting = "";
    private static String ssid = "";
    private static String bssid = "";
    /**
     * Backing value for getCachedNetworkAddress's cache source.
     */
    private static String cachedNetworkAddress = "";
    /**
     * Zero means nothing has been posted. showNotification sets it to 10000 and cancelNotification
     * acts only when it is non-zero.
     */
    private static int notificationId = 0;
    private static int rssi = 0;

    /**
     * Refreshes the shared WifiInfo at most once per rate-limit window, using the window
     * configured for event 1505. When the limit holds, when the permission is missing, or when any
     * step throws, the previous WifiInfo is returned, and that may be null.
     */
    private static WifiInfo getWifiInfo(Context context) {
        String tag = StringDecoder.decode("");
        int timeout = getConfigTimeout(1505);
        if (!GeneralUtils.isRateLimited(tag, timeout)) {
            try {
                // The application context is used to get WifiManager, so the service is not tied
                // to a short-lived Activity or Service context.
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(StringDecoder.decode(""));
                if (wifi != null && isPermissionGranted(context, StringDecoder.decode(""))) {
                    wifiInfo = wifi.getConnectionInfo();
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + wifiInfo.toString());
                }
            } catch (Throwable ignored) {
            }
        }
        return wifiInfo;
    }

    /**
     * Returns an empty string unless both event 2007 and event 1606 may be reported. When the
     * second rate limit blocks a read, the last stored MAC is returned, which is null until a read
     * succeeds.
     */
    @SuppressLint("HardwareIds")
    private static String readMacAddress(Context context) {
        if (EventRuleManager.getInstance().canReportEvent(2007) && EventRuleManager.getInstance().canReportEvent(1606)) {
            WifiInfo wifiInfo = getWifiInfo(context);
            // 调用达到次数限制
            if (wifiInfo != null && !GeneralUtils.isRateLimited(StringDecoder.decode(""), getConfigTimeout(1606), 3)) {
                macAddress = wifiInfo.getMacAddress();
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + macAddress);
            }
            return macAddress;
        }
        return "";
    }

    /**
     * Returns an empty string when the Android Q check says to skip, when the permission is
     * missing, or when an exception is thrown. Otherwise it returns whatever getDeviceId gives
     * back, which can be null.
     */
    private static String readDeviceId(Context context) {
        String imei = "";
        try {
            if (JConstants.isAndroidQ(context, false, StringDecoder.decode(""))) {
                return "";
            }
            if (isPermissionGranted(context, StringDecoder.decode(""))) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(StringDecoder.decode(""));
                imei = telephonyManager.getDeviceId();
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + imei);
            }
        } catch (Exception e) {
            Logger2.error(StringDecoder.decode(""), e.getMessage());
        }
        return imei;
    }

    /**
     * Follows the same gating as readDeviceId: the Android Q check, then the permission. Any
     * Throwable is logged and leaves the empty default in place.
     */
    private static String readSubscriberId(Context context) {
        String subscriberId = "";
        try {
            if (JConstants.isAndroidQ(context, false, StringDecoder.decode(""))) {
                return "";
            }
            if (DeviceInfo.isPermissionGranted(context, StringDecoder.decode(""))) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(StringDecoder.decode(""));
                subscriberId = telephonyManager.getSubscriberId();
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + subscriberId);
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        return subscriberId;
    }

    /**
     * Reads one Settings.Secure value and keeps it only if StringUtils2.matchesPatternA accepts
     * it; otherwise an empty string is returned. A failed read returns an empty string by either
     * path.
     */
    private static String readSecureSetting(Context context) {
        String value = "";
        try {
            value = Settings.Secure.getString(context.getContentResolver(), StringDecoder.decode(""));
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + value);
        } catch (Throwable ignored) {
        }
        return StringUtils2.matchesPatternA(value) ? value : "";
    }

    /**
     * Synchronized so that concurrent first calls do not query PackageManager twice and so that
     * refresh cannot interleave with a load. A null result, or a throw, is not cached, so the next
     * call tries again.
     */
    private static synchronized PackageInfo getCachedPackageInfo(Context context) {
        if (cachedPackageInfo != null) {
            return cachedPackageInfo;
        }
        try {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            // Asks for a broad flag mask, widened from API 18 and joined with
            // GET_SIGNING_CERTIFICATES from API 28. One query can then serve getPackageInfo2 calls
            // for this app whatever flag they pass.
            int flag = 0x7fff;
            if (Build.VERSION.SDK_INT >= 18) {
                flag = 0xffff;
            }
            if (Build.VERSION.SDK_INT >= 28) {
                flag |= PackageManager.GET_SIGNING_CERTIFICATES;
            }

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(DeviceInfo.getPackageName2(context), flag);
            if (packageInfo == null) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            }
            // A null PackageInfo is stored too. Because the null check at the top then fails, the
            // next call repeats the query.
            cachedPackageInfo = packageInfo;
            packageInfoTime = System.currentTimeMillis();
            return DeviceInfo.cachedPackageInfo;
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the rate-limit window for an event code from EventRuleManager and falls back to 600000
     * ms when the rule gives zero or a negative value. For example, a window of 0 becomes 1000 ×
     * 60 × 10 = 600000.
     */
    private static int getConfigTimeout(int flag) {
        int windowMillis = EventRuleManager.getInstance().getWindowMillis(flag);
        if (windowMillis <= 0) {
            windowMillis = 1000 * 60 * 10;
        }
        return windowMillis;
    }

    static {
        // Seeds one package name with a null value. getPackageInfo2 caches only names that are
        // already keys, so this entry is what allows that package's info to be kept.
        packageInfoCache.put(StringDecoder.decode(""), null);
    }

    /**
     * Finds, in package name's manifest, the first component whose class is clazz or a subtype of
     * it. The kind of component to search is picked from clazz's supertype; a class matching none
     * of Service, BroadcastReceiver, Activity or ContentProvider leaves category at 0, which
     * yields no component array and so null.
     */
    public static ComponentInfo getComponentInfo(Context context, String name, Class<?> clazz) {

        try {
            if (context == null || TextUtils.isEmpty(name) || clazz == null) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + context + StringDecoder.decode("") + name + StringDecoder.decode("") + clazz);
                return null;
            }
            int category = 0;

            if (Service.class.isAssignableFrom(clazz)) {
                category = PackageManager.GET_SERVICES;
            } else if (BroadcastReceiver.class.isAssignableFrom(clazz)) {
                category = PackageManager.GET_RECEIVERS;
            } else if (Activity.class.isAssignableFrom(clazz)) {
                category = PackageManager.GET_ACTIVITIES;
            } else if (ContentProvider.class.isAssignableFrom(clazz)) {
                category = PackageManager.GET_PROVIDERS;
            }

            PackageInfo packageInfo = getPackageInfo2(context, name, category);

            if (packageInfo == null) {
                return null;
            }

            ComponentInfo[] components = null;
            switch (category) {
                case PackageManager.GET_SERVICES:
                    components = packageInfo.services;
                    break;
                case PackageManager.GET_RECEIVERS:
                    components = packageInfo.receivers;
                    break;
                case PackageManager.GET_ACTIVITIES:
                    components = packageInfo.activities;
                    break;
                case PackageManager.GET_PROVIDERS:
                    components = packageInfo.providers;
                    break;
                default:
                    break;
            }

            if (components == null) {
                return null;
            }

            for (ComponentInfo component : components) {
                try {
                    // Loads each listed class without initializing it, through clazz's class
                    // loader. Classes that cannot be loaded are skipped, so the search goes on to
                    // the next entry.
                    Class<?> cls = Class.forName(component.name, false, clazz.getClassLoader());
                    if (clazz.isAssignableFrom(cls)) {
                        return component;
                    }
                } catch (Throwable ignored) {
                }
            }
            return null;
        } catch (Throwable e) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + e);
            return null;
        }
    }

    /**
     * Shortcut for getPackageInfo2 on this app's own package, which is served from
     * getCachedPackageInfo.
     */
    public static PackageInfo getPackageInfo3(Context context, int flags) {
        return getPackageInfo2(context, getPackageName2(context), flags);
    }


    /**
     * Returns the provider whose authority string equals the one given. The comparison is exact,
     * so an entry that lists several authorities in one string matches only if the whole string is
     * equal. Any failure returns null.
     */
    public static ProviderInfo getProviderInfo3(Context context, String packageName, String authority) {
        try {
            if (context == null || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(authority)) {
                return null;
            }
            PackageInfo packageInfo = getPackageInfo2(context, packageName, PackageManager.GET_PROVIDERS);
            if (packageInfo == null) {
                return null;
            }
            ProviderInfo[] providers = packageInfo.providers;
            if (providers == null || providers.length == 0) {
                return null;
            }
            for (ProviderInfo provider : providers) {
                if (authority.equals(provider.authority)) {
                    return provider;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static Boolean setCachedFlagA(final Boolean b) {
        cachedFlagA = b;
        return cachedFlagA;
    }

    /**
     * Tries sources in turn and stops at the first non-empty name: the cached value,
     * Application.getProcessName on API 28 and later, Reflection.getStaticString, then
     * readProcessNameFromFile. An empty final result is stored but not treated as cached, so the
     * next call tries all sources again.
     */
    public static String getProcessName(Context context) {
        try {
            if (!TextUtils.isEmpty(processName)) {
                return processName;
            }

            if (Build.VERSION.SDK_INT >= 28) {
                processName = Application.getProcessName();
                if (!TextUtils.isEmpty(processName)) {
                    return processName;
                }
            }

            processName = Reflection.getStaticString();
            if (!TextUtils.isEmpty(processName)) {
                return processName;
            }

            processName = readProcessNameFromFile();
        } catch (Throwable e) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        return processName;
    }

    /**
     * Resolves the service for intent and returns its class name, or an empty string. If
     * permission is non-empty, the name is returned only when the service's package holds that
     * permission. With an empty permission the name is returned regardless; a null ResolveInfo
     * ends in the catch and gives an empty string.
     */
    public static String getServiceClassName(Context context, Intent intent, String permission) {
        try {
            ResolveInfo resolveInfo = context.getPackageManager().resolveService(intent, 0);
            PackageManager packageManager = context.getPackageManager();
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            if (null != serviceInfo) {
                String className = resolveInfo.serviceInfo.name;
                if (!TextUtils.isEmpty(className)) {
                    boolean ret = !TextUtils.isEmpty(permission) && packageManager.checkPermission(permission, serviceInfo.packageName) != PackageManager.PERMISSION_GRANTED;
                    if (!ret) {
                        return className;
                    }
                }
            }
        } catch (Throwable e) {
        }
        return "";
    }

    /**
     * Looks up the process name of serviceClass in this app's package with flags 128,
     * PackageManager.GET_META_DATA. The first non-empty result is cached and returned for any
     * class passed afterwards, until refresh clears it.
     */
    public static String getServiceProcessName(Context context, Class<?> serviceClass) {
        if (!TextUtils.isEmpty(serviceProcessName)) {
            return serviceProcessName;
        }

        try {
            serviceProcessName = context.getPackageManager()
                    .getServiceInfo(new ComponentName(context.getPackageName(), serviceClass.getCanonicalName()), 128)
                    .processName;
        } catch (Exception e) {
        }
        return serviceProcessName;
    }

    /**
     * Same lookup as the Class overload but uncached. Any failure, including a component that is
     * not found, returns an empty string.
     */
    public static String getServiceProcessName(Context context, String serviceClassName) {
        try {
            return context.getPackageManager()
                    .getServiceInfo(new ComponentName(context.getPackageName(), serviceClassName), 128)
                    .processName;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String setSimSerialNumber(String simSerialNumber) {
        DeviceInfo.simSerialNumber = simSerialNumber;
        return DeviceInfo.simSerialNumber;
    }

    /**
     * Returns the permissions that isPermissionGranted rejects. Null or empty input gives null,
     * while input whose entries are all granted gives an empty list, so callers must handle both.
     */
    public static List<String> getUngrantedPermissions(Context context, List<String> requestedPermissions) {
        if (requestedPermissions != null && requestedPermissions.size() != 0) {
            List<String> permissions = new ArrayList<String>();
            for (String permission : requestedPermissions) {
                if (!isPermissionGranted(context, permission)) {
                    permissions.add(permission);
                }
            }
            return permissions;
        }
        return null;
    }

    /**
     * Tries one implicit broadcast first. If that throws, it falls back to
     * sendBroadcastToReceivers, which sends an explicit copy to each matching receiver.
     */
    public static void sendBroadcastSafely(Context context, Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Throwable e) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            sendBroadcastToReceivers(context, intent);
        }
    }

    /**
     * Posts an ongoing notification that cannot be cleared by the user; its tap intent goes to
     * PushReceiver and carries title and icon as extras. It does nothing unless verifySignature
     * accepts this app's signing certificate.
     */
    public static void showNotification(final Context context, String title, int icon) {
        if (!verifySignature(context)) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        Intent intent = new Intent(context, PushReceiver.class);
        intent.setAction(StringDecoder.decode(""));
        intent.addCategory(context.getPackageName());
        intent.putExtra(StringDecoder.decode(""), true);
        intent.putExtra(StringDecoder.decode(""), title);
        intent.putExtra(StringDecoder.decode(""), icon);

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
        // replace its extras with the newest title and icon.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(StringDecoder.decode(""));
        // The small icon is the app's own icon; if the app info cannot be read, the platform share
        // icon is used instead.
        int appIcon = 0;
        try {
            ApplicationInfo applicationInfo = context
                    .getPackageManager()
                    .getApplicationInfo(context
                            .getApplicationContext()
                            .getPackageName(), 0);
            appIcon = applicationInfo.icon;
        } catch (Throwable e) {
            Logger2.error2(StringDecoder.decode(""), StringDecoder.decode(""), e);
            appIcon = android.R.drawable.ic_menu_share;
        }
        String contentTitle = StringDecoder.decode("");
        String contentText = StringDecoder.decode("");
        long when = System.currentTimeMillis();
        Notification notification;
        if (Build.VERSION.SDK_INT >= 11) {
            Notification.Builder builder = new Notification.Builder(context.getApplicationContext())
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(appIcon)
                    .setTicker(title)
                    .setWhen(when);
            // From API 26 a notification needs a channel. The channel is created only when it does
            // not exist yet, and the builder is pointed at that same id.
            if (Build.VERSION.SDK_INT >= 26) {
                if (notificationManager.getNotificationChannel(StringDecoder.decode("")) == null) {
                    NotificationChannel channel = new NotificationChannel(StringDecoder.decode(""), StringDecoder.decode(""), NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }
                builder.setChannelId(StringDecoder.decode(""));
            }
            notification = builder.getNotification();
            // FLAG_ONGOING_EVENT together with FLAG_NO_CLEAR keeps the notification from being
            // swiped away or cleared with the others; only cancelNotification removes it.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        } else {
            notification = new Notification(appIcon, title, when);
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            try {
                // Below API 11 there is no builder, so the content title, text and intent are set
                // through a method called by reflection. A failure there is ignored and the bare
                // notification is still posted.
                Reflection.invokeMethod(
                        notification,
                        StringDecoder.decode(""),
                        new Object[]{context, contentTitle, contentText, pendingIntent},
                        new Class[]{Context.class, CharSequence.class, CharSequence.class, PendingIntent.class}
                );
            } catch (Exception e) {
            }
        }

        // The id is fixed, so each call replaces the previous notification rather than adding
        // another one.
        DeviceInfo.notificationId = 10000;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Compares the external storage state with an expected state string. An exception leaves the
     * result false, which is logged the same way as an unmounted state.
     */
    public static boolean isExternalStorageMounted() {
        boolean mounted = false;
        try {
            mounted = Environment.getExternalStorageState().equals(StringDecoder.decode(""));
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }

        if (!mounted) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        return mounted;
    }

    /**
     * Looks up PackageInfo for a package and flag, with caching. A null context, an empty name or
     * a negative flag returns null at once. This app's own name is always answered from
     * getCachedPackageInfo, whatever flag is passed.
     */
    public static PackageInfo getPackageInfo2(Context context, String packageName, int flag) {
        if (context == null || TextUtils.isEmpty(packageName) || flag < 0) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        try {
            // Cuts the name at the first occurrence of a separator, but only when it sits after
            // the first character. A name that begins with the separator is left whole.
            int index = packageName.indexOf(StringDecoder.decode(""));
            if (index > 0) {
                String tempName = packageName.substring(0, index);
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + packageName + StringDecoder.decode("") + tempName);
                packageName = tempName;
            }

            if (TextUtils.equals(getPackageName2(context), packageName)) {
                return getCachedPackageInfo(context);
            }

            PackageInfo packageInfo = null;
            HashMap<Integer, PackageInfo> packageInfos = packageInfoCache.get(packageName);
            if (packageInfos != null) {
                packageInfo = packageInfos.get(flag);
                if (packageInfo != null) {
                    // An empty PackageInfo is the stored marker for a failed lookup. It is turned
                    // back into null and returned without asking PackageManager again.
                    if (TextUtils.isEmpty(packageInfo.packageName)) {
                        packageInfo = null;
                    }
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + packageName + StringDecoder.decode("") + flag + StringDecoder.decode("") + packageInfo);
                    return packageInfo;
                }
            }

            try {
                Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + packageName + StringDecoder.decode("") + flag);
                packageInfo = context.getPackageManager().getPackageInfo(packageName, flag);
            } catch (Throwable e) {
            }

            // Only names that are already keys get cached, and the inner map is replaced rather
            // than added to, so one flag per package is kept at a time. For example, if flag 0 is
            // cached and flag 4 is then asked for, the flag-0 entry is dropped.
            if (packageInfoCache.containsKey(packageName)) {
                packageInfos = new HashMap<Integer, PackageInfo>();
                // A failed lookup stores an empty PackageInfo instead of null, so the miss is
                // remembered; a null value would look the same as an unset entry.
                packageInfos.put(flag, packageInfo != null ? packageInfo : new PackageInfo());
                packageInfoCache.put(packageName, packageInfos);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + packageName + StringDecoder.decode("") + flag);
            }

            return packageInfo;

        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return null;
    }

    /**
     * Asks PackageManager for the provider named by providerClass inside packageName. Any failure,
     * including a provider that is not found, returns null.
     */
    public static ProviderInfo getProviderInfo2(Context context, String packageName, Class<? extends ContentProvider> providerClass) {
        try {
            return context.getPackageManager().getProviderInfo(new ComponentName(packageName, providerClass.getName()), PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Boolean setCachedFlagB(Boolean b) {
        cachedFlagB = b;
        return cachedFlagB;
    }

    /**
     * Returns null when the directory cannot be read. Otherwise it returns the path with a fixed
     * suffix appended.
     */
    public static String getExternalStoragePath() {
        String path;
        try {
            path = Environment.getExternalStorageDirectory().getPath();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            path = null;
        } catch (Exception e) {
            // 未知异常
            path = null;
        }

        if (TextUtils.isEmpty(path)) {
            return path;
        }
        return path + StringDecoder.decode("");
    }

    /** Reads again from the context what this class keeps of it for good: the package name and the app's package info now; other packages' infos and the service process name on their next call. */
    public static synchronized void refresh(Context context) {
        packageName = context.getPackageName();
        cachedPackageInfo = null;
        getCachedPackageInfo(context);
        // Putting a value for a key that already exists is not a structural change to a HashMap,
        // so the loop can reset values while iterating keySet without a
        // ConcurrentModificationException.
        for (String name : packageInfoCache.keySet()) {
            packageInfoCache.put(name, null);
        }
        serviceProcessName = null;
    }

    /**
     * Reads the package name lazily from the context on the first call; every later call returns
     * the stored name until refresh replaces it.
     */
    public static String getPackageName2(Context context) {
        if (!TextUtils.isEmpty(packageName)) {
            return packageName;
        }

        packageName = context.getPackageName();
        return packageName;
    }

    /**
     * Returns the process name of a receiver in this app's package, read with flags 128, or an
     * empty string on any failure.
     */
    public static String getReceiverProcessName(Context context, String receiverClassName) {
        try {
            return context.getPackageManager()
                    .getReceiverInfo(new ComponentName(context.getPackageName(), receiverClassName), 128)
                    .processName;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Loads a class through the context class loader and calls its static method that takes two
     * Strings, passing key and defaultValue. An IllegalArgumentException is rethrown to the
     * caller; every other exception leaves an empty result.
     */
    public static String callStaticStringMethod(Context context, String key, String defaultValue) {
        String result = "";
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class<?> cls = classLoader.loadClass(StringDecoder.decode(""));
            result = (String) Reflection.invokeStaticMethod(
                    cls, StringDecoder.decode(""),
                    new Object[]{key, defaultValue},
                    new Class[]{String.class, String.class}
            );
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String setImei(String imei) {
        DeviceInfo.imei = imei;
        return DeviceInfo.imei;
    }

    /**
     * Collects the class names of receivers that match intent. When permission is non-empty, a
     * receiver is kept only if its package holds that permission. If an exception is thrown
     * partway, the names gathered so far are returned.
     */
    private static List<String> getBroadcastReceiverNames(Context context, Intent intent, String permission) {
        List<String> classNames = new ArrayList<String>();
        try {
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryBroadcastReceivers(intent, 0);
            PackageManager packageManager = context.getPackageManager();
            for (ResolveInfo info : resolveInfos) {
                if (null != info.activityInfo) {
                    String className = info.activityInfo.name;
                    if (!TextUtils.isEmpty(className)) {
                        boolean ret = !TextUtils.isEmpty(permission) && packageManager.checkPermission(permission, info.activityInfo.packageName) != PackageManager.PERMISSION_GRANTED;
                        if (!ret) {
                            classNames.add(className);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        return classNames;
    }

    /**
     * Sends a separate clone of intent to each matching receiver, so each send has its own
     * explicit component. Each copy names the receiver class under this app's package name, and a
     * failed send is logged without stopping the rest.
     */
    public static void sendBroadcastToReceivers(Context context, Intent intent) {
        try {
            List<String> classNames = getBroadcastReceiverNames(context, intent, null);
            if (classNames == null || classNames.isEmpty()) {
                Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + intent.getAction());
                return;
            }
            for (String className : classNames) {
                try {
                    Intent tempIntent = (Intent) intent.clone();
                    tempIntent.setComponent(new ComponentName(context.getPackageName(), className));
                    context.sendBroadcast(tempIntent);
                } catch (Exception e) {
                    Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + intent.getAction());
                }
            }
        } catch (Throwable e) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Registers a null receiver for one action under a permission built from this app's package
     * name, then reads the returned Intent. It returns -1 for a null context, a registration
     * failure, a null Intent, or a state other than 2 or 5; otherwise it returns a second int
     * extra, which also defaults to -1.
     */
    public static int getBroadcastStatus(Context context) {
        if (context == null) {
            return -1;
        }

        IntentFilter filter = new IntentFilter(StringDecoder.decode(""));

        Intent intent = null;
        try {
            String permission = context.getPackageName() + SdkBootstrap.receiverPermissionSuffix;
            intent = ReceiverRegistrar.register(context, null, filter, permission, null);
        } catch (SecurityException ignored) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch (Exception e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        if (intent == null) {
            return -1;
        }

        boolean success = true;
        int state = intent.getIntExtra(StringDecoder.decode(""), -1);
        // 仅状态 2 与 5 时读取结果
        switch (state) {
            case 2:
            case 5:
                break;
            default:
                success = false;
                break;
        }

        if (!success) {
            return -1;
        }

        return intent.getIntExtra(StringDecoder.decode(""), -1);
    }

    /**
     * Returns the first non-loopback IPv4 address found across all interfaces. Only a found
     * address is cached, so an empty result is retried on the next call, while a cached address is
     * kept even after the network changes.
     */
    public static String getIpAddress() {
        if (!TextUtils.isEmpty(ipAddress)) {
            return ipAddress;
        }

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> es = networkInterface.getInetAddresses();
                while (es.hasMoreElements()) {
                    InetAddress inetAddress = es.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ipAddress = inetAddress.getHostAddress();
                        return ipAddress;
                    }
                }
            }
        } catch (Exception e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        return "";
    }

    public static String setImsi(String imsi) {
        DeviceInfo.imsi = imsi;
        return DeviceInfo.imsi;
    }

    /**
     * Below API 23, permissions are granted at install, so the result is true. For apps targeting
     * below 23 on a newer system, the matching AppOps operation decides, and a permission with no
     * operation counts as granted. Otherwise checkSelfPermission decides, and any exception gives
     * false.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        boolean isGranted = false;
        try {
            // 检测 所需要检测的权限 是否已拥有
            if (Build.VERSION.SDK_INT < 23) {
                isGranted = true;
            } else if (context.getApplicationInfo().targetSdkVersion < 23) {
                // targetSdkVersion < 23 时通过 AppOps 检查权限
                String permissionToOp = AppOpsManager.permissionToOp(permission);
                if (permissionToOp != null) {
                    AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(StringDecoder.decode(""));
                    // noteProxyOpNoThrow reports the mode without throwing, so a denied operation
                    // shows up as a mode other than MODE_ALLOWED instead of an exception.
                    if (appOpsManager.noteProxyOpNoThrow(permissionToOp, context.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                        isGranted = true;
                    } else {
                        isGranted = false;
                    }
                } else {
                    isGranted = true;
                }
            } else if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            } else {
                isGranted = true;
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return isGranted;
    }

    public static String getSimSerialNumber() {
        return simSerialNumber;
    }

    /**
     * Returns an empty string when event 1023 may not be reported. Otherwise ResultCache picks
     * between the stored SIM serial and a fresh read that falls back to userId. For example,
     * without the phone-state permission the fresh read returns userId unchanged.
     */
    public synchronized static String getCachedSimSerialNumber(final Context context, final String userId) {
        String simSerialNumber = "";
        int flag = 1023;
        if (EventRuleManager.getInstance().canReportEvent(flag)) {
            Object obj = ResultCache.fetchWithCache(context, flag,
                    new ResultCache.CacheSource() {
                        @Override
                        public Object loadDefault() {
                            // A null stored serial is returned as an empty string, so the cache
                            // never receives null from this source.
                            return TextUtils.isEmpty(DeviceInfo.getSimSerialNumber()) ? "" : DeviceInfo.getSimSerialNumber();
                        }

                        @Override
                        public void saveResult(Object result) {
                            if (result instanceof String) {
                                String simSerialNumber = (String) result;
                                DeviceInfo.setSimSerialNumber(simSerialNumber);
                            }
                        }

                        @Override
                        public Object fetchRemote() {
                            String simSerialNumber = DeviceInfo.getSimSerialNumber(context, userId);
                            return simSerialNumber;
                        }
                    }
            );
            if (obj instanceof String) {
                simSerialNumber = (String) obj;
            }
        }
        return simSerialNumber;
    }

    public static String setSecureSetting(String secureSetting) {
        DeviceInfo.secureSetting = secureSetting;
        return DeviceInfo.secureSetting;
    }

    /**
     * Returns false when the network-state permission is missing or a call throws. Otherwise it
     * returns true only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        try {
            if (isPermissionGranted(context, StringDecoder.decode(""))) {
                ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(StringDecoder.decode(""));
                NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    connected = true;
                }
                return connected;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getImei() {
        return imei;
    }

    /**
     * Returns true only when sourceDir starts with the first prefix. The second prefix, any other
     * path, and a blank sourceDir all give false, each logged differently.
     */
    public static boolean isSourceDirPrefixed(Context context) {
        String sourceDir = context.getApplicationInfo().sourceDir;
        if (StringUtils2.isBlank(sourceDir)) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        } else {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + sourceDir);
            if (sourceDir.startsWith(StringDecoder.decode(""))) {
                return true;
            } else if (sourceDir.startsWith(StringDecoder.decode(""))) {
                return false;
            } else {
                Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }
        }
    }

    @SuppressLint("MissingPermission")
    public synchronized static String getCachedImei(final Context context, final String userId) {
        String imei = "";
        int flag = 2004;
        if (EventRuleManager.getInstance().canReportEvent(flag)) {
            Object obj = ResultCache.fetchWithCache(context, flag,
                    new ResultCache.CacheSource() {
                        @Override
                        public Object loadDefault() {
                            return DeviceInfo.getImei();
                        }

                        @Override
                        public void saveResult(Object result) {
                            if (result instanceof String) {
                                String imei = (String) result;
                                DeviceInfo.setImei(imei);
                            }
                        }

                        @Override
                        public Object fetchRemote() {
                            String imei = DeviceInfo.getDeviceId2(context);
                            return imei;
                        }
                    }
            );
            if (obj instanceof String) {
                imei = (String) obj;
            }
        }
        return StringUtils2.matchesPatternA(imei) ? imei : userId;
    }

    /**
     * Stores the network address that getCachedNetworkAddress's cache source saves, and returns
     * it.
     */
    public static String setCachedNetworkAddress(String networkAddress) {
        cachedNetworkAddress = networkAddress;
        return cachedNetworkAddress;
    }

    /**
     * A blank name gives false. Otherwise it asks getPackageInfo2 with flag 0, so for cached names
     * a remembered miss is answered without asking PackageManager again.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        if (StringUtils2.isBlank(packageName)) {
            return false;
        }
        PackageInfo info = getPackageInfo2(context, packageName, 0);
        return info != null;
    }

    public static String getImsi() {
        return imsi;
    }

    /**
     * Joins width and height in pixels with a separator. DisplayMetrics reports them for the
     * current orientation, so the two values swap when the screen rotates.
     */
    public static String getScreenResolution(Context context) {
        if (context == null || context.getResources() == null) {
            return StringDecoder.decode("");
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm == null) {
            return StringDecoder.decode("");
        }
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return width + StringDecoder.decode("") + height;
    }

    @SuppressLint("MissingPermission")
    public synchronized static String getCachedImsi(final Context context, final String userId) {
        String imsi = "";
        int flag = 2005;
        if (EventRuleManager.getInstance().canReportEvent(flag)) {
            Object obj = ResultCache.fetchWithCache(context, flag,
                    new ResultCache.CacheSource() {
                        @Override
                        public Object loadDefault() {
                            return DeviceInfo.getImsi();
                        }

                        @Override
                        public void saveResult(Object result) {
                            if (result instanceof String) {
                                String imsi = (String) result;
                                DeviceInfo.setImsi(imsi);
                            }
                        }

                        @Override
                        public Object fetchRemote() {
                            String imsi = DeviceInfo.getSubscriberId2(context);
                            return imsi;
                        }
                    }
            );
            if (obj instanceof String) {
                imsi = (String) obj;
            }
        }
        return !TextUtils.isEmpty(imsi) ? imsi : userId;
    }

    public static String getSecureSetting() {
        return secureSetting;
    }

    /**
     * Looks up the network address under event 2007, reading fresh values through
     * getDeviceIdentifier with userId as its default. A disallowed event, or a cached value that
     * is not a String, gives an empty string.
     */
    public static String getCachedNetworkAddress(final Context context, final String userId) {
        int flag = 2007;
        if (EventRuleManager.getInstance().canReportEvent(flag)) {
            Object obj = ResultCache.fetchWithCache(context, flag,
                    new ResultCache.CacheSource() {
                        @Override
                        public Object loadDefault() {
                            return DeviceInfo.getCachedNetworkAddress();
                        }

                        @Override
                        public void saveResult(Object result) {
                            if (result instanceof String) {
                                String networkAddress = (String) result;
                                DeviceInfo.setCachedNetworkAddress(networkAddress);
                            }
                        }

                        @Override
                        public Object fetchRemote() {
                            String networkAddress = DeviceInfo.getDeviceIdentifier(context, userId);
                            return networkAddress;
                        }
                    }
            );
            if (obj instanceof String) {
                return (String) obj;
            }
        }
        return "";
    }

    /**
     * Parses each signing certificate of this app as X.509. A certificate is accepted if its
     * subject equals one expected principal, or if the subject name contains all three expected
     * fragments. The loop stops at the first accepted certificate, so the result is true only if
     * one matched; any exception, including a null signature array, leaves false.
     */
    public static boolean verifySignature(Context context) {
        boolean ret = false;
        try {
            int flag = context.getApplicationInfo().flags;
            // The debuggable flag is only logged; it plays no part in the result.
            boolean debuggable = (flag & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + debuggable);

            X500Principal signatureX500Principal = new X500Principal(
                    StringDecoder.decode("")
            );

            String[] validationArray = new String[]{
                    StringDecoder.decode(""),
                    StringDecoder.decode(""),
                    StringDecoder.decode("")
            };

            PackageInfo packageInfo = getPackageInfo3(context, PackageManager.GET_SIGNATURES);
            if (null == packageInfo) {
                return ret;
            }
            Signature[] signatures = packageInfo.signatures;
            CertificateFactory certFactory = CertificateFactory.getInstance(StringDecoder.decode(""));
            for (Signature signature : signatures) {
                InputStream input = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(input);
                ret = cert.getSubjectX500Principal().equals(signatureX500Principal);

                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + ret);
                if (!ret) {
                    String certStr = null;
                    try {
                        certStr = cert.getSubjectX500Principal().getName();
                    } catch (Exception e) {
                    }
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + certStr);
                    if (certStr != null && certStr.contains(validationArray[0]) && certStr.contains(validationArray[1]) && certStr.contains(validationArray[2])) {
                        ret = true;
                        break;
                    }
                } else {
                    break;
                }
            }
        } catch (Throwable e) {
        }

        return ret;
    }

    public static Boolean getCachedFlagA() {
        return cachedFlagA;
    }

    /**
     * Cancels the notification showNotification posted. Nothing happens unless an id was set in
     * this process.
     */
    public static void cancelNotification(Context context) {
        try {
            if (notificationId != 0) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(StringDecoder.decode(""));
                notificationManager.cancel(notificationId);
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    public static Boolean getCachedFlagB() {
        return cachedFlagB;
    }

    /**
     * Returns an empty string unless both event 1600 and event 1608 may be reported. After that,
     * the last stored SSID is returned when the read is rate-limited, which is an empty string
     * before the first read; the platform can wrap the SSID in quotes.
     */
    public synchronized static String getWifiSsid(Context context) {
        if (!EventRuleManager.getInstance().canReportEvent(1600) || !EventRuleManager.getInstance().canReportEvent(1608)) {
            return "";
        }
        WifiInfo wifiInfo = getWifiInfo(context);

        // 调用达到次数限制
        if (wifiInfo != null && !GeneralUtils.isRateLimited(StringDecoder.decode(""), getConfigTimeout(1608), 3)) {
            ssid = wifiInfo.getSSID();
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + ssid);
        }
        return ssid;
    }

    /**
     * True only when the package has a launch intent and that intent resolves to an activity. An
     * empty name or any exception gives false.
     */
    public static boolean isLaunchable(Context context, String packageName) {
        try {
            if (!TextUtils.isEmpty(packageName)) {
                PackageManager packageManager = context.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    public static String getCachedNetworkAddress() {
        return cachedNetworkAddress;
    }

    /**
     * Reads the BSSID under events 1600 and 1601 with its own rate limit. A null value, or one
     * that starts with a fixed prefix, is stored as an empty string.
     */
    public synchronized static String getWifiBssid(Context context) {
        if (!EventRuleManager.getInstance().canReportEvent(1600) || !EventRuleManager.getInstance().canReportEvent(1601)) {
            return "";
        }
        WifiInfo wifi = getWifiInfo(context);

        // 调用达到次数限制
        if (wifi != null && !GeneralUtils.isRateLimited(StringDecoder.decode(""), getConfigTimeout(1601), 3)) {
            bssid = wifi.getBSSID();
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + bssid);

            if (bssid == null || bssid.startsWith(StringDecoder.decode(""))) {
                bssid = "";
            }

        }
        return bssid;

    }

    /**
     * Throws IllegalArgumentException for a null context or an empty permission. Otherwise it
     * scans the permissions this app's manifest requests; a null list ends in the catch and gives
     * false.
     */
    public static boolean isPermissionRequested(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }
        try {
            PackageInfo packageInfo = getCachedPackageInfo(context);
            if (packageInfo != null) {
                for (String str : packageInfo.requestedPermissions) {
                    if (permission.equals(str)) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return false;
    }

    /**
     * Returns 0 when event 1500 or event 1505 may not be reported. When the read is rate-limited,
     * the last stored RSSI is returned, which is also 0 before the first read, so a caller cannot
     * tell the two cases apart.
     */
    public synchronized static int getWifiRssi(Context context) {
        if (!EventRuleManager.getInstance().canReportEvent(1500) || !EventRuleManager.getInstance().canReportEvent(1505)) {
            return 0;
        }

        WifiInfo wifi = getWifiInfo(context);
        // 调用达到次数限制
        if (wifi != null && !GeneralUtils.isRateLimited(StringDecoder.decode(""), getConfigTimeout(1505), 3)) {
            rssi = wifi.getRssi();
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + rssi);
        }
        return rssi;
    }

    /**
     * Reads bytes one at a time into a 256-byte buffer, stopping at a zero byte, at end of file,
     * or when the buffer is full. For example, a file holding seven name bytes followed by a zero
     * byte gives a 7-character string. Any failure returns an empty string.
     */
    private static String readProcessNameFromFile() {
        FileInputStream stream = null;
        try {
            String name = StringDecoder.decode("");
            stream = new FileInputStream(name);
            byte[] buffer = new byte[256];
            int count = 0;
            int index = 0;
            // read() returns -1 at end of file and 0 for a NUL byte, so the test against 0 stops
            // the loop in both cases.
            while ((count = stream.read()) > 0 && index < buffer.length) {
                buffer[index] = (byte) count;
                index++;
            }
            if (index > 0) {
                String result = new String(buffer, 0, index, StringDecoder.decode(""));
                return result;
            }
        } catch (Throwable e) {
        } finally {
            try {
                // If opening the file failed, stream is still null; closing it then throws, and
                // that Throwable is swallowed here.
                stream.close();
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    public static String getSimSerialNumber(Context context, String userId) {
        return readSimSerialNumber(context, userId);
    }

    /**
     * Returns -1 when the events are disallowed, and the last stored id otherwise. That id is 0
     * until a read succeeds past the rate limit.
     */
    public synchronized static int getWifiNetworkId(Context context) {
        if (!EventRuleManager.getInstance().canReportEvent(1500) || !EventRuleManager.getInstance().canReportEvent(1505)) {
            return -1;
        }
        WifiInfo wifi = getWifiInfo(context);
        if (wifi != null && !GeneralUtils.isRateLimited(StringDecoder.decode(""), getConfigTimeout(1505), 3)) {
            networkId = wifi.getNetworkId();
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + networkId);
        }
        return networkId;
    }

    public static String getDeviceIdentifier(Context context, String defaultValue) {
        return resolveDeviceIdentifier(context, defaultValue);
    }

    /**
     * Looks up the secure setting under event 2000, reading fresh values through
     * getSecureSettingValue, which already drops values that fail the pattern check.
     */
    public static String getCachedSecureSetting(final Context context) {
        String secureSetting = "";
        int flag = 2000;

        if (EventRuleManager.getInstance().canReportEvent(flag)) {
            Object obj = ResultCache.fetchWithCache(context, flag, new ResultCache.CacheSource() {
                @Override
                public Object loadDefault() {
                    return DeviceInfo.getSecureSetting();
                }

                @Override
                public void saveResult(Object result) {
                    if (result instanceof String) {
                        String secureSetting = (String) result;
                        DeviceInfo.setSecureSetting(secureSetting);
                    }
                }

                @Override
                public Object fetchRemote() {
                    String secureSetting = DeviceInfo.getSecureSettingValue(context);
                    return secureSetting;
                }
            });
            if (obj instanceof String) {
                secureSetting = (String) obj;
            }
        }
        return secureSetting;
    }

    /**
     * The second parameter is both the default and the result. It is replaced only by a successful
     * telephony read, so with no permission or no TelephonyManager the caller's value comes back.
     * The Android Q check returns an empty string instead.
     */
    private static String readSimSerialNumber(Context context, String simSerialNumber) {
        try {
            if (JConstants.isAndroidQ(context, false, StringDecoder.decode(""))) {
                return "";
            }
            String permission = StringDecoder.decode("");
            if (DeviceInfo.isPermissionGranted(context, permission)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(StringDecoder.decode(""));
                if (telephonyManager != null) {
                    simSerialNumber = telephonyManager.getSimSerialNumber();
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + simSerialNumber);

                }
            } else {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return simSerialNumber;
    }

    /**
     * When ReportHelper says no report is due, defaultValue is returned untouched. Otherwise the
     * WiFi-manager MAC is tried first and the interface MAC second, and a candidate is used only
     * if StringUtils2.matchesPatternB accepts it.
     */
    private static String resolveDeviceIdentifier(Context context, String defaultValue) {
        String identifier = defaultValue;
        String enabled;
        String info;
        if (!ReportHelper.isReportDue(context)) {
            enabled = StringDecoder.decode("");
            info = StringDecoder.decode("");
        } else {
            // getWifiMacAddress returns an empty string from API 23 on, so on those systems the
            // identifier comes from getNetworkInterfaceMac or from the default.
            String candidate = getWifiMacAddress(context);
            // getWifiMacAddress获取方式失效，则尝试使用getNetworkInterfaceMac获取方式
            if (!StringUtils2.matchesPatternB(candidate)) {
                candidate = getNetworkInterfaceMac(context);
            }
            if (StringUtils2.matchesPatternB(candidate)) {
                identifier = candidate;
            }
            enabled = StringDecoder.decode("");
            info = StringDecoder.decode("") + identifier;
        }
        Logger2.debug(enabled, info);
        return identifier;
    }

    /**
     * Under event 2500, returns the cached or freshly computed RootDetector result. A disallowed
     * event, or a cached value that is not Boolean, gives false.
     */
    public static boolean checkCachedFlagA(final Context context) {
        int flag = 2500;
        if (EventRuleManager.getInstance().canReportEvent(flag)) {
            Object obj = ResultCache.fetchWithCache(context, flag, new ResultCache.CacheSource() {
                @Override
                public Object loadDefault() {
                    return DeviceInfo.getCachedFlagA();
                }

                @Override
                public void saveResult(Object result) {
                    if (result instanceof Boolean) {
                        boolean flagA = (Boolean) result;
                        DeviceInfo.setCachedFlagA(flagA);
                    }
                }

                @Override
                public Object fetchRemote() {
                    RootDetector rootDetector = new RootDetector(context);
                    boolean rooted = rootDetector.isRooted();
                    return rooted;
                }
            });
            if (obj instanceof Boolean) {
                return (Boolean) obj;
            }
        }
        return false;
    }

    /**
     * Under event 1027, returns the cached or fresh EnvironmentChecker result, evaluated with both
     * the default and the extended rule sets. A disallowed event gives false.
     */
    public static boolean checkCachedFlagB(final Context context) {
        int flag = 1027;
        if (EventRuleManager.getInstance().canReportEvent(flag)) {
            Object obj = ResultCache.fetchWithCache(context, flag, new ResultCache.CacheSource() {
                @Override
                public Object loadDefault() {
                    return DeviceInfo.getCachedFlagB();
                }

                @Override
                public void saveResult(Object result) {
                    if (result instanceof Boolean) {
                        boolean flagB = (Boolean) result;
                        DeviceInfo.setCachedFlagB(flagB);
                    }
                }

                @Override
                public Object fetchRemote() {
                    boolean flagB = EnvironmentChecker.with(context)
                            .useDefaultRules(true)
                            .useExtendedRules(true)
                            .evaluate();
                    return flagB;
                }
            });
            if (obj instanceof Boolean) {
                return (Boolean) obj;
            }
        }
        return false;
    }

    /**
     * Returns null when no network address is available. Otherwise it hashes the lower-cased
     * address joined to Build.MODEL; for example, address "AB12" and model "M1" are hashed as
     * "ab12M1". toLowerCase uses the default locale.
     */
    public static String getHashedDeviceId(Context context) {
        try {
            String networkAddress = getCachedNetworkAddress(context, "");
            if (networkAddress == null || networkAddress.equals("")) {
                return null;
            } else {
                Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + networkAddress);
                String deviceName = Build.MODEL;
                String merged = networkAddress.toLowerCase() + deviceName;
                return StringUtils2.hashCharsToHex(merged);
            }
        } catch (Exception e) {
            Logger2.error(StringDecoder.decode(""), "", e);
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    public static String getWifiMacAddress(Context context) {
        String mac = "";
        if (Build.VERSION.SDK_INT < 23) {
            if (isPermissionGranted(context, StringDecoder.decode(""))) {
                try {
                    mac = readMacAddress(context);
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + mac);
                } catch (Exception e) {
                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""), e);
                }
            }
        }
        return mac;
    }

    /**
     * Requires the permission and WiFi to be switched on. It then finds the interface with a fixed
     * name, compared without case, formats each hardware-address byte, and removes the final
     * character of the joined text. An exception before WiFi is confirmed as enabled also ends in
     * an empty string.
     */
    public static String getNetworkInterfaceMac(Context context) {
        String networkInterfaceMac = "";
        boolean wifiEnabled = false;
        try {
            String permission = StringDecoder.decode("");
            if (isPermissionGranted(context, permission)) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(StringDecoder.decode(""));
                wifiEnabled = wifiManager.isWifiEnabled();
            } else {
                wifiEnabled = false;
            }

            if (!wifiEnabled) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return "";
            }
            // 在指定名称的网络接口上读取硬件地址
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface networkInterface = enumeration.nextElement();
                // Only the first interface with that name that has a non-empty hardware address is
                // used; the loop breaks after formatting it.
                if (StringDecoder.decode("").equalsIgnoreCase(networkInterface.getName())) {
                    final byte[] addressBytes = networkInterface.getHardwareAddress();
                    if (addressBytes != null && addressBytes.length != 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (byte b : addressBytes) {
                            String byteToStr = StringDecoder.decode("");
                            stringBuilder.append(String.format(Locale.ENGLISH, byteToStr, b));
                        }
                        if (stringBuilder.length() > 0) {
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        }
                        networkInterfaceMac = stringBuilder.toString();
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + networkInterfaceMac);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        if (!wifiEnabled) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + networkInterfaceMac);
            return "";
        }

        return networkInterfaceMac;
    }

    /**
     * Reads three values through callStaticStringMethod. It returns false only when the first
     * value equals an expected string, the second is non-empty, and the third starts with an
     * expected prefix; every other combination gives true. An IllegalArgumentException from those
     * calls reaches the caller.
     */
    public static boolean passesLookupCheck(Context context) {

        String lookupValue = callStaticStringMethod(context, StringDecoder.decode(""), "");
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + lookupValue);

        String companionValue = callStaticStringMethod(context, StringDecoder.decode(""), "");

        if (!TextUtils.isEmpty(lookupValue)
                && StringDecoder.decode("").equals(lookupValue)
                && !TextUtils.isEmpty(companionValue)
        ) {
            String prefixValue = callStaticStringMethod(context, StringDecoder.decode(""), "");
            if (!TextUtils.isEmpty(prefixValue) && prefixValue.startsWith(
                    StringDecoder.decode(""))) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty string when event 1504 is disallowed. Otherwise it returns the active
     * network's type name, followed by a separator and the subtype name when the subtype is not
     * blank; no network, a null type and an exception each return a fixed string.
     */
    public static String getNetworkType(Context context) {
        if (!EventRuleManager.getInstance().canReportEvent(1504)) {
            return "";
        }
        String netType;
        try {
            ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(StringDecoder.decode(""));
            NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
            // 当前无任何活动网络连接。例如：飞行模式
            if (networkInfo == null) {
                return StringDecoder.decode("");
            }
            netType = networkInfo.getTypeName();
            String subtypeName = networkInfo.getSubtypeName();
            if (netType == null) {
                return StringDecoder.decode("");
            } else if (!StringUtils2.isBlank(subtypeName)) {
                netType += StringDecoder.decode("") + subtypeName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return StringDecoder.decode("");
        }
        return netType;
    }

    /**
     * Calls a getter on a system service by reflection to get a provider object, then reads a
     * value and a state from it. getDeclaredMethod finds only methods declared on the runtime
     * class itself. The value is returned only for state 0 or 1, so any failure, which leaves
     * state at -1, gives an empty string.
     */
    public static String getServiceProvidedId(Context context) {
        String value = null;
        int state = -1;
        if (context != null) {
            try {
                Object service = context.getApplicationContext().getSystemService(StringDecoder.decode(""));
                if (service != null) {
                    Method providerMethod = service.getClass().getDeclaredMethod(StringDecoder.decode(""));
                    if (providerMethod != null) {
                        Object provider = providerMethod.invoke(service);
                        if (provider != null) {
                            Method valueMethod = provider.getClass().getDeclaredMethod(StringDecoder.decode(""));
                            value = (String) (valueMethod.invoke(provider));
                            Method stateMethod = provider.getClass().getDeclaredMethod(StringDecoder.decode(""));
                            state = (Integer) stateMethod.invoke(provider);
                        }
                    }
                } else {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                }
            } catch (Throwable e) {
                Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + e);
            }
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + value + StringDecoder.decode("") + state);
        // 仅状态 0 或 1 时返回读取到的值
        if (state == 0 || state == 1) {
            return value;
        }
        return "";
    }

    /**
     * Uses reflection to get a holder object and its map of records. It returns the activity of
     * the first record whose boolean field is false, and only if that activity belongs to this
     * app's package. Only that first record is checked: a null activity or a foreign package gives
     * null rather than trying the next record.
     */
    public static Activity findOwnActivity(Context context) {
        try {
            if (context == null) {
                return null;
            }
            Class holderClass = Class.forName(StringDecoder.decode(""));
            Object holder = holderClass.getMethod(StringDecoder.decode("")).invoke(null);
            Field recordsField = holderClass.getDeclaredField(StringDecoder.decode(""));
            recordsField.setAccessible(true);
            Map<Object, Object> records = (Map<Object, Object>) recordsField.get(holder);
            if (records == null) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                return null;
            }
            for (Object record : records.values()) {
                Class recordClass = record.getClass();
                Field stateField = recordClass.getDeclaredField(StringDecoder.decode(""));
                stateField.setAccessible(true);
                if (!stateField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField(StringDecoder.decode(""));
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(record);
                    if (activity != null) {
                        if (!activity.getPackageName().equals(context.getPackageName())) {
                            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + activity.getPackageName() + StringDecoder.decode("") + context.getPackageName());
                            return null;
                        }
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + activity.getLocalClassName());
                        return activity;
                    } else {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                        return null;
                    }

                }
            }
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
        }
        return null;
    }

    /**
     * Loads the app label through PackageManager, so a label held in resources is resolved for the
     * current locale.
     */
    public static String getAppLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Public entry to readDeviceId; getCachedImei uses it as its fresh source.
     */
    public static String getDeviceId2(Context context) {
        return readDeviceId(context);
    }

    /**
     * Public entry to readSubscriberId; getCachedImsi uses it as its fresh source.
     */
    public static String getSubscriberId2(Context context) {
        return readSubscriberId(context);
    }

    /**
     * Public entry to readSecureSetting; getCachedSecureSetting uses it as its fresh source.
     */
    public static String getSecureSettingValue(Context context) {
        return readSecureSetting(context);
    }

    /** Whether this app is installed on the system image. */
    public static boolean isSystemApp(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Any exception, like a null ApplicationInfo, gives false.
            return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Throwable e) {
            return false;
        }
    }
}
