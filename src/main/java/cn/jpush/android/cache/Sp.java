/*
 * Reads and writes Key values in its own private preferences file, picking the typed getter or
 * putter by runtime type; several keys can be written with one apply.
 */
package cn.jpush.android.cache;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads and writes the push API's typed preferences ({@link Key}). */
public class Sp {

    private static final String FILE = "cn.jpush.android.sp";

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, Key<T> key) {
        Object value = sp(context).getAll().get(key.name);
        // Falls back to the default when the entry is missing or of another type, e.g. a Long key
        // with default 0L that finds an Integer returns 0L.
        if (value == null || (key.def != null && !key.def.getClass().isInstance(value))) {
            return key.def;
        }
        return (T) value;
    }

    public static void set(Context context, Key<?>... keys) {
        SharedPreferences.Editor editor = sp(context).edit();
        for (Key<?> key : keys) {
            Object value = key.isSet ? key.value : null;
            if (value == null) {
                editor.remove(key.name);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key.name, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key.name, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key.name, (Long) value);
            } else {
                // Any other type is stored as its toString, so a String key reads back as written.
                editor.putString(key.name, value.toString());
            }
        }
        editor.apply();
    }
}
