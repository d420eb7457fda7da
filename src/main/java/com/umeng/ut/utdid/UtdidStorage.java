/*
 * Keeps the device identifier in SharedPreferences and in a per-instance cache, and makes a new
 * one when no stored candidate is valid. getValue returns the cache or runs resolveUtdid. That
 * tries the primary stored value, then the saved copy when a device token exists, and finally
 * generates bytes in generateUtdid and Base64-encodes them. storeUtdid takes server-issued values
 * and lifetimes from ResponseParser, and shouldRefresh compares elapsed time with the interval
 * from getRefreshInterval. The singleton needs a non-null context on the call that creates it.
 */
package com.umeng.ut.utdid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.ut.core.AppContext;
import com.umeng.ut.util.DebugLog;
import com.umeng.ut.core.util.NetworkChecker;
import com.umeng.ut.util.Rc4Cipher;
import com.umeng.ut.device.common.util2.ByteUtils;
import com.umeng.ut.util2.StringUtils2;
import com.umeng.ut.util2.UtdidResolver;

import stringguard.runtime.decoder.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UtdidStorage {
    private static UtdidStorage instance = null;
    /**
     * A match anywhere in a candidate makes isValidUtdid reject it.
     */
    private static Pattern pattern = Pattern.compile(StringDecoder.decode(""));
    private static final Object lock = new Object();
    private Context context;
    private String utdid = null;
    /**
     * -1 means not yet loaded; shouldRefresh reads the stored time once and then keeps it in
     * memory.
     */
    private long lastRefresh = -1L;

    private UtdidStorage(Context context) {
        // Storing the application context means the singleton does not keep a short-lived caller,
        // such as an activity, alive.
        this.context = context.getApplicationContext();
        AppContext.getInstance().init(this.context);
    }

    private SharedPreferences getPreferences(String name) {
        return this.context.getSharedPreferences(name, 0);
    }

    public static UtdidStorage getInstance(Context context) {
        // The outer check skips the lock once the instance exists, and the inner one stops two
        // racing threads from both constructing it. A null context before creation returns null.
        if (context != null && instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UtdidStorage(context);
                }
            }
        }
        return instance;
    }

    private static String computeHmac(byte[] data) throws Exception {
        Mac mac = Mac.getInstance(StringDecoder.decode(""));
        byte[] key = {};
        byte[] decrypted = Rc4Cipher.decrypt(key);
        SecretKeySpec keySpec = new SecretKeySpec(decrypted, mac.getAlgorithm());
        mac.init(keySpec);
        byte[] result = mac.doFinal(data);
        // Flag 2 is Base64.NO_WRAP, so the text has no line breaks.
        return Base64.encodeToString(result, 2);
    }

    private void saveIfValid(String utdid, boolean generated) {
        if (!isValidUtdid(utdid)) {
            return;
        }
        // One trailing newline is dropped before the 24-character check, so such a value can still
        // be saved; 24 Base64 characters correspond to 18 bytes.
        if (utdid.endsWith("\n")) {
            utdid = utdid.substring(0, utdid.length() - 1);
        }
        if (utdid.length() == 24) {
            saveUtdid(utdid, generated);
        }
    }

    // Layout: time (4), random (4), two fixed bytes, seed hash (4), hash of the HMAC over the preceding bytes.
    private byte[] generateUtdid() throws Exception {
        DebugLog.logDebug(StringDecoder.decode(""), StringDecoder.decode(""));
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Seconds since the epoch, truncated to an int.
        int time = (int) (System.currentTimeMillis() / 1000L);
        int rand = new Random().nextInt();
        byte[] timeBytes = ByteUtils.getBytes(time);
        byte[] randBytes = ByteUtils.getBytes(rand);
        result.write(timeBytes, 0, 4);
        result.write(randBytes, 0, 4);
        result.write(3);
        result.write(0);

        String deviceId;
        try {
            deviceId = UtdidResolver.resolve();
        } catch (Exception e) {
            // If resolving throws, the decimal text of a random int is hashed instead, so
            // generation still completes.
            deviceId = "" + new Random().nextInt();
        }

        int hash1 = StringUtils2.hash(deviceId);
        result.write(ByteUtils.getBytes(hash1), 0, 4);

        byte[] payload = result.toByteArray();
        // The HMAC covers the 14 bytes written so far, and only a hash of its Base64 text is
        // appended, not the HMAC itself.
        String hmacStr = computeHmac(payload);
        int hash2 = StringUtils2.hash(hmacStr);
        result.write(ByteUtils.getBytes(hash2));

        return result.toByteArray();
    }

    @SuppressLint({"ApplySharedPref"})
    private void saveUtdid(String utdid, boolean force) {
        try {
            SharedPreferences prefs = getPreferences(StringDecoder.decode(""));
            // commit writes synchronously, so the value is on disk before this returns; any
            // failure is swallowed and nothing is saved.
            prefs.edit().putString(StringDecoder.decode(""), utdid).putBoolean(StringDecoder.decode(""), force).commit();
        } catch (Throwable t) {
        }
    }

    private boolean isValidUtdid(String utdid) {
        if (TextUtils.isEmpty(utdid)) {
            return false;
        }
        if (utdid.endsWith("\n")) {
            utdid = utdid.substring(0, utdid.length() - 1);
        }
        if (24 != utdid.length()) {
            return false;
        }
        // Valid means non-empty, exactly 24 characters after dropping one trailing newline, and no
        // match of pattern anywhere.
        return !pattern.matcher(utdid).find();
    }

    private long getRefreshInterval() {
        long interval = 0L;
        try {
            SharedPreferences prefs = getPreferences(StringDecoder.decode(""));
            // Defaults to seven days, 604800 seconds, when nothing is stored or reading fails.
            interval = prefs.getLong(StringDecoder.decode(""), 7 * 24 * 3600);
        } catch (Throwable t) {
        }
        // Clamps the value to between 600 seconds and 90 days, then converts it to milliseconds;
        // for example, a stored 300 becomes 600 and the method returns 600000.
        if (interval < 600) {
            interval = 600;
        } else if (interval > 90 * 24 * 3600) {
            interval = 90 * 24 * 3600;
        }
        return interval * 1000;
    }

    private boolean isTrackingEnabled() {
        boolean enabled = true;
        try {
            SharedPreferences prefs = getPreferences(StringDecoder.decode(""));
            enabled = prefs.getBoolean(StringDecoder.decode(""), true);
        } catch (Throwable t) {
        }
        return enabled;
    }

    @SuppressLint({"ApplySharedPref"})
    private void clearUtdid() {
        try {
            SharedPreferences prefs = getPreferences(StringDecoder.decode(""));
            prefs.edit().remove(StringDecoder.decode("")).commit();
        } catch (Throwable t) {
        }
    }

    private synchronized String resolveUtdid() {
        boolean trackingOrNetwork;
        // Only the case of tracking disabled while a network is available skips the stored values;
        // every other combination tries them first.
        if (!isTrackingEnabled() && NetworkChecker.isAvailable(this.context)) {
            trackingOrNetwork = false;
        } else {
            trackingOrNetwork = true;
        }

        if (trackingOrNetwork) {
            this.utdid = readPrimaryUtdid();
            if (!StringUtils2.isEmpty(this.utdid) && isValidUtdid(this.utdid)) {
                return this.utdid;
            }
            String token = null;
            try {
                token = UMUtils.getDeviceToken(this.context);
            } catch (Throwable t) {
            }
            // The saved copy is consulted only when a device token exists, and a valid one is
            // written back through saveIfValid with the flag false.
            if (!StringUtils2.isEmpty(token)) {
                this.utdid = readSavedUtdid();
                if (!StringUtils2.isEmpty(this.utdid) && isValidUtdid(this.utdid)) {
                    saveIfValid(this.utdid, false);
                    return this.utdid;
                }
            }
        }

        try {
            byte[] generated = generateUtdid();
            if (generated != null) {
                this.utdid = Base64.encodeToString(generated, 2);
                // Unlike the read-back path above, a generated value is stored with the flag true.
                saveIfValid(this.utdid, true);
                if (!trackingOrNetwork) {
                    // When stored values were skipped, an entry is removed right after the save.
                    clearUtdid();
                }
                return this.utdid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // nothing valid found or made: keep no rejected value for getValue() to hand out
        this.utdid = null;
        return null;
    }

    private String readSavedUtdid() {
        String saved = null;
        try {
            SharedPreferences prefs = getPreferences(StringDecoder.decode(""));
            saved = prefs.getString(StringDecoder.decode(""), null);
        } catch (Throwable t) {
        }
        return saved;
    }

    private String readPrimaryUtdid() {
        String utdid = null;
        try {
            SharedPreferences prefs = getPreferences(StringDecoder.decode(""));
            utdid = prefs.getString(StringDecoder.decode(""), null);
        } catch (Throwable t) {
        }
        return utdid;
    }

    @SuppressLint({"ApplySharedPref"})
    public void storeUtdid(String utdid, long ttl) {
        try {
            SharedPreferences prefs = getPreferences(StringDecoder.decode(""));
            SharedPreferences.Editor editor = prefs.edit();
            boolean modified = false;
            // A ttl of zero or less leaves both the lifetime and its timestamp untouched.
            if (ttl > 0L) {
                editor.putLong(StringDecoder.decode(""), ttl);
                editor.putLong(StringDecoder.decode(""), System.currentTimeMillis());
                modified = true;
            }
            // Values must be 2 to 128 characters long and differ from one decoded value, the same
            // bounds readStoredValue applies. Nothing is committed unless the lifetime or the
            // value was set.
            if (utdid != null && !StringDecoder.decode("").equals(utdid) && utdid.length() >= 2 && utdid.length() <= 128) {
                editor.putString(StringDecoder.decode(""), utdid);
                editor.putBoolean(StringDecoder.decode(""), false);
                modified = true;
            }
            if (modified) {
                editor.commit();
            }
        } catch (Throwable t) {
        }
    }

    @SuppressLint({"ApplySharedPref"})
    public boolean shouldRefresh() {
        try {
            SharedPreferences prefs = getPreferences(StringDecoder.decode(""));
            if (this.lastRefresh == -1L) {
                this.lastRefresh = prefs.getLong(StringDecoder.decode(""), 0L);
            }
            long now = System.currentTimeMillis();
            long interval = getRefreshInterval();
            // Because of Math.abs, a clock moved backwards by at least the interval also triggers
            // a refresh. Example: with a last time of 0 and the default interval of 604800000 ms,
            // any current time past that returns true and records now.
            if (Math.abs(now - this.lastRefresh) >= interval) {
                this.lastRefresh = now;
                prefs.edit().putLong(StringDecoder.decode(""), now).commit();
                DebugLog.logDebug(StringDecoder.decode(""), StringDecoder.decode(""));
                return true;
            }
        } catch (Throwable t) {
        }
        // Any exception, or an interval not yet elapsed, means no refresh.
        return false;
    }

    public boolean isFlagSet() {
        boolean flag = false;
        try {
            SharedPreferences prefs = getPreferences(StringDecoder.decode(""));
            flag = prefs.getBoolean(StringDecoder.decode(""), false);
        } catch (Throwable t) {
        }
        return flag;
    }

    @SuppressLint({"ApplySharedPref"})
    public void clearAll() {
        try {
            SharedPreferences prefs = getPreferences(StringDecoder.decode(""));
            prefs.edit().remove(StringDecoder.decode("")).remove(StringDecoder.decode("")).commit();
        } catch (Throwable t) {
        }
    }

    public synchronized String getValue() {
        // Synchronized with resolveUtdid, so concurrent first calls resolve only once; a null
        // result is not cached, and the next call tries again.
        if (this.utdid != null) {
            return this.utdid;
        }
        return resolveUtdid();
    }

    public String readStoredValue() {
        String stored = null;
        try {
            SharedPreferences prefs = getPreferences(StringDecoder.decode(""));
            stored = prefs.getString(StringDecoder.decode(""), null);
        } catch (Throwable t) {
        }
        if (stored == null) {
            return null;
        }
        if (StringDecoder.decode("").equals(stored)) {
            return null;
        }
        if (stored.length() < 2 || stored.length() > 128) {
            return null;
        }
        return stored;
    }
}
