/*
 * Turns a service answer into a stored value and a completed event. The JSON is parsed leniently,
 * and a successful answer's token is saved through PrefsHelper. Every answer, failed or not,
 * completes the waiting entry in EventQueue under its message id.
 */
package cn.jiguang.push.asus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.message2.PushPayload;
import cn.jpush.android.prefs.PrefsHelper;
import cn.jpush.android.report.EventQueue;

import org.json.JSONObject;

/**
 * The app's receiver of the system push service's answers. An app declares it (or a subclass)
 * in its manifest; the client then hands each answer to {@link #handleMessage}.
 */
public class PushMessageReceiver extends BroadcastReceiver {

	static final String KEY_CODE = "code";
	static final String KEY_TOKEN = "token";

	@Override
	public void onReceive(Context context, Intent intent) {
		// answers come through handleMessage; the broadcast is for apps without this receiver
	}

	/**
	 * An answer of the service: {@code message} is its JSON ({@value #KEY_CODE}, {@value #KEY_TOKEN}).
	 * A registration id is kept for the next registration, then the waiting request is completed.
	 */
	public void handleMessage(Context context, long messageId, String action, String message) {
		// These defaults mean an unparseable or null message is reported as code -1 with no token.
		int code = -1;
		String token = null;
		try {
			JSONObject json = new JSONObject(message);
			code = json.optInt(KEY_CODE, -1);
			// With a null fallback, optString gives null when the key is missing.
			token = json.optString(KEY_TOKEN, null);
		} catch (Throwable e) {
		}
		// Only code 0 with a non-empty token is stored; for example, {"code":0,"token":""}
		// completes the event but stores nothing.
		if (code == 0 && !TextUtils.isEmpty(token)) {
			PrefsHelper.setStoredValue(context, token);
		}
		// The raw message is passed along too, so whoever handles the event can read its other
		// fields.
		EventQueue.complete(messageId, action, new PushPayload(code, token, message));
	}
}
