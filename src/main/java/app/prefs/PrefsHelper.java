/*
 * Encrypts a value with CipherUtils and stores it under a key in a named SharedPreferences file,
 * and reads it back by decrypting. Both methods lock on the PrefsHelper class and check that the
 * context, file name and key are present. Both return quietly on any failure, with loadPref then
 * giving null.
 */
package app.prefs;

import android.content.Context;

import app.support.util.StringUtils2;
import app.support.util.crypto.CipherUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 通过 SharedPreferences 加密保存、读取应用的设置值。
 * @see PrefsStore
 *  */
public  class PrefsHelper {
	
	public static  void savePref(Context context, String prefName, String key,
			String value) {
		synchronized (PrefsHelper.class) {
			if (!StringUtils2.isBlank(prefName)
					&& !StringUtils2.isBlank(key)
					&& context != null) {
				try {
					String encrypted = CipherUtils.encrypt(
							CipherUtils.extractChars(), value);
					Map<String, String> valuePairs = new HashMap<String, String>();
					valuePairs.put(key, encrypted);
					// PrefsStore commits synchronously, so the value is written when savePref
					// returns.
					PrefsStore.writeAll(context, prefName, valuePairs);
				} catch (Throwable t) {
				}
			}
		}
	}

	public static  String loadPref(Context context, String prefName,
			String key) {
		synchronized (PrefsHelper.class) {
			if (context != null && !StringUtils2.isBlank(prefName)
					&& !StringUtils2.isBlank(key)) {
				try {
					String encrypted = PrefsStore.readString(context, prefName, key,
							"");
					// A missing key reads as the empty default and returns null, the same result
					// as a failure.
					if (StringUtils2.isBlank(encrypted)) {
						return null;
					}
					return CipherUtils.decrypt(CipherUtils.extractChars(),
							encrypted);
				} catch (Throwable t) {
				}
			}
		}
		return null;
	}
}
