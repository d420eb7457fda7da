/*
 * Thin wrappers around SharedPreferences files named by prefName, opened in MODE_PRIVATE. Writes
 * use apply, so they return before the data reaches disk.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PrefsHelper {
    public static int getIntPref(Context context, String prefName, String key) {
        // -1 is returned both for a missing key and for a stored -1, so the two cases can't be
        // told apart.
        int result = -1;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (sp != null) {
            result = sp.getInt(key, -1);
        }

        return result;
    }

    public static int putIntPref(Context context, String prefName, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt(key, value).apply();
        }

        // Always returns -1, whether or not the write happened, so the result carries no meaning.
        return -1;
    }

    public static void putStringPref(Context context, String prefName, String key, String value) {
        // A null or empty key is ignored and nothing is written.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(key, value);
        editor.apply();
    }

    public static String getStringPref(Context context, String prefName, String key) {
        String result = null;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (sp != null) {
            // null when the key is absent.
            result = sp.getString(key, null);
        }

        return result;
    }

}
