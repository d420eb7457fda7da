/*
 * Holds process-wide in-memory copies of five device identifier strings and a string map, plus a
 * freshness check against timestamps kept by DeviceStore. The identifier fields are filled in bulk
 * from a BasicInfo or ExtendedInfo record, or one at a time by the setters. They are read back
 * singly, or together as an ExtendedInfo through snapshot. The getters, the bulk apply methods and
 * the map methods are synchronized on the class. The setters and clearAll do not take that lock.
 */
package com.alipay.apmobilesecuritysdk.storage;

import android.content.Context;

import securitycore.text.decoder.StringDecoder;
import app.support.util.StringUtils2;

import com.alipay.apmobilesecuritysdk.log.LogWriter;

import java.util.HashMap;
import java.util.Map;

public final class MemoryCache {
	
	private static String imei = "";
	private static String imsi = "";
	private static String mac = "";
	private static String utdid = "";
	private static String umid = "";
	/**
	 * Both getCachedValue and putCachedValue add the same decoded prefix to keys, so callers pass
	 * bare keys.
	 */
	private static Map<String, String> cachedValues = new HashMap<String, String>();

	public static synchronized void reset() {
		
	}

	/**
	 * Returns "" when the key is absent or its value is blank, so callers cannot tell a missing
	 * entry from a stored blank one.
	 */
	public static synchronized String getCachedValue(String key) {
		key = new StringBuilder(StringDecoder.decode("")).append(key).toString();
		if (cachedValues.containsKey(key)) {
			String existed = cachedValues.get(key);
			if (StringUtils2.isNotBlank(existed)) {
				return existed;
			}
		}
		return "";
	}
	
	public static synchronized void putCachedValue(String key, String value) {
		key = new StringBuilder(StringDecoder.decode("")).append(key).toString();
		if (cachedValues.containsKey(key)) {
			cachedValues.remove(key);
		}
		cachedValues.put(key, value);
	}
	
	/**
	 * Returns true when the timestamp stored under tag is within the expiry window of now, in
	 * either direction. A negative expiry setting is ignored and the 24-hour default is kept. For
	 * example, with expiry 86400000, a stored value of 1000 and now 5000, delta is 4000, so the
	 * cache is fresh. A tag that was never written reads as 0, so delta equals the current epoch
	 * time and the result is false.
	 */
	public static synchronized boolean isCacheFresh(Context context, String tag) {
		long expireMillis = 86400000L;// 24 hours
		try {
			long settingTime = DeviceStore.getExpiryMillis(context);
			if (settingTime >= 0) {
				expireMillis = settingTime;
			}
		} catch (Throwable tr) {}
		
		try {
			long currentMillis = System.currentTimeMillis();
			long lastMillis = DeviceStore.getLongValue(context, tag);
			// absolute difference, so timestamps in the future are handled too
			long delta = Math.abs(currentMillis - lastMillis);
			if( delta < expireMillis ) {	
				return true;
			}
		} catch (Throwable tr) {
			LogWriter.logThrowable(tr);
		}
		return false;
	}
	
	/**
	 * Null is ignored. utdid and umid keep their previous values, because a BasicInfo carries only
	 * three fields.
	 */
	public static synchronized void applyBasicInfo(BasicInfo value) {
		if (value != null) {
			MemoryCache.imei = value.imei;
			MemoryCache.imsi = value.imsi;
			MemoryCache.mac = value.mac;
		}
	}
	
	public static synchronized void applyExtendedInfo(ExtendedInfo value) {
		if (value != null) {
			MemoryCache.imei = value.imei;
			MemoryCache.imsi = value.imsi;
			MemoryCache.utdid = value.utdid;
			MemoryCache.umid = value.umid;
			MemoryCache.mac = value.mac;
		}
	}
	
	public static void setImei(String value) {
		MemoryCache.imei = value;
	}

	public static synchronized String getImei() {
		return MemoryCache.imei;
	}
	
	public static void setImsi(String value) {
		MemoryCache.imsi = value;
	}

	public static synchronized String getImsi() {
		return MemoryCache.imsi;
	}

	public static void setMac(String value) {
		MemoryCache.mac = value;
	}
	
	public static synchronized String getMac() {
		return MemoryCache.mac;
	}

	public static void setUtdid(String value) {
		MemoryCache.utdid = value;
	}
	
	public static synchronized String getUtdid() {
		return MemoryCache.utdid;
	}
	
	public static void setUmid(String value) {
		MemoryCache.umid = value;
	}
	
	public static synchronized String getUmid() {
		return MemoryCache.umid;
	}
	
	/**
	 * Copies all five fields into a new ExtendedInfo while holding the class lock, so the copy
	 * cannot be interleaved with applyBasicInfo or applyExtendedInfo.
	 */
	public static synchronized ExtendedInfo snapshot() {
		return new ExtendedInfo(imei, imsi, mac, utdid, umid);
	}
	
	/**
	 * Resets every identifier to "" and empties the map; afterwards getCachedValue returns "" for
	 * any key.
	 */
	public static void clearAll() {
		cachedValues.clear();
		imei = "";
		imsi = "";
		utdid = "";
		umid = "";
		mac = "";
	}
}
