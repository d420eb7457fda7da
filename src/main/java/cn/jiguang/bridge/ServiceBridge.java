/*
 * Loads a class by name at run time and calls one of its methods through reflection; the method
 * takes (Context, int, Bundle) and is called with a null receiver. A single shared instance
 * resolves the class and method once. The three getters pass different int selectors with a null
 * Bundle and swallow every failure.
 */
package cn.jiguang.bridge;

import android.content.Context;
import android.os.Bundle;

import stringguard.runtime.decoder.StringDecoder;

import cn.jiguang.log3.Logger2;
import cn.jiguang.common.Decoder;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class ServiceBridge {
    public static final String className = Decoder.decodeBytes(new byte[]{});

    private final String key = StringDecoder.decode("");
    private boolean available = false;

    private Class<?> proxyClass;
    private Method proxyMethod;
    private Context appContext;

    /**
     * proxyClass is always null on a new object, so the lookup always runs. A missing class, a
     * missing method or a null context leaves available false.
     */
    private ServiceBridge(Context context) {
        if (proxyClass != null) return;

        try {
            proxyClass = Class.forName(className);
            proxyMethod = proxyClass.getDeclaredMethod(StringDecoder.decode(""), Context.class, int.class, Bundle.class);
            appContext = context.getApplicationContext();
            available = true;
        } catch (Throwable t) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + available);
        }
    }

   private static ServiceBridge instance;

    /**
     * The Context from the first call is the one kept; later arguments are ignored.
     */
    public static ServiceBridge getInstance(Context context) {
        if (instance == null) {
            synchronized (ServiceBridge.class) {
                if (instance == null) {
                    instance = new ServiceBridge(context);
                }
            }
        }
        return instance;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getStringInfo() {
        String result = null;
        try {
            if (available) {
                // A null return becomes the text "null" through String.valueOf. This method
                // returns null only when available is false or the call throws.
                Object obj = proxyMethod.invoke(null, appContext, Integer.valueOf(3), null);
                result = String.valueOf(obj);
            }
        } catch (Throwable t) {
        }
        return result;
    }

    public JSONObject getJsonInfo() {
        try {
            if (available) {
                Object obj = proxyMethod.invoke(null, appContext, 2, null);
                // A result that is not a JSONObject throws ClassCastException, which is caught, so
                // the method returns null.
                if (obj != null) return (JSONObject) obj;
            }
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Never returns null: being unavailable, a null result or a failure all give a new empty
     * JSONObject.
     */
    public JSONObject getJsonOrEmpty() {
        try {
            if (available) {
                Object obj = proxyMethod.invoke(null, appContext, 1, null);
                if (obj != null) return (JSONObject) obj;
                return new JSONObject();
            }
        } catch (Throwable t) {
        }
        return new JSONObject();
    }
}
