/*
 * Reads and writes two entries in PrefsStore's preferences file: a string value and a boolean flag
 * that defaults to false.
 */
package cn.jpush.android.prefs;

import android.content.Context;

/**
 * The registration id that the system push service gave, and the flag sent with the next registration.
 */
public final class PrefsHelper {

	private static final String KEY_VALUE = "registration_id";
	private static final String KEY_FLAG = "important";

	public static String getStoredValue(Context context) {
		return PrefsStore.get(context).getString(KEY_VALUE, null);
	}

	public static void setStoredValue(Context context, String value) {
		// apply writes to disk in the background, so a read right after sees the new value, but
		// process death can lose the write.
		PrefsStore.get(context).edit().putString(KEY_VALUE, value).apply();
	}

	public static boolean getStoredFlag(Context context) {
		return PrefsStore.get(context).getBoolean(KEY_FLAG, false);
	}

	/**
	 * Only clears the flag; no method in this class sets it to true.
	 */
	public static void resetStoredFlag(Context context) {
		PrefsStore.get(context).edit().putBoolean(KEY_FLAG, false).apply();
	}
}
