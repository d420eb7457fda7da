/*
 * Keeps one process-wide session record (id, token, timestamp, session id, device id) in memory
 * and persists it as a JSON object under a single key in private SharedPreferences, passed through
 * AesCipher on write and on read. getInstance creates the singleton and, while no application
 * context is held, runs init, which stores the context and loads the record once. Loading falls
 * back to reset when any of the four string fields comes back empty, so the fields hold either a
 * complete stored record or newly generated values. The nested Prefs helper depends on that stored
 * context and does nothing, or returns null or false, before init has set it.
 */
package app.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.device.TraceLogger;

import app.sdk.core.crypto.AesCipher;

import app.common.text.StringDecoder;

import java.security.SecureRandom;

import org.json.JSONObject;

public class SessionManager {

    public static final String prefsName = StringDecoder.decode("");
    public static final String prefsKey = StringDecoder.decode("");
    public static final String idKey = StringDecoder.decode("");
    public static final String tokenKey = StringDecoder.decode("");
    public static final String timestampKey = StringDecoder.decode("");
    public static final String sessionIdKey = StringDecoder.decode("");
    public static final String deviceIdKey = StringDecoder.decode("");

    /**
     * Set only by init; every Prefs method checks it first, so storage stays unusable until
     * getInstance has been called with a non-null context.
     */
    private static Context appContext = null;
    private static SessionManager instance = null;

    private String id;
    private String token;
    private long timestamp;
    private String sessionId;
    private String deviceId;

    /**
     * Guards load so the stored record is read once per instance even when init runs again.
     */
    private boolean initialized = false;

    /**
     * Leaves id empty but fills the other four fields with new values, then deletes the stored
     * record; nothing is saved here, so storage stays empty until start or update calls save, and
     * isIncomplete returns true afterwards because id is empty.
     */
    private void reset() {
        id = "";
        token = generateHexTime();
        timestamp = System.currentTimeMillis();
        sessionId = generateSessionId();
        deviceId = generateSessionId();

        Prefs.removeKey(prefsName, prefsKey);
    }

    public static Context getAppContext() {
        return appContext;
    }

    private void notifyChanged() {
    }

    /**
     * Hex of the current millis followed by four random decimal digits from 1000 to 9999; for
     * example millis 255 with a draw of 3321 gives "ff" + "4321" = "ff4321".
     */
    private String generateSessionId() {
        long timestamp = System.currentTimeMillis();
        String timestampHex = Long.toHexString(timestamp);
        SecureRandom random = new SecureRandom();
        int randomDigits = random.nextInt(9000) + 1000;
        return timestampHex + randomDigits;
    }

    /**
     * Locals start null, so a missing, empty or unparseable stored value leads to reset below;
     * only timestamp defaults to the current time. Parse errors are logged and treated the same
     * way.
     */
    private void load() {
        String id = null;
        String token = null;
        Long timestamp = System.currentTimeMillis();
        String sessionId = null;
        String deviceId = null;

        try {
            String json = Prefs.readValue(prefsName, prefsKey, true);
            if (!TextUtils.isEmpty(json)) {
                JSONObject data = new JSONObject(json);
                id = data.optString(idKey, "");
                token = data.optString(tokenKey, "" );
                timestamp = data.optLong(timestampKey, System.currentTimeMillis());
                sessionId = data.optString(sessionIdKey, "");
                deviceId = data.optString(deviceIdKey, "");
            }
        } catch (Exception e) {
            TraceLogger.logException(e);
        }
        TraceLogger.logInfo(StringDecoder.decode(""), StringDecoder.decode(""));

        // A stored record is used only if all four strings are present; a partial record is
        // dropped rather than merged with current values.
        if (anyEmpty(id, token, sessionId, deviceId)) {
            reset();
            return;
        }
        this.id = id;
        this.token = token;
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
    }

    private void save() {
        try {
            JSONObject data = new JSONObject();
            data.put(idKey, id);
            data.put(tokenKey, token);
            data.put(timestampKey, timestamp);
            data.put(sessionIdKey, sessionId);
            data.put(deviceIdKey, deviceId);

            Prefs.writeValue(prefsName, prefsKey, data.toString(), true);
        } catch (Exception e) {
            TraceLogger.logException(e);
        }
    }

    /**
     * Applies all five values together or none; any empty string argument leaves both memory and
     * storage untouched. A null timestamp becomes the current time.
     */
    private void update(String id, String token, String sessionId, String deviceId, Long timestamp) {
        if (anyEmpty(id, token, sessionId, deviceId)) {
            return;
        }

        this.id = id;
        this.token = token;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        this.timestamp = timestamp == null ? System.currentTimeMillis() : timestamp;

        save();
    }

    private boolean anyEmpty(String id, String token, String sessionId, String deviceId) {
        return TextUtils.isEmpty(id) || TextUtils.isEmpty(token)
                || TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(deviceId);
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances. init runs on each call
     * until an application context is stored, so an early call with a null context leaves a later
     * caller the chance to set it, while load still happens only on the first init.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager();
        }

        if (appContext == null) {
            instance.init(context);
        }

        return instance;
    }

    /**
     * The context must be stored before load, because load reads through Prefs, which returns null
     * without it; if the first call passed null, load finds no data and resets.
     */
    private void init(Context context) {
        if (context != null) {
            SessionManager.appContext = context.getApplicationContext();
        }
        if (initialized) {
            return;
        }
        initialized = true;
        load();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getId() {
        return id;
    }

    /**
     * Same test as anyEmpty, applied to the current fields; true right after reset since id is
     * empty.
     */
    public boolean isIncomplete() {
        return TextUtils.isEmpty(id)
                || TextUtils.isEmpty(token)
                || TextUtils.isEmpty(sessionId)
                || TextUtils.isEmpty(deviceId);
    }

    public boolean needsReset() {
        return isIncomplete();
    }

    /**
     * Lowercase hex of the current millis, keeping only the last 10 characters when longer; for
     * example "1234567890ab" becomes "34567890ab". reset uses it as the token.
     */
    public String generateHexTime() {
        String ts = Long.toHexString(System.currentTimeMillis());

        int maxLen = 10;
        if (ts.length() > maxLen) {
            return ts.substring(ts.length() - maxLen);
        }

        return ts;
    }

    /**
     * Replaces only id and token and refreshes the timestamp; session and device ids keep the
     * values from load or reset. Either argument empty means nothing changes; otherwise the whole
     * record is saved.
     */
    public void start(String id, String token) {
        TraceLogger.logInfo(StringDecoder.decode(""), StringDecoder.decode(""));

        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(token)) {
            return;
        }

        this.id = id;
        this.token = token;
        this.timestamp = System.currentTimeMillis();
        save();
        notifyChanged();
    }

    /**
     * Clears the stored record and regenerates the in-memory values, but does not save them.
     */
    public void restart() {
        TraceLogger.logInfo(StringDecoder.decode(""), StringDecoder.decode(""));
        reset();
    }

    public String getToken() {
        return token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public static class Prefs {
        /**
         * When encrypt is false, or the stored value is missing or empty, the value is returned
         * without decryption; otherwise it goes to AesCipher.decrypt with the key seed first and
         * the stored text as both other arguments.
         */
        public static String readValue(String store, String key, boolean encrypt) {
            if (SessionManager.getAppContext() == null) {
                return null;
            }
            SharedPreferences prefs = SessionManager.getAppContext().getSharedPreferences(store, Context.MODE_PRIVATE);
            String value = prefs.getString(key, null);
            if (!TextUtils.isEmpty(value) && encrypt) {
                String md = value;
                String salt = getKeySeed();
                value = AesCipher.decrypt(salt, md, md);
                if (TextUtils.isEmpty(value)) {
                    TraceLogger.logInfo(StringDecoder.decode(""), StringDecoder.decode(""));
                }
            }
            TraceLogger.logInfo(StringDecoder.decode(""), StringDecoder.decode(""));
            return value;
        }

        /**
         * The write is dropped when no context is set. With encrypt, the plain value goes to
         * AesCipher.encrypt in the same argument order as in readValue.
         */
        public static void writeValue(String store, String key, String value, boolean encrypt) {
            if (SessionManager.getAppContext() == null) {
                return;
            }
            SharedPreferences prefs = SessionManager.getAppContext().getSharedPreferences(store, Context.MODE_PRIVATE);

            if (encrypt) {
                String md = value;
                String salt = getKeySeed();
                value = AesCipher.encrypt(salt, md, md);
                if (TextUtils.isEmpty(value)) {
                    String.format(StringDecoder.decode(""), md, salt);
                }
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following readValue already sees the new value.
            prefs.edit().putString(key, value).apply();
        }

        public static void writeSecure(String store, String key, String value) {
            writeValue(store, key, value, true);
        }

        public static boolean containsKey(String store, String key) {
            if (SessionManager.getAppContext() == null) {
                return false;
            }
            SharedPreferences prefs = SessionManager.getAppContext().getSharedPreferences(store, Context.MODE_PRIVATE);
            return prefs.contains(key);
        }

        public static void removeKey(String store, String key) {
            if (SessionManager.getAppContext() == null) {
                return;
            }
            SharedPreferences prefs = SessionManager.getAppContext().getSharedPreferences(store, Context.MODE_PRIVATE);
            prefs.edit().remove(key).apply();
        }

        // Cipher key: package name plus a fixed suffix, cut to 24 characters.
        private static String getKeySeed() {
            // Without a context the call throws; the throwable is logged and pkg stays empty.
            String pkg = "";
            try {
                pkg = SessionManager.getAppContext().getApplicationContext().getPackageName();
            } catch (Throwable t) {
                TraceLogger.logException(t);
            }
            String salt = pkg + StringDecoder.decode("");
            // The key seed is the first 24 characters of package name plus suffix, so readValue
            // and writeValue derive the same key for the same package.
            return salt.substring(0, 24);
        }

        public static boolean hasValue(String id, String key) {
            if (SessionManager.getAppContext() == null) {
                return false;
            }
            SharedPreferences prefs = SessionManager.getAppContext().getSharedPreferences(id, Context.MODE_PRIVATE);
            return prefs.contains(key);
        }

        public static String readSecure(String id, String key) {
            return readValue(id, key, true);
        }
    }
}
