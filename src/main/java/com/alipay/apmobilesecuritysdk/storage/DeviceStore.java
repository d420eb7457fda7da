/*
 * Reads and writes small string values in SharedPreferences through PrefsHelper, and manages one
 * device identifier that is generated once and cached in a static field. Most put methods are thin
 * wrappers over putRawValue and differ only in the key they use. The long-valued helpers add a
 * prefix to the caller's key and store the number as decimal text. Their readers fall back to a
 * default when the text is missing or cannot be parsed. getOrCreateUuid checks the cache, then
 * storage, then generates a new id, all under the class lock.
 */
package com.alipay.apmobilesecuritysdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import securitycore.text.decoder.StringDecoder;
import app.prefs.PrefsHelper;
import app.support.util.StringUtils2;
import securitycore.module.common.support.util.text.crypto.DigestHelper;

import java.util.UUID;

public class DeviceStore {

	/**
	 * Empty until getOrCreateUuid first runs; a blank value means the id still has to be read or
	 * generated. It is only read and written while holding the DeviceStore class lock.
	 */
	private static String cachedUuid = "";
	
	/**
	 * Returns the stored text parsed as a long, or 86400000 (one day in milliseconds) when the
	 * text is blank or not a valid number. For example, "abc" fails parsing and yields 86400000. A
	 * negative stored value is returned unchanged; MemoryCache.isCacheFresh ignores it.
	 */
	public static long getExpiryMillis(Context context) {
		final String name = StringDecoder.decode("");
		String millis = PrefsHelper.loadPref(context, StringDecoder.decode(""), name);
		if (StringUtils2.isNotBlank(millis)) {
			try {
				return Long.parseLong(millis);
			} catch (Exception e) {
				// fall back to the default below
			}
		}
		// one day by default
		return 86400000L;
	}
	
	public static void putDefaultValue(Context context, String jsonValue) {
		final String name = StringDecoder.decode("");
		putRawValue(context, name, jsonValue);
	}
	
	/**
	 * Stores the number as decimal text under a prefixed form of key. getLongValue builds the same
	 * prefix, so the two prefixes must stay identical or stored values will never be found.
	 */
	public static void putLongValue(Context context, String key, long value) {
		PrefsHelper.savePref(context, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(key).toString(), String.valueOf(value));
	}
	
	private static void putRawValue(Context context, String key, String jsonValue) {
		PrefsHelper.savePref(context, StringDecoder.decode(""), key, jsonValue);
	}
	
	/**
	 * Chooses the stored marker from the flag. isFlagSet reports true only when the stored text
	 * equals its own decoded marker, so the literal used for true here must match that one.
	 */
	public static void putFlag(Context context, boolean stored) {
		final String name = StringDecoder.decode("");
		putRawValue(context, name, StringDecoder.decode(stored ? "" : ""));
	}
	
	public static String getDefaultValue(Context context) {
		final String name = StringDecoder.decode("");
		return PrefsHelper.loadPref(context, StringDecoder.decode(""), name);
	}
	
	public static void putDeviceValue(Context context, String jsonValue) {
		final String name = StringDecoder.decode("");
		putRawValue(context, name, jsonValue);
	}
	
	public static void putSessionValue(Context context, String jsonValue) {
		final String name = StringDecoder.decode("");
		putRawValue(context, name, jsonValue);
	}
	
	/**
	 * Returns false when nothing is stored or when the stored text differs from the marker.
	 */
	public static boolean isFlagSet(Context context) {
		final String name = StringDecoder.decode("");
		String value = PrefsHelper.loadPref(context, StringDecoder.decode(""), name);
		return (value != null && StringDecoder.decode("").equals(value));
	}
	
	public static String getSessionValue(Context context) {
		final String name = StringDecoder.decode("");
		return PrefsHelper.loadPref(context, StringDecoder.decode(""), name);
	}
	
	public static void putUserValue(Context context, String jsonValue) {
		final String name = StringDecoder.decode("");
		putRawValue(context, name, jsonValue);
	}
	
	public static String getUserValue(Context context) {
		final String name = StringDecoder.decode("");
		return PrefsHelper.loadPref(context, StringDecoder.decode(""), name);
	}
	
	public static void putTokenValue(Context context, String jsonValue) {
		final String name = StringDecoder.decode("");
		putRawValue(context, name, jsonValue);
	}
	
	/**
	 * Returns the cached id if it is set, otherwise the stored one. If neither exists, it hashes a
	 * new random UUID to hex with DigestHelper and writes the result back. The whole sequence runs
	 * under the class lock, so concurrent first calls within the process end up with one id.
	 */
	public static String getOrCreateUuid(Context context) {
		synchronized (DeviceStore.class) {
			if (StringUtils2.isBlank(cachedUuid)) {
				cachedUuid = app.prefs.PrefsStore.readString(context, StringDecoder.decode(""), StringDecoder.decode(""), "");
				if (StringUtils2.isBlank(cachedUuid)) {
					// nothing cached or stored yet: create a new id and persist it
					cachedUuid = DigestHelper.digestHex(UUID.randomUUID().toString());
					String prefsName = StringDecoder.decode("");
					String key = StringDecoder.decode("");
					String uuid = cachedUuid;
					// uuid comes straight from the digest. If the digest were null, nothing would
					// be written and the method would return null.
					if (uuid != null) {
						SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
						if (editor != null) {
							editor.putString(key, uuid);
							// commit writes synchronously, so the new id is on disk before the
							// method returns.
							editor.commit();
						}
					}
				}
			}
			return cachedUuid;
		}
	}
	
	public static void putCookieValue(Context context, String jsonValue) {
		final String name = StringDecoder.decode("");
		putRawValue(context, name, jsonValue);
	}
	
	public static void putAppValue(Context context, String jsonValue) {
		final String name = StringDecoder.decode("");
		putRawValue(context, name, jsonValue);
	}
	
	/**
	 * Reverses putLongValue. Blank, missing or unparsable text, or any error while reading, gives
	 * 0. MemoryCache.isCacheFresh therefore treats a tag that was never written as long expired.
	 */
	public static long getLongValue(Context context, String key) {
		try {
			String value = PrefsHelper.loadPref(context, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(key).toString());
			if (StringUtils2.isNotBlank(value)) {
				return Long.parseLong(value);
			}
		} catch (Throwable tr) {
			// unreadable values count as 0
		}
		return 0;
	}
	
}
