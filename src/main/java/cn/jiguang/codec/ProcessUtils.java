/*
 * Decides whether the running process is the process the app targets. getProcessName finds the
 * running process's name through Application.getProcessName on API 28 and later, then a reflective
 * static call, then a file read. getCurrentProcess finds a service class in the own package: first
 * by resolving an intent, then by scanning declared components for a subclass of a base class
 * loaded by name. It takes that service's declared process name, or the package name when no
 * service is found. isMainProcess compares the two names, and the lookups are kept in static
 * fields for the process lifetime.
 */
package cn.jiguang.codec;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.log2.Logger2;

import stringguard.runtime.decoder.StringDecoder;

import java.io.FileInputStream;
import java.lang.reflect.Method;

public class ProcessUtils {
    /**
     * Null until findServiceClass first runs. Afterwards it holds the found class name or the
     * empty string, so a failed search is not repeated.
     */
    private static String serviceName;
    /**
     * Re-resolved on each call for as long as it is still null or empty.
     */
    private static String processName;
    /**
     * Computed once and may be empty when the service's info could not be read.
     */
    private static String cachedProcess;


    /**
     * Returns the name of a service class in this package that is assignable to the base class
     * loaded by name, or the empty string. If the base class itself cannot be loaded, cls stays
     * null and the component scan below also finds nothing.
     */
    private static String findServiceClass(Context context) {
        Class<?> cls = null;
        try {
            if (serviceName != null) {
                return serviceName;
            }
            cls = Class.forName(StringDecoder.decode(""));
            Intent intent = new Intent();
            intent.setAction(StringDecoder.decode(""));
            intent.setPackage(context.getPackageName());
            String serv = resolveServiceName(context, intent, "");
            // Class.forName on the resolved name throws if that class is not loadable here; the
            // error falls through to the component scan.
            if (!TextUtils.isEmpty(serv) && cls.isAssignableFrom(Class.forName(serv))) {
                serviceName = serv;
                Logger2.infoFile(StringDecoder.decode(""),StringDecoder.decode("")+ serviceName + StringDecoder.decode(""));
            }
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""),StringDecoder.decode("")+ e);
        }
        // fall back to scanning the declared components of the own package
        if (TextUtils.isEmpty(serviceName)) {
            ComponentInfo service = findComponent(context, context.getPackageName(), cls);
            if (service != null) {
                serviceName = service.name;
                Logger2.infoFile(StringDecoder.decode(""),StringDecoder.decode("")+ serviceName + StringDecoder.decode(""));
            }
        }
        if (TextUtils.isEmpty(serviceName)) {
            serviceName = "";
        }
        return serviceName;
    }

    /**
     * Returns false for a null context or an unknown running-process name. Otherwise it returns
     * true only when the running name equals the target from getCurrentProcess. For example, if no
     * service is found, the target is the package name, so the default process matches. A service
     * declared in a separate named process gives that process's name instead.
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        String process = getProcessName(context);
        if (TextUtils.isEmpty(process)) {
            return false;
        }
        return process.equals(getCurrentProcess(context)) ? true : false;
    }

    public static String getCurrentProcess(Context context) {
        if (cachedProcess != null) {
            return cachedProcess;
        }
        // The package name is the default process name for an app's components.
        String service = findServiceClass(context);
        if (TextUtils.isEmpty(service)) {
            cachedProcess = context.getPackageName();
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + cachedProcess);
        } else {
            // If the service info cannot be read, an empty name is cached, and isMainProcess
            // returns false from then on.
            cachedProcess = getServiceProcessName(context, service);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + cachedProcess);
        }
        return cachedProcess;
    }

    /**
     * Reads the process that the manifest assigns to the service. Any lookup failure, such as an
     * unknown component, yields the empty string.
     */
    private static String getServiceProcessName(Context context, String serviceCnm) {
        try {
            PackageManager localPackageManager = context.getPackageManager();
            ComponentName name = new ComponentName(context.getPackageName(), serviceCnm);
            ServiceInfo info = localPackageManager.getServiceInfo(name,
                    PackageManager.GET_META_DATA);
            return info.processName;
        } catch (Throwable e) {
        }
        return "";
    }

    /**
     * Tries three sources in order and stops at the first non-empty one. Each attempt overwrites
     * processName, so when all three fail it holds the file read's result, which may be empty.
     */
    public static String getProcessName(Context context) {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        try {
            // Application.getProcessName exists only from API 28.
            if (Build.VERSION.SDK_INT >= 28) {
                processName = Application.getProcessName();
                if (!TextUtils.isEmpty(processName)) {
                    return processName;
                }
            }
            processName = getProcessNameReflectively();
            if (!TextUtils.isEmpty(processName)) {
                return processName;
            }
            processName = readProcessNameFile();
        } catch (Throwable e) {
            Logger2.warnFile(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return processName;
    }

    /**
     * Loads a class by name without initializing it and calls its declared no-argument static
     * method. Returns the result only if it is a String, and otherwise null, logging any
     * reflection failure.
     */
    public static String getProcessNameReflectively() {
        String name = null;
        try {
            Class<?> cls = Class.forName(StringDecoder.decode(""), false, Application.class.getClassLoader());
            Method method = cls.getDeclaredMethod(StringDecoder.decode(""));
            method.setAccessible(true);
            Object obj = method.invoke(null);
            if (obj instanceof String) {
                name = (String) obj;
            }
        } catch (Throwable e) {
            Logger2.error(StringDecoder.decode(""),StringDecoder.decode("")+ e.getMessage());
        }
        return name;
    }

    /**
     * Returns the file's leading bytes decoded with a named charset, or the empty string if the
     * file cannot be opened or yields no bytes.
     */
    private static String readProcessNameFile() {
        FileInputStream in = null;
        try {
            in = new FileInputStream(StringDecoder.decode(""));
            byte[] buffer = new byte[256];

            // read up to the first zero byte, at most 256 bytes
            int len = 0;
            int b;
            // End of stream (-1) also stops the loop because the test is > 0. The read runs before
            // the length check, so once 256 bytes are stored, one more byte is consumed and
            // dropped.
            while ((b = in.read()) > 0 && len < buffer.length) {
                buffer[len] = (byte) b;
                len++;
            }
            if (len > 0) {
                String s = new String(buffer, 0, len, StringDecoder.decode(""));
                return s;
            }
        } catch (Throwable e) {

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable e) {
            }
        }
        return "";
    }

    /**
     * Returns the name of the service the intent resolves to, or the empty string when nothing
     * resolves, the name is empty, or a non-empty permission is not granted. The only caller here
     * passes an empty permission, so the permission check is skipped.
     */
    private static String resolveServiceName(Context context, Intent intent, String permission) {
        String serviceName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ResolveInfo resolveInfo = packageManager.resolveService(intent, 0);
            PackageManager pm = context.getPackageManager();
            if (resolveInfo != null && resolveInfo.serviceInfo != null) {
                serviceName = resolveInfo.serviceInfo.name;
                if (TextUtils.isEmpty(serviceName)) {
                    return "";
                }
                if ((TextUtils.isEmpty(permission)) || (pm
                        .checkPermission(permission, resolveInfo.activityInfo.packageName)
                        == PackageManager.PERMISSION_GRANTED)) {
                    return serviceName;
                }
            }
        } catch (Throwable e) {
        }
        return "";
    }

    /**
     * Loads the package's components of the kind that matches clazz and returns the first one
     * whose class loads and is assignable to clazz. Returns null for bad arguments, an unsupported
     * kind, missing package info or no match.
     */
    private static ComponentInfo findComponent(Context context, String packageName, Class<?> clazz) {
        if (context == null || TextUtils.isEmpty(packageName) || clazz == null) {
            Logger2.warn(StringDecoder.decode(""),StringDecoder.decode("")+ context + StringDecoder.decode("")+ packageName + StringDecoder.decode("")+ clazz);
            return null;
        }
        try {
            int type;
            PackageInfo pi;
            // the type doubles as the PackageManager flag for the component list to load
            if (Service.class.isAssignableFrom(clazz)) {
                type = PackageManager.GET_SERVICES;
            } else if (BroadcastReceiver.class.isAssignableFrom(clazz)) {
                type = PackageManager.GET_RECEIVERS;
            } else if (Activity.class.isAssignableFrom(clazz)) {
                type = PackageManager.GET_ACTIVITIES;
            } else if (ContentProvider.class.isAssignableFrom(clazz)) {
                type = PackageManager.GET_PROVIDERS;
            } else {
                // With type 0 no component list is requested, the switch below leaves comps null,
                // and the method returns null.
                type = 0;
            }
            pi = ServiceBridge.getPackageInfo(context, packageName, type);
            if (pi == null) {
                return null;
            }
            ComponentInfo[] comps = null;
            switch (type) {
                case PackageManager.GET_SERVICES:
                    comps = pi.services;
                    break;
                case PackageManager.GET_RECEIVERS:
                    comps = pi.receivers;
                    break;
                case PackageManager.GET_PROVIDERS:
                    comps = pi.providers;
                    break;
                case PackageManager.GET_ACTIVITIES:
                    comps = pi.activities;
                    break;
            }
            if (comps == null) {
                return null;
            }
            for (ComponentInfo comp : comps) {
                try {
                    // A component whose class cannot be loaded is skipped, and the scan goes on.
                    Class<?> cls = Class.forName(comp.name);
                    if (clazz.isAssignableFrom(cls)) {
                        return comp;
                    }
                } catch (Throwable th) {
                }
            }
            return null;
        } catch (Throwable e) {
            Logger2.warnFile(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        return null;
    }
}
