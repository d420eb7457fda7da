/*
 * Reaches framework objects through reflection, without compile-time links to their classes.
 * getApplication gets a context object from getContextObject, which tries a static field read and
 * then a static no-argument call. It then invokes a no-argument method on that object and casts
 * the result to Application, returning null on any failure. invokeStaticMethod and invokeMethod
 * first check the target and that argument and parameter counts match; the static variant rethrows
 * any failure unchanged as unchecked, while the instance variant declares Exception.
 */
package cn.jiguang.util2;

import android.app.Application;

import cn.jiguang.log3.Logger2;

import stringcodec.runtime.decoder.StringDecoder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflection {

    /**
     * A null context object makes the instance invoke throw, and a result that is not an
     * Application fails the cast; both land in the catch and return null.
     */
    public static Application getApplication() {
        try {
            Object result = null;
            Class<?> clazz = Class.forName(StringDecoder.decode(""));
            Object contextObj = getContextObject();
            Method method = clazz.getMethod(StringDecoder.decode(""));
            result = method.invoke(contextObj);
            if (result == null) {
                return null;
            }
            return (Application) result;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Null args are allowed when paraTypes is null or empty, because checkArgsCount counts null as
     * length 0. Passing clazz as the receiver has no effect, since static invocation ignores it.
     */
    public static Object invokeStaticMethod(Class<?> clazz, String methodName, Object[] args, Class[] paraTypes) {
        try {
            checkNotNull(clazz);
            checkArgsCount(paraTypes, args);
            Method invoke = clazz.getMethod(methodName, paraTypes);
            return invoke.invoke(clazz, args);
        } catch (Throwable e) {
            // Lets checked exceptions such as NoSuchMethodException escape without wrapping. The
            // throw keyword only satisfies the compiler, because rethrow never returns.
            throw rethrow(e);
        }
    }


    public static Object invokeMethod(Object object, String methodName, Object[] args, Class[] paraTypes) throws Exception {
        checkNotNull(object);
        checkArgsCount(paraTypes, args);
        // getMethod finds only public methods, including inherited ones, on the runtime class.
        Method invoke = object.getClass().getMethod(methodName, paraTypes);
        return invoke.invoke(object, args);
    }

    private static void checkNotNull(Object object) throws Exception {
        if (object == null) {
            throw new Exception(StringDecoder.decode(""));
        }
    }

    /**
     * For example, paraTypes {String.class} with args null compares 1 against 0 and throws.
     */
    private static void checkArgsCount(Class<?>[] paraTypes, Object[] args) throws Exception {
        int expectLen = paraTypes != null ? paraTypes.length : 0;
        int realLen = args != null ? args.length : 0;
        if (expectLen != realLen) {
            throw new Exception(StringDecoder.decode(""));
        }
    }


    public static Object getContextObject() {
        Object contextObj = getStaticFieldValue();
        if (contextObj != null) return contextObj;
        contextObj = invokeStaticNoArg();
        if (contextObj != null) return contextObj;
        return null;
    }

    /**
     * Loads the class without initializing it, using Application's class loader, and calls a
     * declared static no-argument method that may be non-public. A result that is not a String
     * leaves null, and failures are logged as warnings.
     */
    public static String getStaticString() {
        String str = null;
        try {
            Class<?> clazz = Class.forName(StringDecoder.decode(""), false, Application.class.getClassLoader());

            Method method = clazz.getDeclaredMethod(StringDecoder.decode(""));
            method.setAccessible(true);

            Object obj = method.invoke(null);
            if (obj instanceof String) {
                str = (String) obj;
            }

        } catch (Throwable throwable) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + throwable
                    .getMessage());
        }
        return str;
    }

    /**
     * Reads a static field, which may be private; null on failure.
     */
    private static Object getStaticFieldValue() {
        Object contextObj = null;
        try {
            Class<?> clazz = Class.forName(StringDecoder.decode(""));
            Field field = clazz.getDeclaredField(StringDecoder.decode(""));
            field.setAccessible(true);
            contextObj = field.get(null);
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e
                    .getMessage());
        }
        return contextObj;
    }

    /**
     * Fallback that calls a public static no-argument method; null on failure.
     */
    private static Object invokeStaticNoArg() {
        Object contextObj = null;
        try {
            Method method = Class.forName(StringDecoder.decode("")).getMethod(StringDecoder.decode(""));
            contextObj = method.invoke(null);
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e
                    .getMessage());
        }
        return contextObj;
    }


    /**
     * At the call site T is inferred as RuntimeException, and erasure removes the cast at runtime,
     * so any Throwable, checked or not, is thrown as-is.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t; //rely on vacuous cast
    }
}
