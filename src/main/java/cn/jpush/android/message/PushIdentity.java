/*
 * Identifies a push by message id and notification tag. It converts to and from JSON for
 * MessageCache's file and defines the equality rule used for duplicate checks.
 */
package cn.jpush.android.message;

import android.text.TextUtils;

import encoded.strings.decoder.StringDecoder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushIdentity implements Serializable {
	private static final long serialVersionUID = -942487107643335186L;

	public PushIdentity() {

	}

	public PushIdentity(PushMessage pushMessage){
		this.key = pushMessage.msgId;
		this.value = pushMessage.notifyTag;
	}

	public PushIdentity(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public static PushIdentity fromJson(JSONObject object) {
		// optString turns missing fields into empty strings, which equals treats the same as
		// absent values.
		String key = object.optString(StringDecoder.decode(""));
		String value = object.optString(StringDecoder.decode(""));
		return new PushIdentity(key, value);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// JSONObject.put leaves a null field out of the object, so it reads back as an empty
			// string.
			json.put(StringDecoder.decode(""), key);
			json.put(StringDecoder.decode(""), value);
		} catch (JSONException ignored) {
		}
		return json;
	}

	public String key;
	public String value;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PushIdentity))
			return false;
		PushIdentity other = (PushIdentity) obj;
		// Example: ("m1", null) equals ("m1", ""), ("m1", "t") does not equal ("m1", ""), and an
		// identity with an empty key equals nothing, not even itself.
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(other.key)) {
			if (!TextUtils.equals(key, other.key)) {
				return false;
			}
			if ((TextUtils.isEmpty(value) && TextUtils.isEmpty(other.value))
					|| !TextUtils.isEmpty(value)
					&& !TextUtils.isEmpty(other.value)
					&& TextUtils.equals(value, other.value)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return StringDecoder.decode("") + key + StringDecoder.decode("") + value;
	}
}
