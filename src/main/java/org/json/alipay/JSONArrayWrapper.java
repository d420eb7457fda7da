/*
 * Wraps an org.json JSONArray and, together with JSONObjectWrapper, converts in both directions.
 * toJson turns Java maps, collections and wrappers into org.json values when building, and wrap
 * turns org.json values read back into wrappers, with JSONObject.NULL becoming Java null. Building
 * from a List goes through toJson for every element, so nested maps and lists become nested JSON.
 */
package org.json.alipay;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON array for json.convert: nested objects and arrays come back as {@link JSONObjectWrapper} and {@link JSONArrayWrapper}.
 * Text that is no JSON array throws {@link IllegalArgumentException}.
 */
public class JSONArrayWrapper {
    /**
     * Package-private so that toJson and JSONObjectWrapper can reach the inner array directly.
     */
    final JSONArray array;

    JSONArrayWrapper(JSONArray array) {
        this.array = array;
    }

    public JSONArrayWrapper(String json) {
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            // Turns the checked parse exception into an unchecked one, keeping the cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public JSONArrayWrapper(List list) {
        array = new JSONArray();
        for (Object value : list) {
            array.put(toJson(value));
        }
    }

    // Map, List and the wrappers as org.json values
    static Object toJson(Object value) {
        // Values that match none of these types, such as strings and numbers, pass through
        // unchanged; null becomes JSONObject.NULL so the array keeps the slot.
        if (value instanceof JSONArrayWrapper) return ((JSONArrayWrapper) value).array;
        if (value instanceof JSONObjectWrapper) return ((JSONObjectWrapper) value).object;
        if (value instanceof Map) return new JSONObjectWrapper((Map) value).object;
        // The collection is first copied into an ArrayList so that the List constructor can be
        // reused.
        if (value instanceof Collection) return new JSONArrayWrapper(new java.util.ArrayList((Collection) value)).array;
        return value == null ? JSONObject.NULL : value;
    }

    static Object wrap(Object value) {
        if (value instanceof JSONArray) return new JSONArrayWrapper((JSONArray) value);
        if (value instanceof JSONObject) return new JSONObjectWrapper((JSONObject) value);
        return value == JSONObject.NULL ? null : value;
    }

    public int length() {
        return array.length();
    }

    public Object get(int index) {
        // opt returns null for an index out of range, so get answers null both there and for a
        // stored JSON null.
        return wrap(array.opt(index));
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
