/*
 * Stores string preferences in the default SharedPreferences in AES-encrypted form, using a cipher
 * key that is derived once and cached in a static field. putValue encrypts before writing and
 * getValue decrypts after reading. Both log a warning through EventLogger when non-empty input
 * produces an empty result. All public methods are static synchronized, so they serialize on the
 * class, and failures are logged through TraceLogger instead of thrown.
 */
package app.device;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import analytics.tracker.SessionTracker;
import app.sdk.core.crypto.AesCipher;
import app.logging.EventLogger;
import util.text.StringDecoder;

public class PrefStore {
    /**
     * Cached cipher key shared by every call; it is built on first use and reused after that.
     */
    private static String keyPrefix;

    public static synchronized void putValue(SessionTracker sessionTracker, Context context,
        String key, String value) {
        try {
            String ivKey = buildKeyPrefix(context);
            // The preference key is passed to the cipher together with the value, and getValue
            // passes the same key, so the two calls must stay matched.
            String encryptedValue = AesCipher.encrypt(ivKey, value, key);

            // A non-empty value that encrypts to an empty string marks a cipher failure, so the
            // key and value are formatted into a warning before the write goes ahead.
            if (!TextUtils.isEmpty(value) && TextUtils.isEmpty(encryptedValue)) {
                EventLogger.logWarning(sessionTracker, StringDecoder.decode(""),
                    StringDecoder.decode(""),
                    String.format(StringDecoder.decode(""), key, value));
            }
            // apply() commits the edit asynchronously, but a later read in the same process sees
            // the in-memory value at once.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key,
                encryptedValue).apply();
        } catch (Throwable e) {
            TraceLogger.logException(e);
        }
    }

    public static synchronized String getValue(SessionTracker sessionTracker, Context context,
        String key, String defaultValue) {
        String value = null;
        try {
            // When the key is missing, defaultValue is returned here and then passed through
            // decrypt like stored ciphertext.
            String encryptedValue = PreferenceManager.getDefaultSharedPreferences(context).getString(
                key, defaultValue);
            if (!TextUtils.isEmpty(encryptedValue)) {
                String ivKey = buildKeyPrefix(context);
                value = AesCipher.decrypt(ivKey, encryptedValue, key);
            }

            // Non-empty stored text that decrypts to empty is reported, with the key and the
            // ciphertext in the message.
            if (!TextUtils.isEmpty(encryptedValue) && TextUtils.isEmpty(value)) {
                EventLogger.logWarning(sessionTracker, StringDecoder.decode(""),
                    StringDecoder.decode(""), String.format(
                        StringDecoder.decode(""), key,
                        encryptedValue));
            }
        } catch (Exception e) {
            TraceLogger.logException(e);
        }
        // Null is returned when nothing non-empty is stored or when reading or decrypting throws.
        return value;
    }

    public static synchronized boolean contains2(Context context, String key) {
        boolean exist = false;
        try {
            // This checks only that the raw key is present, without decrypting; it is false on any
            // failure.
            exist = PreferenceManager.getDefaultSharedPreferences(context).contains(key);
        } catch (Throwable e) {
            TraceLogger.logException(e);
        }
        return exist;
    }

    public static synchronized void remove2(Context context, String key) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
        } catch (Throwable e) {
            TraceLogger.logException(e);
        }

    }

    // Cipher key: package name plus a fixed suffix, cut to 24 characters, computed once
    private static String buildKeyPrefix(Context context) {
        // The key is recomputed only while it is empty; once set, the contexts passed on later
        // calls do not change it.
        if (TextUtils.isEmpty(keyPrefix)) {
            String prefix = "";
            try {
                // If reading the package name fails, prefix stays "" and the key comes from the
                // decoded suffix alone.
                prefix = context.getApplicationContext().getPackageName();
            } catch (Throwable throwable) {
                TraceLogger.logException(throwable);
            }
            // The combined string must be at least 24 characters long, or substring throws into
            // the caller's catch; a 15-character package name needs at least 9 characters from the
            // suffix.
            keyPrefix = (prefix + StringDecoder.decode("")).substring(0, 24);
        }
        return keyPrefix;
    }
}
