/*
 * Keeps one integer counter per key in a private SharedPreferences file, reusing a single editor
 * for every write.
 */
package cn.jpush.android.z;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import shell.text.codec.StringDecoder;

import java.util.Map;

public class ApiStatisticsStore {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public ApiStatisticsStore(Context context) {
        prefs = context.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public Map<String, Integer> getCounts() {
        // The unchecked cast holds only while every entry is written by increment, which stores
        // ints.
        return (Map<String, Integer>) prefs.getAll();
    }

    @SuppressLint("CommitPrefEdits")
    public void increment(String key) {
        // A key with no entry starts from 0, so the first call stores 1. apply writes to disk
        // asynchronously.
        editor.putInt(key, prefs.getInt(key, 0) + 1);
        editor.apply();
    }

    public void clear() {
        // Removes every counter in the file, not only those last reported.
        editor.clear();
        editor.apply();
    }
}
