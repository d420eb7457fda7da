/*
 * Keeps one JSON configuration in memory, backed by the string that PrefsStore stores under
 * getAppKey and setAppKey. load parses that string once, on first use. addConfig merges new keys,
 * removeEntry deletes one key and resetConfig empties the whole object. Each of these writes the
 * full serialized object back to storage. loadExtraInfo separately fetches a JSONObject through a
 * reflective static call.
 */
package cn.jiguang.config3;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.bridge.ServiceController;
import cn.jiguang.log3.Logger2;
import cn.jiguang.common.PrefsStore;

import obfuscation.strings.decoder.StringDecoder;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.json.JSONObject;

public class ConfigStore {
    private JSONObject cache;

    private static ConfigStore instance;

    public static ConfigStore getInstance() {
        if (instance == null) {
            synchronized (ConfigStore.class) {
                if (instance == null) {
                    instance = new ConfigStore();
                }
            }
        }
        return instance;
    }


    /**
     * A stored string that is missing or is not valid JSON gives an empty object rather than an
     * error.
     */
    public void load(Context context) {
        if (cache == null) {
            synchronized (ConfigStore.class) {
                String appKey = PrefsStore.getAppKey(context);
                try {
                    cache = new JSONObject(appKey);
                } catch (Throwable thr) {
                    cache = new JSONObject();
                }
            }
        }
    }

    public void addConfig(Context applicationContext, Bundle extras) {
        load(applicationContext);
        try {
            String rawJson = extras.getString(StringDecoder.decode(""));
            // A bundle without the JSON string leaves both the cache and storage unchanged.
            if (rawJson == null) return;
            JSONObject config = new JSONObject(rawJson);
            // Every key is checked before anything is merged, so a rejected update leaves the
            // cache and storage untouched.
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                String key = it.next();
                // keys with a reserved prefix reject the whole update
                if (key.trim().startsWith(StringDecoder.decode(""))) {
                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
            }
            // The merge result replaces the cache and is then written to storage in full. Parse
            // errors and merge errors are swallowed.
            cache = ServiceController.mergeJson(config, cache);
            PrefsStore.setAppKey(applicationContext, cache.toString());
        } catch (Throwable thr) {

        }
    }

    public JSONObject getConfig(Context context) {
        load(context);
        return cache;
    }

    /**
     * The extras argument is ignored. The stored value becomes "{}".
     */
    public void resetConfig(Context context, Bundle extras) {
        cache = new JSONObject();
        PrefsStore.setAppKey(context, cache.toString());
    }

    /**
     * Calls a static method that takes a Context, found by name through reflection. Any failure,
     * including a wrong return type, gives an empty object.
     */
    public JSONObject loadExtraInfo(Context context) {
        try {
            Class<?> helperClass = Class.forName(StringDecoder.decode(""));
            Method method = helperClass.getDeclaredMethod(StringDecoder.decode(""), Context.class);
            return (JSONObject) method.invoke(null, context);
        } catch (Throwable thr) {
            return new JSONObject();
        }
    }

    public void removeEntry(Context context, Bundle extras) {
        load(context);
        try {
            String key = extras.getString(StringDecoder.decode(""));
            if (key == null) {
                return;
            }
            // Removing a key that does not exist leaves the object unchanged, but the object is
            // still written back to storage.
            cache.remove(key);
            PrefsStore.setAppKey(context, cache.toString());
        } catch (Throwable thr) {

        }
    }
}
