/*
 * Gives thin access to SharedPreferences opened in mode 0 (private). writeAll puts every map entry
 * as a string through one editor and commits them together, and readString returns the stored
 * string or the given default.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 读写 SharedPreferences 中的值。
 */
public final class PrefsStore {
		
		public static void writeAll(Context context, String prefName, Map<String, String> valuePairs) {
			SharedPreferences mPreferences
			= context.getSharedPreferences(prefName, 0);
			SharedPreferences.Editor mEditor = mPreferences.edit();
			if (mEditor != null) {
				for (String key : valuePairs.keySet()) {
					String encrypted = valuePairs.get(key);
					mEditor.putString(key, encrypted);
				}
				// commit writes on the calling thread, and its boolean result is ignored.
				mEditor.commit();
			}
		}
	
		public static String readString(Context context, String prefName, String key,
				String defaultValue) {
			SharedPreferences mPreferences= context.getSharedPreferences(prefName, 0);
			return mPreferences.getString(key, defaultValue);
		}
}
