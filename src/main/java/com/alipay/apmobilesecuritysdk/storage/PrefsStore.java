/*
 * Stores string values encrypted with CipherUtils in SharedPreferences under a prefixed name,
 * decrypts them on read, and can wipe a whole preferences file. Reads go through
 * app.prefs.PrefsStore.readString, a separate class with the same simple name, while writes use
 * the SharedPreferences editor directly. Every method is synchronized on the class.
 */
package com.alipay.apmobilesecuritysdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import securitycore.text.decoder.StringDecoder;
import app.support.util.StringUtils2;
import app.support.util.crypto.CipherUtils;

public final class PrefsStore {

	public static synchronized void reset() {
		
	}
	
	/**
	 * Removes every entry in the named preferences file, not only values written by putSecurePref.
	 * commit runs synchronously.
	 */
	public static synchronized void clearPrefs(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(StringDecoder.decode(""), 0).edit();
		if (editor != null) {
			editor.clear();
			editor.commit();
		}
	}
	
	/**
	 * Blank stored text and a blank decryption result both give "", so callers see the same value
	 * for absent entries and for entries that decrypt to nothing.
	 */
	public static synchronized String getSecurePref(Context context, String name) {

		String value = app.prefs.PrefsStore.readString(context, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(name).toString(), "");
		if (StringUtils2.isBlank(value)) {
			return "";
		}

		String decryVal = CipherUtils.decrypt(CipherUtils.extractChars(), value);
		if (StringUtils2.isBlank(decryVal)){
			return "";
		}
		return decryVal;
	}
	
	/**
	 * Any error, including one from encryption, is swallowed, so a failed write gives the caller
	 * no signal.
	 */
	public static synchronized void putSecurePref(Context context, String name, String value) {
		try {
			SharedPreferences.Editor prefs = context.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE).edit();
			if (prefs != null) {

				String encryVal = CipherUtils.encrypt(CipherUtils.extractChars(), value);
				prefs.putString(new StringBuilder(StringDecoder.decode("")).append(name).toString(), encryVal);
				prefs.commit();
				
			}
		} catch (Throwable th) {
			// write failures are ignored
		}
	}

}
