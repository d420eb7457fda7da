/*
 * Loads a saved token record through SecureStore, preferring the preferences copy and falling back
 * to the property copy when that is blank, then builds a TokenInfo from its JSON fields. It
 * returns null when the context is null, when both copies are blank, or when parsing fails.
 */
package com.alipay.apmobilesecuritysdk.storage;

import android.content.Context;

import securitycore.text.decoder.StringDecoder;
import app.support.util.StringUtils2;

import com.alipay.apmobilesecuritysdk.f.SecureStore;
import com.alipay.apmobilesecuritysdk.log.LogWriter;

import org.json.JSONObject;

public final class TokenInfoStore {

	public static TokenInfo loadTokenInfo(Context context) {
		// A null context returns null before any storage is touched.
		if (context == null) {
			return null;
		}
		String jsonString = SecureStore.readFromPrefs(context, StringDecoder.decode(""), StringDecoder.decode(""));
		if (StringUtils2.isBlank(jsonString)) {
			jsonString = SecureStore.readFromProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		if (StringUtils2.isBlank(jsonString)) {
			return null;
		}
		// getString, unlike the optString used by the other stores, throws when a field is
		// missing. A record lacking any of the five fields therefore yields null rather than a
		// partly filled TokenInfo.
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			TokenInfo tokenModel = new TokenInfo();
			tokenModel.setToken(jsonObj.getString(StringDecoder.decode("")));
			tokenModel.setDeviceHash(jsonObj.getString(StringDecoder.decode("")));
			tokenModel.setTimestamp(jsonObj.getString(StringDecoder.decode("")));
			tokenModel.setTokenId(jsonObj.getString(StringDecoder.decode("")));
			tokenModel.setDeviceId(jsonObj.getString(StringDecoder.decode("")));
			return tokenModel;
		} catch (Exception e) {
			LogWriter.logThrowable(e);
			return null;
		}
	}
}
