/*
 * Reaches helpers in another class only through reflection, finding classes, methods and fields by
 * decoded names. Three getters go through invokeService, which calls one static method with a
 * fixed six-parameter signature and an integer type code; they then check the result's type and
 * fall back to 0 or null. The other getters read static fields or call a static accessor chain
 * directly, and the flag and tag are cached after a successful read. Every reflection failure is
 * caught and logged at debug level, never rethrown.
 */
package cn.jiguang.codec;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.log2.Logger2;

import stringguard.runtime.decoder.StringDecoder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class ServiceBridge {
    /**
     * Reused only once it is non-empty, so an empty or missing value is looked up again on the
     * next call.
     */
    private static String cachedTag;
    /**
     * Null until the field yields a Boolean, then returned without further reflection.
     */
    private static Boolean cachedFlag;

    /**
     * Uses type code 20; any result that is not a Long, including null from a failed call, becomes
     * 0.
     */
    public static long getServiceLong(Context context) {
        Object result = invokeService(context, null, 20, null, null);
        if (result instanceof Long) {
            return (Long) result;
        }
        return 0;
    }

    /**
     * params is passed on as the varargs array itself, so the package name and flags from
     * ProcessUtils arrive as its two elements. A result that is not a PackageInfo becomes null.
     */
    public static PackageInfo getPackageInfo(Context context, Object... params) {
        Object result = invokeService(context, null, 98, null, null, params);
        if (result instanceof PackageInfo) {
            return (PackageInfo) result;
        }
        return null;
    }

    /**
     * The method is found by exact parameter types, so the target must declare (Context, String,
     * int, String, Bundle, Object[]). Returns the target's result, or null when the class or
     * method is missing or the call throws.
     */
    public static Object invokeService(Context context, String pkgName, int serviceType,
                                       String intent, Bundle bundle, Object... params) {
        try {
            Class<?> cls = Class.forName(StringDecoder.decode(""));
            Method method = cls.getDeclaredMethod(StringDecoder.decode(""), Context.class, String.class,
                    int.class, String.class, Bundle.class, Object[].class);
            // params goes in as one Object[] argument matching the last declared parameter, not
            // spread out; serviceType is autoboxed for Method.invoke.
            return method.invoke(null, context, pkgName, serviceType, intent, bundle,
                    params);
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""),StringDecoder.decode("")+ e.getMessage());
        }
        return null;
    }

    /**
     * Only checks that the result is a Map, not its key and value types, so a mismatch would show
     * up later when entries are read.
     */
    public static Map<Integer, Bundle> getServiceMap() {
        try {
            Class<?> cls = Class.forName(StringDecoder.decode(""));
            Method method = cls.getDeclaredMethod(StringDecoder.decode(""));
            Method method1 = cls.getDeclaredMethod(StringDecoder.decode(""));
            // the static method yields the instance on which the second method is called
            Object obj = method1.invoke(method.invoke(null));
            if (obj instanceof Map<?, ?>) {
                return (Map<Integer, Bundle>) obj;
            }
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""),StringDecoder.decode("")+ e.getMessage());
        }
        return null;
    }

    /**
     * Reads a static field, with setAccessible allowing private access. Returns 0 when the field
     * is missing or is not an Integer.
     */
    public static int getServiceInt() {
        try {
            Class<?> cls = Class.forName(StringDecoder.decode(""));
            Field filed = cls.getDeclaredField(StringDecoder.decode(""));
            filed.setAccessible(true);
            Object obj = filed.get(null);
            if (obj instanceof Integer) {
                return (Integer)obj;
            }
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""),StringDecoder.decode("")+ e.getMessage());
        }
        return 0;
    }
    /**
     * Uses type code 6; a result that is not a String becomes null.
     */
    public static String getServiceString(Context context) {
        Object result = invokeService(context, null, 6, null, null);
        if (result instanceof String) {
            return (String) result;
        }
        return null;
    }

    /**
     * Uses getField, so the field must be public, possibly inherited, unlike the getDeclaredField
     * lookups elsewhere in this class.
     */
    public static boolean getServiceFlag() {
        try {
            if (cachedFlag != null) {
                return cachedFlag;
            }
            Field field = Class.forName(StringDecoder.decode("")).getField(StringDecoder.decode(""));
            field.setAccessible(true);
            Object obj = field.get(null);
            if (obj instanceof Boolean) {
                cachedFlag = (Boolean) obj;
            }
            return cachedFlag;
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""),StringDecoder.decode("")+ e.getMessage());
        }
        return false;
    }

    /**
     * Returns the cached tag when it is non-empty, and otherwise reads a declared static field,
     * private access allowed.
     */
    public static String getServiceTag() {
        try {
            if (!TextUtils.isEmpty(cachedTag)) {
                return cachedTag;
            }
            Class<?> cls = Class.forName(StringDecoder.decode(""));
            Field filed = cls.getDeclaredField(StringDecoder.decode(""));
            filed.setAccessible(true);
            Object obj = filed.get(null);
            if (obj instanceof String) {
                cachedTag = (String) obj;
            }
            return cachedTag;
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""),StringDecoder.decode("")+ e.getMessage());
        }
        return "";
    }
}
