/*
 * Opens the private preferences file that PrefsHelper reads and writes.
 */
package cn.jpush.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file of the system push-service client.
 */
public final class PrefsStore {

	private static final String NAME = "push_service_client";

	/**
	 * Opening the file early starts its load from disk in the background, so later reads wait
	 * less.
	 */
	public static void init(Context context) {
		get(context);
	}

	static SharedPreferences get(Context context) {
		// Always through the application context, so every caller gets the same cached instance.
		return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}
}
