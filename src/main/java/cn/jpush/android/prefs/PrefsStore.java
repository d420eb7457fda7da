package cn.jpush.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file of the system push-service client.
 */
public final class PrefsStore {

	private static SharedPreferences prefs;

	public static synchronized void init(Context context) {
		if (prefs == null) {
			prefs = context.getApplicationContext().getSharedPreferences("push_service_client", Context.MODE_PRIVATE);
		}
	}

	static SharedPreferences get(Context context) {
		init(context);
		return prefs;
	}
}
