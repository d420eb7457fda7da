/*
 * Wraps an org.json JSONObject. The Map constructor converts each value through
 * JSONArrayWrapper.toJson, and get converts values back through JSONArrayWrapper.wrap, so both
 * wrappers share one set of conversion rules.
 */
package org.json.alipay;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object for json.convert: nested objects and arrays come back as {@link JSONObjectWrapper} and {@link JSONArrayWrapper}.
 * Text that is no JSON object throws {@link IllegalArgumentException}.
 */
public class JSONObjectWrapper {
    final JSONObject object;

    JSONObjectWrapper(JSONObject object) {
        this.object = object;
    }

    public JSONObjectWrapper(String json) {
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public JSONObjectWrapper(Map map) {
        object = new JSONObject();
        for (Object e : map.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            try {
                // Keys become strings through String.valueOf, so a null key turns into "null", and
                // the keys 1 and "1" collide, with the later one in iteration order winning.
                object.put(String.valueOf(entry.getKey()), JSONArrayWrapper.toJson(entry.getValue()));
            } catch (JSONException ex) {
                // put throws JSONException for a non-finite double such as NaN; here it surfaces
                // as IllegalArgumentException.
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
        }
    }

    public Iterator<String> keys() {
        return object.keys();
    }

    public Object get(String key) {
        // A missing key and a JSON null both read as null; has tells them apart.
        return JSONArrayWrapper.wrap(object.opt(key));
    }

    public boolean has(String key) {
        return object.has(key);
    }

    // the value as a quoted JSON string
    public static String quote(String value) {
        // Quotes are escaped along with control characters, and a null value gives an empty quoted
        // string.
        return JSONObject.quote(value);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
