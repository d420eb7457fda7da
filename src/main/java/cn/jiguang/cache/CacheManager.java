/*
 * Stores each module's config JSON in private SharedPreferences keyed by module id, and finds the
 * matching resource file. getFileInfo parses the stored JSON into a ReportConfig. loadFile takes
 * that config, builds the file's path with FileCacheHelper from the config's subject, type and
 * count, and optionally checks the file's digest against the subject. loadFileById chains the two
 * steps without the digest check.
 */
package cn.jiguang.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.jiguang.codec.FileUtils;
import cn.jiguang.report3.ReportConfig;

import java.io.File;

/** The module resources kept on the device: each module's last config and its file. */
public class CacheManager {
    /**
     * The SharedPreferences file name; every module's config is stored in this one file.
     */
    private static final String PREFS = "cn.jiguang.cache.CacheManager";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A field of the module bundle packaged with the app (index 4: its version). This app
     * packages no module bundle, so there is none.
     */
    public static String getBundleString(int moduleId, int index) {
        return "";
    }

    /** The module's stored config, or null. */
    public static ReportConfig getFileInfo(Context context, int moduleId) {
        // The key is the module id written in decimal; a missing or empty value gives null instead
        // of a parse attempt.
        String json = prefs(context).getString(String.valueOf(moduleId), "");
        return TextUtils.isEmpty(json) ? null : ReportConfig.fromJsonString(json);
    }

    /** Stores the module's config (an empty one forgets it), whether its file was just downloaded or found. */
    public static void putString(Context context, int moduleId, String json, boolean downloaded) {
        // apply writes to disk asynchronously, so a read straight afterwards in the same process
        // already sees the new value.
        prefs(context).edit().putString(String.valueOf(moduleId), json).apply();
    }

    /** The config's file when it is there (and, if asked, its digest matches), else null. */
    public static File loadFile(Context context, ReportConfig config, boolean verify) {
        // Without a subject there is neither a file name nor a digest to check, so null is
        // returned.
        if (config == null || TextUtils.isEmpty(config.subject)) {
            return null;
        }
        File file = FileCacheHelper.buildFile(context, config.subject, config.type, config.count);
        // isFile is false both for a missing file and for a directory at that path.
        if (!file.isFile()) {
            return null;
        }
        // The comparison ignores case, so a digest in upper or lower hex letters matches the
        // subject either way.
        if (verify && !config.subject.equalsIgnoreCase(FileUtils.computeFileDigest(file.getAbsolutePath()))) {
            return null;
        }
        return file;
    }

    /** The file of the module's stored config, or null. */
    public static File loadFileById(Context context, int moduleId) {
        return loadFile(context, getFileInfo(context, moduleId), false);
    }
}
