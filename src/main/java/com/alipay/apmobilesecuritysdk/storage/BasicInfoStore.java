/*
 * Persists a three-field device record (imei, imsi, mac) as one JSON string in two places through
 * SecureStore: a preferences-backed copy and a property-backed copy. Saving and clearing write
 * both copies. The three loaders differ only in where they read: the property copy only, the
 * preferences copy only, or the preferences copy falling back to the property copy. Every public
 * method is synchronized on the class, so a save cannot interleave with a load. One private helper
 * does all parsing and turns blank or malformed text into null.
 */
package com.alipay.apmobilesecuritysdk.storage;

import android.content.Context;

import app.support.util.StringUtils2;
import securitycore.text.decoder.StringDecoder;

import com.alipay.apmobilesecuritysdk.f.SecureStore;
import com.alipay.apmobilesecuritysdk.log.LogWriter;

import org.json.JSONObject;

public final class BasicInfoStore {
	
	public static synchronized void reset() {
		
	}
	
	public static synchronized void clearStored(Context context) {
		// Clearing writes an empty string instead of removing the entry; the loaders treat blank
		// text as absent, so afterwards each of them returns null.
		SecureStore.writeToPrefs(context, StringDecoder.decode(""), StringDecoder.decode(""), "");
		SecureStore.writeToProperty(StringDecoder.decode(""), StringDecoder.decode(""), "");
	}
	
	public static synchronized void saveBasicInfo(Context context, BasicInfo basicInfo) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(StringDecoder.decode(""), basicInfo.imei);
			jsonObj.put(StringDecoder.decode(""), basicInfo.imsi);
			jsonObj.put(StringDecoder.decode(""), basicInfo.mac);
			String jsonString = jsonObj.toString();
			SecureStore.writeToPrefs(context, StringDecoder.decode(""), StringDecoder.decode(""), jsonString);
			SecureStore.writeToProperty(StringDecoder.decode(""), StringDecoder.decode(""), jsonString);
		} catch (Exception e) {
			LogWriter.logThrowable(e);
		}
	}
	
	/**
	 * Reads only the property copy. Blank text returns null without parsing.
	 */
	public static synchronized BasicInfo loadBasicInfo() {
		
		String jsonString = SecureStore.readFromProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if (StringUtils2.isBlank(jsonString)) {
			return null;
		} else {
			return parseBasicInfo(jsonString);
		}
		
	}
	
	/**
	 * Prefers the preferences copy and falls back to the property copy only when the preferences
	 * text is blank. If both are blank, parseBasicInfo returns null.
	 */
	public static synchronized BasicInfo loadBasicInfoOrDefault(Context context) {
		
		String jsonString = SecureStore.readFromPrefs(context, StringDecoder.decode(""), StringDecoder.decode(""));
		if (StringUtils2.isBlank(jsonString)) {
			jsonString = SecureStore.readFromProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		return parseBasicInfo(jsonString);
		
	}
	
	/**
	 * Reads only the preferences copy, never the property one.
	 */
	public static synchronized BasicInfo readBasicInfo(Context context) {
		
		String jsonString = SecureStore.readFromPrefs(context, StringDecoder.decode(""), StringDecoder.decode(""));
		if (StringUtils2.isBlank(jsonString)) {
			return null;
		} else {
			return parseBasicInfo(jsonString);
		}
		
	}
	
	/**
	 * Returns null for blank input or for text that is not a JSON object. A missing field becomes
	 * an empty string, because optString returns "" for absent keys.
	 */
	private static BasicInfo parseBasicInfo(String jsonString) {
		BasicInfo basicInfo = null;
		try {
			if (!StringUtils2.isBlank(jsonString)) {
				JSONObject jsonObj = new JSONObject(jsonString);
				basicInfo = new BasicInfo(jsonObj.optString(StringDecoder.decode("")), jsonObj.optString(StringDecoder.decode("")), jsonObj.optString(StringDecoder.decode("")));
			}
		} catch (Exception e) {
			LogWriter.logThrowable(e);
		}
		return basicInfo;
	}

}
