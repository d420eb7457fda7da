/*
 * Holds one key, value and source triple read from a JSONObject, and can write it back to JSON or
 * format it as text.
 */
package cn.jiguang.model2;

import obfuscation.strings.decoder.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportItem {
    private String key;
    private Object value;
    private String source;

    /**
     * optString gives an empty string for a missing key or source. opt gives null for a missing
     * value.
     */
    public ReportItem(JSONObject json){
        key = json.optString(StringDecoder.decode(""));
        value = json.opt(StringDecoder.decode(""));
        source = json.optString(StringDecoder.decode(""));
    }

    public String getKey(){
        return key;
    }

    public Object getValue(){
        return value;
    }

    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put(StringDecoder.decode(""), key);
            // In org.json, putting a null value removes the key, so a missing value is left out of
            // the output.
            json.put(StringDecoder.decode(""), value);
            json.put(StringDecoder.decode(""), source);
            return json;
        } catch (JSONException e) {
            return json;
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(StringDecoder.decode(""));
        // Each field is followed by a closing quote, and a brace ends the whole text.
        stringBuilder.append(key).append('\'');
        stringBuilder.append(StringDecoder.decode("")).append(value).append('\'');
        stringBuilder.append(StringDecoder.decode("")).append(source).append('\'');
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
