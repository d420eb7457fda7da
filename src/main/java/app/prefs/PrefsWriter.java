/*
 * Encrypts one value and stores it through PrefsStore, with the same argument checks and silent
 * failure as PrefsHelper.savePref. It locks on PrefsWriter.class rather than PrefsHelper.class, so
 * a save here does not wait for one running in PrefsHelper.
 */
package app.prefs;

import android.content.Context;

import app.support.util.StringUtils2;
import app.support.util.crypto.CipherUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 将值加密后保存到指定名称的 SharedPreferences 中。
 */
public final class PrefsWriter {
	
	public static synchronized void saveValue(Context context,String prefName, String key,String value){
		if (!StringUtils2.isBlank(prefName)
				&& !StringUtils2.isBlank(key)
				&& context != null) {
			try {
				String encrypted = CipherUtils.encrypt(
					CipherUtils.extractChars(), value);
				Map<String, String> valuePairs = new HashMap<String, String>();
				valuePairs.put(key, encrypted);
				PrefsStore.writeAll(context, prefName, valuePairs);
			} catch (Throwable t) {
			}
		}	
	}
	
}
