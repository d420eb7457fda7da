/*
 * Holds one location-triggered entry and converts it to and from JSON. fromJsonWithContext reads
 * every field, with coordinates at the top level, and can rebuild an attached PushMessage.
 * fromJson reads only the core fields, with coordinates from a nested object. toJson writes all
 * fields back out, update copies the message-related fields from another instance, and applyJson
 * merges a partial JSON change into this instance in place. Each conversion catches Throwable: the
 * factories and toJson then return null, and applyJson stops where it failed.
 */
package cn.jpush.android.location;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.message.PushMessage;

import encrypted.strings.decoder.StringDecoder;

import java.io.Serializable;

import org.json.JSONObject;

public class LocationInfo implements Serializable {
    private static final long serialVersionUID = 2310616383854860780L;

    /**
     * 200 lies outside both ranges that applyJson checks (longitude -180..180, latitude -90..90),
     * so no real coordinate can take it. The parsers also use it as their default when a
     * coordinate key is absent.
     */
    public double longitude = 200;
    public double latitude = 200;
    /**
     * handleLocation in LocationReporter reports type 2 entries as an event and dispatches the
     * payload for any other type. Both parsers default to 1 when the key is missing.
     */
    public int type;
    public String address;
    public int limit;
    public String scope;
    public int count;
    public boolean enabled;
    public long timestamp;
    public String provider;
    public String source;
    public long interval;
    public int retries;

    /**
     * These six fields are exactly the ones update copies across. Only fromJsonWithContext reads
     * them, so an instance built by fromJson keeps their Java defaults.
     */
    public long delay;
    public String message;
    public int priority;
    public String label;
    public int status;
    public String extra;
    /**
     * Built only when the JSON holds a non-empty string under its key. toJson writes back
     * payload.rawJson rather than re-serialising the object.
     */
    public PushMessage payload;

    /**
     * Builds a full instance. Missing numeric keys fall back to 0, except type (1) and the two
     * coordinates (200). Returns null when the input is null or any step throws; for example, a
     * null context throws at getPackageName once a payload string is present, and the catch then
     * turns that into null.
     */
    public static LocationInfo fromJsonWithContext(Context context, JSONObject jSONObject) {
        try {
            if (jSONObject != null) {
                LocationInfo locationInfo = new LocationInfo();
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + jSONObject.toString());

                locationInfo.scope = jSONObject.optString(StringDecoder.decode(""));
                locationInfo.address = jSONObject.optString(StringDecoder.decode(""));
                locationInfo.provider = jSONObject.optString(StringDecoder.decode(""));
                locationInfo.timestamp = jSONObject.optLong(StringDecoder.decode(""));
                locationInfo.source = jSONObject.optString(StringDecoder.decode(""));
                locationInfo.enabled = jSONObject.optBoolean(StringDecoder.decode(""));
                locationInfo.limit = jSONObject.optInt(StringDecoder.decode(""));
                locationInfo.count = jSONObject.optInt(StringDecoder.decode(""));
                locationInfo.retries = jSONObject.optInt(StringDecoder.decode(""));
                locationInfo.interval = jSONObject.optLong(StringDecoder.decode(""));
                locationInfo.type = jSONObject.optInt(StringDecoder.decode(""), 1);
                locationInfo.longitude = jSONObject.optDouble(StringDecoder.decode(""), 200);
                locationInfo.latitude = jSONObject.optDouble(StringDecoder.decode(""), 200);
                locationInfo.delay = jSONObject.optLong(StringDecoder.decode(""));
                locationInfo.message = jSONObject.optString(StringDecoder.decode(""));
                locationInfo.priority = jSONObject.optInt(StringDecoder.decode(""));
                locationInfo.label = jSONObject.optString(StringDecoder.decode(""));
                locationInfo.status = jSONObject.optInt(StringDecoder.decode(""));
                locationInfo.extra = jSONObject.optString(StringDecoder.decode(""));

                String str = jSONObject.optString(StringDecoder.decode(""));
                // An empty or missing payload string leaves payload null. handleLocation then has
                // no message to dispatch for a non-type-2 entry and only logs a warning.
                if (!TextUtils.isEmpty(str)) {
                    locationInfo.payload = PushMessage.buildFromPayload(str, context.getPackageName(), JCoreHelper.getAppKey(context),
                            0L);
                }
                return locationInfo;
            } else {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (Throwable th) {
        }
        return null;
    }

    /**
     * Lighter parser, used for add actions in LocationManager2.handleMessage. delay, message,
     * priority, label, status, extra and payload stay at Java defaults. Coordinates are read from
     * a nested object, and if that object is absent both stay at 200.
     */
    public static LocationInfo fromJson(JSONObject jSONObject) {
        try {
            if (jSONObject != null) {
                LocationInfo locationInfo = new LocationInfo();
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + jSONObject.toString());

                locationInfo.scope = jSONObject.optString(StringDecoder.decode(""));
                locationInfo.address = jSONObject.optString(StringDecoder.decode(""));
                locationInfo.provider = jSONObject.optString(StringDecoder.decode(""));
                locationInfo.timestamp = jSONObject.optLong(StringDecoder.decode(""));
                locationInfo.source = jSONObject.optString(StringDecoder.decode(""));
                locationInfo.enabled = jSONObject.optBoolean(StringDecoder.decode(""));
                locationInfo.limit = jSONObject.optInt(StringDecoder.decode(""));
                locationInfo.count = jSONObject.optInt(StringDecoder.decode(""));
                locationInfo.retries = jSONObject.optInt(StringDecoder.decode(""));
                locationInfo.interval = jSONObject.optLong(StringDecoder.decode(""));
                locationInfo.type = jSONObject.optInt(StringDecoder.decode(""), 1);

                JSONObject optJSONObject = jSONObject.optJSONObject(StringDecoder.decode(""));
                if (optJSONObject != null) {
                    locationInfo.longitude = optJSONObject.optDouble(StringDecoder.decode(""), 200);
                    locationInfo.latitude = optJSONObject.optDouble(StringDecoder.decode(""), 200);
                }

                return locationInfo;
            } else {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (Throwable th) {
        }
        return null;
    }

    /**
     * Writes every field under fixed keys, adding payload only when it is present. JSONObject.put
     * rejects NaN or infinite doubles, so such a coordinate lands in the catch and the method
     * returns null.
     */
    public JSONObject toJson() {
        try {
            JSONObject jSONObject = new JSONObject();

            jSONObject.put(StringDecoder.decode(""), this.scope);
            jSONObject.put(StringDecoder.decode(""), this.address);
            jSONObject.put(StringDecoder.decode(""), this.provider);
            jSONObject.put(StringDecoder.decode(""), this.timestamp);
            jSONObject.put(StringDecoder.decode(""), this.source);
            jSONObject.put(StringDecoder.decode(""), this.enabled);
            jSONObject.put(StringDecoder.decode(""), this.limit);
            jSONObject.put(StringDecoder.decode(""), this.count);
            jSONObject.put(StringDecoder.decode(""), this.retries);
            jSONObject.put(StringDecoder.decode(""), this.interval);
            jSONObject.put(StringDecoder.decode(""), this.type);
            jSONObject.put(StringDecoder.decode(""), this.longitude);
            jSONObject.put(StringDecoder.decode(""), this.latitude);
            jSONObject.put(StringDecoder.decode(""), this.delay);
            jSONObject.put(StringDecoder.decode(""), this.message);
            jSONObject.put(StringDecoder.decode(""), this.priority);
            jSONObject.put(StringDecoder.decode(""), this.label);
            jSONObject.put(StringDecoder.decode(""), this.status);
            jSONObject.put(StringDecoder.decode(""), this.extra);

            if (this.payload != null) {
                jSONObject.put(StringDecoder.decode(""), this.payload.rawJson);
            }

            return jSONObject;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Copies only the message-related fields from another instance. Schedule, coordinates, type
     * and payload of this instance are kept. Nothing here catches a null argument, so it throws
     * NullPointerException to the caller.
     */
    public void update(LocationInfo locationInfo) {
        this.extra = locationInfo.extra;
        this.delay = locationInfo.delay;
        this.message = locationInfo.message;
        this.label = locationInfo.label;
        this.priority = locationInfo.priority;
        this.status = locationInfo.status;
    }

    /**
     * Merges a partial change in place: a field changes only when its key is present, so absent
     * keys keep their current values. Fields already assigned before an exception keep their new
     * values.
     */
    public void applyJson(JSONObject jSONObject) {
        try {
            if (jSONObject.has(StringDecoder.decode(""))) {
                this.provider = jSONObject.optString(StringDecoder.decode(""));
            }

            // Uses -1 as the missing default and accepts only positive values. A 0 or negative
            // timestamp in the JSON therefore never overwrites the stored one.
            long optLong = jSONObject.optLong(StringDecoder.decode(""), -1);
            if (optLong > 0) {
                this.timestamp = optLong;
            }

            if (jSONObject.has(StringDecoder.decode(""))) {
                this.source = jSONObject.optString(StringDecoder.decode(""));
            }

            // The assignment inside the condition stores the flag whenever its key is present.
            // limit, count and retries are read only when the stored flag is true, so sending
            // false leaves them unchanged.
            if (jSONObject.has(StringDecoder.decode("")) && (this.enabled = jSONObject.optBoolean(StringDecoder.decode("")))) {
                if (jSONObject.has(StringDecoder.decode(""))) {
                    this.limit = jSONObject.optInt(StringDecoder.decode(""));
                }

                if (jSONObject.has(StringDecoder.decode(""))) {
                    this.count = jSONObject.optInt(StringDecoder.decode(""));
                }

                if (jSONObject.has(StringDecoder.decode(""))) {
                    this.retries = jSONObject.optInt(StringDecoder.decode(""));
                }
            }

            if (jSONObject.has(StringDecoder.decode(""))) {
                this.interval = jSONObject.optLong(StringDecoder.decode(""));
            }

            JSONObject optJSONObject = jSONObject.optJSONObject(StringDecoder.decode(""));
            if (optJSONObject != null) {
                // A missing member defaults to 200 and fails the range check below, so a nested
                // object with only one coordinate changes neither value. Example: longitude 116.4
                // with latitude 39.9 is stored, while latitude 95 is rejected and both values are
                // logged.
                double longitude = optJSONObject.optDouble(StringDecoder.decode(""), 200.0D);
                double latitude = optJSONObject.optDouble(StringDecoder.decode(""), 200.0D);
                // Only accept coordinates inside the valid longitude/latitude ranges
                if (longitude >= -180.0D && longitude <= 180.0D && latitude >= -90.0D && latitude <= 90.0D) {
                    this.longitude = longitude;
                    this.latitude = latitude;
                } else {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + latitude
                            + StringDecoder.decode("") + longitude + StringDecoder.decode(""));
                }
            }
        } catch (Throwable th) {
        }
    }
}
