/*
 * Stores single string values, appended event lines and JSON text as separate files under the
 * app's private files directory, one decoded file name per value. Every public method resolves its
 * file through getCacheFile, then reads, overwrites or appends through IdProvider or FileUtils
 * while holding the FileCache class monitor, so calls from different threads run one at a time.
 * Every public reader passes null as its default, so an empty or unreadable file reads back as
 * null. readAndMigrate moves a value out of PrefsStore into the file cache when the file is still
 * empty.
 */
package cn.jiguang.common;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.bridge.IdProvider;

import encoded.text.runtime.StringDecoder;

import java.io.File;

/**
 * Cache field value by file
 */
public class FileCache {

    /**
     * Subdirectory placed after the files directory and a decoded separator in getCacheFile; it is
     * shared by every cache file in this class.
     */
    private static String cacheDir = StringDecoder.decode("");

    /**
     * The explicit block locks the same class monitor that the static synchronized writers take,
     * so a read cannot overlap a write or append made through this class. Empty or null text from
     * IdProvider maps to defValue.
     */
    private static String readValue(Context context, String fileName, String defValue) {
        synchronized (FileCache.class) {
            File f = getCacheFile(context, fileName);
            String ret = IdProvider.readText(f);
            if (android.text.TextUtils.isEmpty(ret)) {
                return defValue;
            }
            return ret;
        }
    }

    private static synchronized void writeValue(Context context, String fileName, String value) {
        File f = getCacheFile(context, fileName);
        // A null value is stored as an empty string, which readValue then reports as its default,
        // so writing null clears the entry.
        if (value == null) {
            value = "";
        }
        IdProvider.writeText(f, value);
    }


    public static String readString(Context context) {
        return readValue(context, StringDecoder.decode(""), null);
    }

    public static void writeString(Context context, String content) {
        writeValue(context, StringDecoder.decode(""), content);
    }


    public static String readAlias(Context context) {
        return readValue(context, StringDecoder.decode(""), null);
    }

    public static void writeAlias(Context context, String alias) {
        // Uses writeFile, not writeValue, so a null alias leaves the existing file as it was
        // instead of emptying it.
        writeFile(context, StringDecoder.decode(""), alias);
    }

    public static String readUserId(Context context) {
        return readValue(context, StringDecoder.decode(""), null);
    }

    public static void writeUserId(Context context, String userId) {
        writeValue(context, StringDecoder.decode(""), userId);
    }


    /**
     * Unlike writeValue, this returns on null and writes through IdProvider.writeRaw instead of
     * writeText. getCacheFile still runs first, so its cleanup of a stale file or directory
     * happens even when nothing is written.
     */
    private static synchronized void writeFile(Context context, String fileName, String str) {
        File f = getCacheFile(context, fileName);
        if (str == null) {
            return;
        }
        IdProvider.writeRaw(f, str);
    }

    public static String readSession(Context context) {
        return readValue(context, StringDecoder.decode(""), null);
    }

    public static void writeSession(Context context, String session) {
        // A null session leaves the stored file unchanged, the same as writeAlias.
        writeFile(context, StringDecoder.decode(""), session);
    }

    // Falls back to the value kept in SharedPreferences and moves it into the file cache.
    public static String readAndMigrate(Context context) {
        // Only an empty file triggers the fallback. A non-empty file value is returned directly
        // and SharedPreferences are not read.
        String deviceId = readValue(context, StringDecoder.decode(""), null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = PrefsStore.getCachedToken(context);
            if (!TextUtils.isEmpty(deviceId)) {
                storeAndSync(context, deviceId);
                // storeAndSync has already written null through the same setter, so this second
                // call leaves the same end state.
                PrefsStore.setDeviceId(context, null);
            }
        }
        return deviceId;
    }

    public static void writeRegId(Context context, String regId) {
        writeValue(context, StringDecoder.decode(""), regId);
    }

    public static void writeDeviceId(Context context, String deviceId) {
        writeValue(context, StringDecoder.decode(""), deviceId);
    }

    /**
     * Writes the file first, then writes null to the SharedPreferences copy. SharedPreferences
     * treats a null string as removing the key, so afterwards the value exists only in the file.
     */
    public static void storeAndSync(Context context, String deviceId) {
        writeValue(context, StringDecoder.decode(""), deviceId);
        PrefsStore.setDeviceId(context, null);
    }

    private static File getCacheFile(Context mContext, String fileName) {
        // The full path is the files directory, then the decoded separator, then cacheDir, with
        // fileName inside that directory.
        File f = new File(mContext.getFilesDir().getPath() + StringDecoder.decode("") + cacheDir, fileName);
        // Clears what would block the file. A plain file sitting where the parent directory should
        // be is deleted. If the parent is a directory, a directory occupying the target name is
        // deleted instead. Neither directory is created here.
        if (f.getParentFile().exists()) {
            if (f.getParentFile().isFile()) {
                f.getParentFile().delete();
            } else if (f.isDirectory()) {
                f.delete();
            }
        }
        return f;
    }
    /**
     * Shares the class lock with the readers and writers, so an append and a full rewrite of the
     * same file never interleave.
     */
    private static synchronized void appendValue(Context context, String fileName, String line) {
        cn.jiguang.util2.FileUtils.appendToFile(getCacheFile(context, fileName), line);
    }

    public static void appendPendingEvent(Context context, String line) {
        appendValue(context, StringDecoder.decode(""), line);
    }

    /**
     * Overwrites every line added by appendPendingEvent. Passing null empties the file.
     */
    public static void writePendingEvents(Context context, String content) {
        writeValue(context, StringDecoder.decode(""), content);
    }

    public static String readPendingEvents(Context context) {
        return readValue(context, StringDecoder.decode(""), null);
    }

    public static void appendCachedEvent(Context context, String line) {
        appendValue(context, StringDecoder.decode(""), line);
    }

    public static void writeCachedEvents(Context context, String content) {
        writeValue(context, StringDecoder.decode(""), content);
    }

    public static String readCachedEvents(Context context) {
        return readValue(context, StringDecoder.decode(""), null);
    }

    public static void saveSimpleReport(Context context, String report) {
        writeValue(context, StringDecoder.decode(""), report);
    }

    public static String getSimpleReport(Context context) {
        return readValue(context, StringDecoder.decode(""), null);
    }

    /**
     * The four save*Json methods overwrite their files whole, and this class has no matching
     * reader for any of them.
     */
    public static void saveEntriesJson(Context context, String json) {
        writeValue(context, StringDecoder.decode(""), json);
    }

    public static void saveExtraJson(Context context, String json) {
        writeValue(context, StringDecoder.decode(""), json);
    }

    public static void saveStateJson(Context context, String json) {
        writeValue(context, StringDecoder.decode(""), json);
    }

    public static void saveTagsJson(Context context, String json) {
        writeValue(context, StringDecoder.decode(""), json);
    }
}
