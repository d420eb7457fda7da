/*
 * Stores per-module string values in one private SharedPreferences file, encrypting each value
 * with a fixed key and IV and Base64-encoding the result, and reversing this on read. Both methods
 * open the same static prefs handle on first use. They build the entry name from a prefix, the
 * caller's key, a decoded separator and the module id, so a value written under one module id is
 * found only with that same id. When putString gets inTime true, it also reports the write's
 * status against the module's file version.
 */
package cn.jiguang.codec;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.log2.Logger2;
import cn.jiguang.cache.ResourceManager;
import cn.jiguang.remote.ReportManager;
import cn.jiguang.report3.ReportType;
import cn.jiguang.util.ByteStringCodec;

import stringguard.runtime.decoder.StringDecoder;

public class EncryptedPrefs {
    private static final String prefsName = StringCodec.decodeBase64(StringDecoder.decode(""));
    private static final String keyPrefix = StringCodec.decodeBase64(StringDecoder.decode(""));
    private static final String cipherKey = StringCodec.decodeBase64(StringDecoder.decode(""));
    public static final String cipherIv = StringCodec.decodeBase64(StringDecoder.decode(""));
    /**
     * Shared by getString and putString and opened by whichever of them runs first.
     */
    private static SharedPreferences prefs;
    public static final String emptyHash = ByteStringCodec.decode(new byte[]{});

    /**
     * Returns the decrypted value, or the empty string when no entry exists. If decryption throws,
     * the failure is only logged and the stored text is returned as it is.
     */
    public static String getString(Context context, int moduleId, String key) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        String config = prefs.getString(keyPrefix + key + StringDecoder.decode("") + moduleId, "");
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + config);
        // A missing entry yields the empty default, which is returned without trying to decrypt
        // it.
        if (!"".equals(config)) {
            try {
                byte[] bytes = CipherUtils.decryptFromBase64(config, cipherKey, cipherIv);
                // Turns the bytes into text with the platform default charset, matching
                // value.getBytes() in putString.
                config = new String(bytes);
            } catch (Exception e) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + config);
        return config;
    }

    public static void putString(Context context, int moduleId, String key, String value,
                                 boolean inTime) {
        // Stays -1 when inTime is false, and then no report is sent at any step.
        int version = -1;
        if (inTime) {
            version = ResourceManager.getInstance().getFileVersion(context, moduleId);
            // Status 0 is reported before encryption, 2 if encryption throws, and 1 after the
            // commit, all under TYPE_2004.
            ReportManager.getInstance().report(context, moduleId, version, ReportType.TYPE_2004, 0, null);
        }
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }

        try {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + value);
            value = CipherUtils.encryptToBase64(value.getBytes(), cipherKey, cipherIv);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + value);
        } catch (Throwable e) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            if (inTime) {
                ReportManager.getInstance().report(context, moduleId, version, ReportType.TYPE_2004, 2, e.getMessage());
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyPrefix + key + StringDecoder.decode("") + moduleId, value);
        // commit writes synchronously, so the value is on disk before the success reports below
        // are sent.
        editor.commit();

        if (inTime) {
            ReportManager.getInstance().report(context, moduleId, version, ReportType.TYPE_2004, 1, null);

            ReportManager.getInstance().report(context, moduleId, version, ReportType.TYPE_2000, 1, null);
        }
    }
}
