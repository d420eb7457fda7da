/*
 * Saves and reads one string in shared preferences, fetching the preferences object once and
 * keeping it in a static field.
 */
package cn.jpush.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import f07f15.f07f15.ff0157.f07f15_2;

public class PreferenceStore
{

    private static SharedPreferences prefs;

    public PreferenceStore()
    {
    }

    public static String loadString(Context context)
    {
        // Returns an empty string when nothing has been saved.
        return getPrefs(context).getString(f07f15_2.ff0157(""), "");
    }

    public static void saveString(Context context, String s)
    {
        // apply updates the in-memory preferences at once, so a loadString right after sees the
        // new value.
        getPrefs(context).edit().putString(f07f15_2.ff0157(""), s).apply();
    }

    private static SharedPreferences getPrefs(Context context)
    {
        // Uses the application context, so the cached object holds no Activity.
        if (prefs == null)
            prefs = context.getApplicationContext().getSharedPreferences(f07f15_2.ff0157(""), 0);
        return prefs;
    }
}
