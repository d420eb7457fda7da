/*
 * Keeps small string values encrypted in two places: in named shared-preference stores, one key
 * per write, and in JVM system properties, where each property holds a JSON object of encrypted
 * values keyed by name. Every write encrypts with the key returned by CipherUtils.extractChars(),
 * and every read decrypts with a key from that same call. Failures are swallowed, so a failed
 * write does nothing and a failed read returns null. The two property methods lock on the class
 * object. A property write also deletes a file named after the property from external storage when
 * storage is available.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import app.common.util.StringDecoder;
import app.prefs.PrefsStore;
import app.security.sdk.support.common.prefs.StorageChecker;
import app.prefs.ValueResolver;
import app.support.util.StringUtils2;
import app.support.util.crypto.CipherUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SecureStore {
    /**
     * Encrypts value and stores it under key in the named store. A blank store or key, or a null
     * context, makes the call do nothing. Any exception from encryption or the write is swallowed,
     * so callers get no sign of failure.
     */
    public static void writeToPrefs(Context context, String store, String key, String value) {
        String encryptKey = null;
        try {
            if (!StringUtils2.isBlank(store) && !StringUtils2.isBlank(key)) {
                if (context != null) {
                    // The key is fetched on each call. readFromPrefs and the property methods use
                    // the same call, which is what lets them decrypt this value.
                    encryptKey = CipherUtils.extractChars();
                    String encrypt = CipherUtils.encrypt(encryptKey, value);
                    Map<String, String> writeMap = new HashMap<>();
                    writeMap.put(key, encrypt);
                    PrefsStore.writeAll(context, store, writeMap);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Returns the decrypted value, or null in these cases: store or key is blank, context is null,
     * the key is absent (the empty default counts as blank), or decryption throws.
     */
    public static String readFromPrefs(Context context, String store, String key) {
        String result = null;
        try {
            if (!(StringUtils2.isBlank(store) || StringUtils2.isBlank(key) || context == null)) {
                String result2 = PrefsStore.readString(context, store, key, "");
                if (!StringUtils2.isBlank(result2)) {
                    result = CipherUtils.decrypt(CipherUtils.extractChars(), result2);
                }
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Adds or replaces key inside the JSON object kept in the system property, storing the value
     * encrypted. A blank property or key does nothing, and any failure leaves the call silent.
     */
    public static void writeToProperty(String property, String key, String value) {
        // Locks on the class, as readFromProperty does, so one call's read-modify-write of the
        // property's JSON is not interleaved with another call of these two methods.
        synchronized (SecureStore.class) {
            if (!StringUtils2.isBlank(property)) {
                if (!StringUtils2.isBlank(key)) {
                    try {
                        // ValueResolver supplies the property's current JSON text; the prefs test
                        // shows it returns a value set with System.setProperty.
                        String oldJsonString = ValueResolver.resolve(property);
                        JSONObject dataJson = new JSONObject();
                        if (StringUtils2.isNotBlank(oldJsonString)) {
                            try {
                                dataJson = new JSONObject(oldJsonString);
                            } catch (Exception e) {
                                // Unparsable old text is replaced by an empty object, so any keys
                                // it held are lost. For example, old text "abc" leaves a property
                                // holding only the one new key.
                                dataJson = new JSONObject();
                            }
                        }
                        dataJson.put(key, CipherUtils.encrypt(CipherUtils.extractChars(), value));
                        try {
                            // A failure here, such as a SecurityException, is ignored and the file
                            // step below still runs.
                            System.setProperty(property, dataJson.toString());
                        } catch (Throwable ignored) {
                        }
                        if (StorageChecker.isStorageAvailable()) {
                            // The path is the decoded prefix, a separator and the property name,
                            // resolved under the external storage directory below.
                            String filePath = new StringBuilder(StringDecoder.decode("")).append(File.separator).append(property).toString();
                            try {
                                if (StorageChecker.isStorageAvailable()) {
                                    File delFile = new File(Environment.getExternalStorageDirectory(), filePath);
                                    // Only a regular file is deleted. A directory of that name is
                                    // left in place, and a failed delete is not reported.
                                    if (delFile.exists() && delFile.isFile()) {
                                        delFile.delete();
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * Returns the decrypted value for key, or null in these cases: property or key is blank, the
     * property text is blank or not JSON, the key is absent (getString throws), its value is
     * blank, or decryption fails.
     */
    public static String readFromProperty(String property, String key) {
        synchronized (SecureStore.class) {
            if (StringUtils2.isBlank(property)) {
                return null;
            } else if (StringUtils2.isBlank(key)) {
                return null;
            } else {
                try {
                    String jsonString = ValueResolver.resolve(property);
                    if (StringUtils2.isBlank(jsonString)) {
                        return null;
                    }
                    String data = new JSONObject(jsonString).getString(key);
                    if (StringUtils2.isBlank(data)) {
                        return null;
                    }
                    return CipherUtils.decrypt(CipherUtils.extractChars(), data);
                } catch (Throwable ignored) {
                    return null;
                }
            }
        }
    }
}
