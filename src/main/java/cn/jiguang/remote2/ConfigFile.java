/*
 * Wraps one JSON batch file on disk whose content must hold a non-empty array under a fixed key,
 * and lets batches be combined or moved into a directory. Both factories validate through readJson
 * and delete the file when it cannot be read, parsed or has an empty array, returning null.
 * mergeInto then either appends another batch's entries into this object's in-memory JSON, while
 * the two byte sizes together stay within 40960, or writes this JSON into the target directory.
 * The dirty flag tracks whether memory differs from what is on disk.
 */
package cn.jiguang.remote2;

import android.text.TextUtils;

import cn.jiguang.util2.FileUtils;
import cn.jiguang.util2.JsonUtils;

import obfuscation.strings.decoder.StringDecoder;

import java.io.File;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigFile {
    /**
     * True when the in-memory JSON must be written out; it starts equal to mergeExtra and is set
     * after a successful merge.
     */
    private boolean dirty;
    private boolean mergeExtra;
    /**
     * Byte length of the file at load time, grown by each merged file's size so later merges check
     * the cumulative total against the limit.
     */
    public long size;
    public JSONObject extra;
    private File file;
    private JSONObject json;

    private ConfigFile(File file, JSONObject json, JSONObject extra, boolean mergeExtra) {
        this.file = file;
        this.json = json;
        this.extra = extra;
        this.size = file.length();
        this.mergeExtra = mergeExtra;
        // A batch loaded with extra data starts dirty because extra is merged into the JSON only
        // when writing, so the file has to be rewritten even if it is not moved.
        this.dirty = mergeExtra;
    }

    public static ConfigFile loadFiltered(File file, Set<String> keysToFilter) {
        JSONObject json = readJson(file);
        if (json != null) {
            // Here extra is only the subset of keys picked from the file itself; with mergeExtra
            // false it is never merged back, and the file is rewritten only after a merge or a
            // move.
            return new ConfigFile(file, json, JsonUtils.pickKeys(json, keysToFilter), false);
        }
        // An invalid file is removed so later loads do not meet it again.
        FileUtils.deleteFile(file);
        return null;
    }

    public static ConfigFile loadWithExtra(File file, JSONObject extra) {
        JSONObject json = readJson(file);
        if (json != null) {
            return new ConfigFile(file, json, extra, true);
        }
        FileUtils.deleteFile(file);
        return null;
    }

    /**
     * Any failure, including a read error or malformed JSON, is swallowed and yields null, the
     * same as empty content or a missing or empty array.
     */
    public static JSONObject readJson(File file) {
        try {
            String content = FileUtils.readFileString(file);
            if (!TextUtils.isEmpty(content)) {
                JSONObject json = new JSONObject(content);
                JSONArray entries = json.optJSONArray(StringDecoder.decode(""));
                if (entries != null && entries.length() > 0) {
                    return json;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns true only after absorbing baseFile: for sizes 30000 and 10000 the sum 40000 is
     * within 40960, so the entries are appended. For 30000 and 12000 (42000), or a null baseFile,
     * this batch is written to dir instead and false is returned. Any exception also gives false.
     */
    public boolean mergeInto(ConfigFile baseFile, File dir) {
        try {
            if (baseFile != null && (this.size + baseFile.size <= 40960L)) {
                JSONArray entries1 = this.json.getJSONArray(StringDecoder.decode(""));
                JSONArray entries2 = baseFile.json.getJSONArray(StringDecoder.decode(""));
                for (int i = 0; i < entries2.length(); i++) {
                    entries1.put(entries2.getJSONObject(i));
                }
                // Keeps the running size so a further merge into this batch is checked against the
                // combined total.
                this.size += baseFile.size;
                this.dirty = true;
                // After this, baseFile's entries exist only in this object's memory until it is
                // written.
                FileUtils.deleteFile(baseFile.file);
                return true;
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File newFile = new File(dir, this.file.getName());
            if (this.mergeExtra) {
                JsonUtils.mergeInto(this.json, this.extra);
            }
            // When the file already sits in dir under the same name, it is rewritten only if
            // dirty; otherwise it is written to dir and the original deleted, which moves it.
            boolean deleteOld = !this.file.equals(newFile);
            if (this.dirty || deleteOld) {
                FileUtils.writeEncodedToFile(newFile, this.json.toString());
            }
            if (deleteOld) {
                FileUtils.deleteFile(this.file);
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
