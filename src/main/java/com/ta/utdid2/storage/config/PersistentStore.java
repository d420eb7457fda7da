/*
 * Loads every entry into an in-memory Properties table when the object is built. getString,
 * putString and remove change only that table until commit writes it back. A properties file that
 * is missing or unreadable simply starts empty.
 */
package com.ta.utdid2.storage.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Key/value store: a properties file dir/name under the app's files folder, or, without a dir,
 * the SharedPreferences called name. Changes are written by commit().
 */
public class PersistentStore {
    private final Context context;
    private final File file;
    private final String name;
    private final boolean readOnly;
    private final boolean createDir;
    private final Properties values = new Properties();

    public PersistentStore(Context context, String dir, String name, boolean readOnly, boolean createDir) {
        this.context = context;
        this.name = name;
        this.readOnly = readOnly;
        this.createDir = createDir;
        // An empty or null dir selects SharedPreferences; otherwise the file lives in a dir folder
        // under getFilesDir.
        this.file = TextUtils.isEmpty(dir) ? null : new File(new File(context.getFilesDir(), dir), name);
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException ignored) {
            }
        } else if (file == null) {
            // Prefs values of any type are copied, and getString returns their toString text.
            values.putAll(context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll());
        }
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public void putString(String key, String value) {
        // Properties is a Hashtable, so a null key or a null value throws NullPointerException.
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /**
     * Returns false when the store is read-only or the file write fails. The prefs path first
     * clears the whole prefs file, then writes only the entries whose key and value are both
     * strings.
     */
    public boolean commit() {
        if (readOnly) {
            return false;
        }
        if (file == null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear();
            for (String key : values.stringPropertyNames()) {
                editor.putString(key, values.getProperty(key));
            }
            return editor.commit();
        }
        if (createDir) {
            // Without createDir, a missing folder makes the FileOutputStream fail, and commit
            // returns false.
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
