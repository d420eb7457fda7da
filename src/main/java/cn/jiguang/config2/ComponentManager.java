/*
 * Inspects other installed packages and switches this app's own components on or off through
 * PackageManager. buildPackageInfo looks at another package's permission, metadata, service and
 * provider, and returns an AppEntry only when the required checks pass. setComponentsEnabled calls
 * the private setters; each one reads the current component state first and writes only when that
 * state differs, using DONT_KILL_APP. Two static Boolean caches keep the first result of
 * isServiceChecked and isActivityChecked for the life of the process. canResolveIntent is a
 * separate check of a target activity's export flag, enabled flag and theme.
 */
package cn.jiguang.config2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.report6.ConfigConstants;
import cn.jiguang.config.AppEntry;

import cn.jpush.android.service.DActivity;
import cn.jpush.android.service.DaemonService;
import cn.jpush.android.service.DownloadProvider;

import stringcodec.runtime.decoder.StringDecoder;

public class ComponentManager {
    /**
     * Computed once when the class loads and lowercased, so checkPackageKey can compare without
     * regard to case.
     */
    private static final String packageKey = StringDecoder.decode("").toLowerCase();
    /**
     * Stays null until isServiceChecked first runs, then holds that result. Nothing here ever
     * resets it, and filling it is not synchronized.
     */
    private static Boolean serviceChecked;
    private static Boolean activityChecked;

    /**
     * Returns null unless every condition holds: packageManager is non-null, wxPackage is
     * non-empty, the permission is granted, metadata is present, the service resolves, and the
     * device id has exactly 24 characters. Any exception also leads to null.
     */
    public static AppEntry buildPackageInfo(Context context, PackageManager packageManager, String wxPackage,
                                            String appName) {
        if (packageManager != null && !TextUtils.isEmpty(wxPackage)){
            try {
                // The permission name is wxPackage plus a decoded suffix, checked against that
                // same package. The result is only used in the combined test further down.
                int state = packageManager.checkPermission(wxPackage + StringDecoder.decode(""), wxPackage);
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(wxPackage, PackageManager.GET_META_DATA);
                // If the package is not installed, getApplicationInfo throws
                // NameNotFoundException, which is caught below. A package that has no meta-data
                // entries is rejected here.
                if (applicationInfo == null || applicationInfo.metaData == null){
                    return null;
                }
                String wxDeviceId = SdkUtils.getDeviceId(context);
                Intent intent = new Intent();
                intent.setClassName(wxPackage, StringDecoder.decode(""));
                // 检查Service
                ResolveInfo info = packageManager.resolveService(intent, 0);
                // This only records that the service resolved with no flags. ServiceInfo.exported
                // itself is never read.
                boolean exported = (info != null);
                // The device id must have exactly 24 characters. An id of 23 or 25 characters
                // makes the method return null.
                if (state == PackageManager.PERMISSION_GRANTED && exported && !TextUtils.isEmpty(wxDeviceId) && wxDeviceId.length() == 24) {
                    AppEntry entry = new AppEntry(wxPackage, appName, applicationInfo.targetSdkVersion);
                    // check provider
                    ComponentInfo componentInfo = SdkUtils.getComponentInfo(context, wxPackage, DownloadProvider.class);
                    if (componentInfo instanceof ProviderInfo){
                        ProviderInfo providerInfo = (ProviderInfo) componentInfo;
                        if (providerInfo.exported && providerInfo.enabled && providerInfo.authority != null){
                            // The authority must match the package name plus a decoded suffix
                            // exactly. Matching by prefix or ignoring case is not enough.
                            if (TextUtils.equals(wxPackage + StringDecoder.decode(""), providerInfo.authority)) {
                                entry.action = providerInfo.authority;
                            }
                        }
                    }
                    return entry;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.toString());
            } catch (Throwable e) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            }
        }
        return null;
    }

    /**
     * The service and the provider are toggled on every call. The two activities are toggled only
     * when isActivityChecked returns true, and that answer is cached after the first call. The
     * second activity class is loaded by name without initialization; if loading fails, the error
     * is logged at verbose level and the step is skipped.
     */
    public static void setComponentsEnabled(Context context, boolean enabled) {
        setServiceEnabled(context, enabled, StringDecoder.decode(""), DaemonService.class);
        setProviderEnabled(context, enabled, DownloadProvider.class);
        if (isActivityChecked(context)){
            setComponentEnabled(context, enabled, DActivity.class);
            try {
                setComponentEnabled(context, enabled, Class.forName(StringDecoder.decode(""), false, context.getClassLoader()));
            } catch (Throwable e) {
                Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        }
    }

    /**
     * Finds this app's own service by action, checks that its class is componentClass or a
     * subclass of it, and then sets its enabled state. Every failure returns early or is logged,
     * so nothing is thrown to the caller.
     */
    private static void setServiceEnabled(Context context, boolean enabled, String action, Class<?> componentClass) {
        try {
            if (context == null) {
                Logger2.warnLocal(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            PackageManager pm = context.getApplicationContext().getPackageManager();
            if (pm == null) {
                Logger2.warnLocal(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            String packageName = context.getPackageName();
            String serviceName = null;
            int flagEnable;
            if (enabled) {
                flagEnable = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            } else {
                flagEnable = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(action);
            // GET_DISABLED_COMPONENTS is needed here. Without it, a service disabled by an earlier
            // call would not resolve, so it could never be enabled again.
            ResolveInfo resolveInfo = pm.resolveService(intent, PackageManager.GET_DISABLED_COMPONENTS);
            ServiceInfo serviceInfo;
            if (resolveInfo != null) {
                serviceInfo = resolveInfo.serviceInfo;
                if (serviceInfo != null) {
                    serviceName = serviceInfo.name;
                } else {
                    return;
                }
            } else {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            if (TextUtils.isEmpty(serviceName)) {
                return;
            }
            try {
                // This loads the class with this class's loader. A missing class ends in the
                // ClassNotFoundException handler below, which logs it.
                Class<?> forName = Class.forName(serviceName);
                if (forName == null) {
                    return;
                }
                // Subclasses of componentClass pass this check as well. Any other service that
                // answers the action is only logged and left as it is.
                if (componentClass.isAssignableFrom(forName)) {// 过滤无效服务
                    ComponentName componentName = new ComponentName(serviceInfo.packageName, serviceInfo.name);
                    Logger2.verbose(StringDecoder.decode(""), componentName + StringDecoder.decode("") + flagEnable);
                    // The stored state is compared directly with the target. A component still in
                    // COMPONENT_ENABLED_STATE_DEFAULT never equals ENABLED, so enabling it always
                    // writes the explicit state.
                    if (pm.getComponentEnabledSetting(componentName) == flagEnable) {
                        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + enabled + StringDecoder.decode(""));
                        return;
                    }
                    // DONT_KILL_APP keeps the app's process running while the component state
                    // changes.
                    pm.setComponentEnabledSetting(componentName, flagEnable, PackageManager.DONT_KILL_APP);
                } else {
                    Logger2.warnLocal(StringDecoder.decode(""), StringDecoder.decode("") + serviceName + StringDecoder.decode("") + componentClass.getName());
                }
            } catch (ClassNotFoundException e) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + serviceName);
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Builds the component from componentClass inside this app, with no intent resolution. If the
     * class is not declared in the manifest, the PackageManager calls throw, and the catch below
     * only logs it.
     */
    private static void setComponentEnabled(Context context, boolean enabled, Class<?> componentClass) {
        try {
            if (context == null) {
                Logger2.warnLocal(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            PackageManager pm = context.getApplicationContext().getPackageManager();
            if (pm == null) {
                Logger2.warnLocal(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            int flagEnable;
            if (enabled) {
                flagEnable = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            } else {
                flagEnable = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
            ComponentName componentName = new ComponentName(context, componentClass);
            if (pm.getComponentEnabledSetting(componentName) == flagEnable) {
                Logger2.verbose(StringDecoder.decode(""), componentName.getClassName() + StringDecoder.decode("") + enabled + StringDecoder.decode(""));
                return;
            }
            Logger2.verbose(StringDecoder.decode(""), componentName + StringDecoder.decode("") + flagEnable);
            pm.setComponentEnabledSetting(componentName, flagEnable, PackageManager.DONT_KILL_APP);
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * The check runs once, and the result is then cached in serviceChecked. Later changes to
     * ConfigConstants.packageNameKey are not seen.
     */
    public static boolean isServiceChecked(Context context) {
        if (serviceChecked != null){
            return serviceChecked;
        }
        serviceChecked = checkPackageKey(context) ?  Boolean.TRUE : Boolean.FALSE;
        return serviceChecked;
    }

    /**
     * The steps are the same as in setComponentEnabled. setComponentsEnabled uses this method only
     * for the provider class.
     */
    private static void setProviderEnabled(Context context, boolean enabled, Class<?> componentClass) {
        try {
            if (context == null) {
                Logger2.warnLocal(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            PackageManager pm = context.getApplicationContext().getPackageManager();
            if (pm == null) {
                Logger2.warnLocal(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            int flagEnable;
            if (enabled) {
                flagEnable = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            } else {
                flagEnable = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
            ComponentName componentName = new ComponentName(context, componentClass);
            if (pm.getComponentEnabledSetting(componentName) == flagEnable) {
                Logger2.verbose(StringDecoder.decode(""), componentName.getClassName() + StringDecoder.decode("") + enabled + StringDecoder.decode(""));
                return;
            }
            Logger2.verbose(StringDecoder.decode(""), componentName + StringDecoder.decode("") + flagEnable);
            pm.setComponentEnabledSetting(componentName, flagEnable, PackageManager.DONT_KILL_APP);
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * The first result is cached in activityChecked. If a matching activity is installed or
     * removed later, the cached answer does not change.
     */
    public static boolean isActivityChecked(Context context) {
        if (activityChecked != null){
            return activityChecked;
        }
        activityChecked = hasActivityForAction(context, StringDecoder.decode("")) ?  Boolean.TRUE : Boolean.FALSE;
        return activityChecked;
    }

    /**
     * The category is this app's package name, and the action is passed in. Resolution is not
     * limited to a package, so a matching activity in any app counts. A null context or any other
     * error returns false.
     */
    private static boolean hasActivityForAction(Context context, String action) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(action);
            intent.addCategory(context.getPackageName());
            return pm.resolveActivity(intent, 0) != null;
        } catch (Throwable e) {
            Logger2.warnLocal(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return false;
    }

    /**
     * Changes the caller's intent: the package is always set. When isHACKMode is false, the action
     * is also replaced and the package name is added as a category. Any failure returns false.
     */
    public static boolean canResolveIntent(Context context, String packageName, Intent intent, boolean isHACKMode) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null)
                return false;
            intent.setPackage(packageName);
            if (!isHACKMode) {
                intent.setAction(StringDecoder.decode(""));
                intent.addCategory(packageName);
            }
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info == null) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + intent);
                return false;
            }
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + info.activityInfo.name + StringDecoder.decode("") + info.activityInfo.theme + StringDecoder.decode("") + info.activityInfo.exported);
            // The activity must be both exported and enabled. If either flag is false, it is
            // rejected.
            if (!info.activityInfo.exported || !info.activityInfo.enabled) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }
            // The theme must be exactly Theme_Translucent_NoTitleBar. A theme of 0, which inherits
            // the application theme, fails, and so does a custom style derived from it.
            if (info.activityInfo.theme != android.R.style.Theme_Translucent_NoTitleBar) {
                Logger2.warn(StringDecoder.decode(""), info.activityInfo.name + StringDecoder.decode(""
                        ));
                return false;
            }
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + intent);
            return true;
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            return false;
        }
    }

    /**
     * Returns true only when ConfigConstants.packageNameKey is non-empty and, once lowercased,
     * equals packageKey. A null or empty key, or an exception, gives false.
     */
    private static boolean checkPackageKey(Context context) {
        try {
            final String packageNameKey = ConfigConstants.packageNameKey;
            if (!TextUtils.isEmpty(packageNameKey) && TextUtils.equals(packageKey, packageNameKey.toLowerCase())) {
                return true;
            }
        } catch (Throwable e) {
            Logger2.warnLocal(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        return false;
    }
}
