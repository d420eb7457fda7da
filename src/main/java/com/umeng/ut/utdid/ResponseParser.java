/*
 * Turns a JSON response body into a status code. When the body holds a nested object with both
 * required fields, it also hands the identifier and its lifetime to UtdidStorage.storeUtdid. parse
 * never throws: any parse or lookup failure is logged and the parser is returned as far as it got,
 * so a missing status keeps the default of -1.
 */
package com.umeng.ut.utdid;

import com.umeng.ut.core.AppContext;
import com.umeng.ut.util.DebugLog;

import stringguard.runtime.decoder.StringDecoder;

import org.json.JSONObject;

public class ResponseParser {
    public int statusCode = -1;

    public static ResponseParser parse(String data) {
        ResponseParser parser = new ResponseParser();
        try {
            JSONObject json = new JSONObject(data);
            if (json.has(StringDecoder.decode(""))) {
                parser.statusCode = json.getInt(StringDecoder.decode(""));
            }
            if (json.has(StringDecoder.decode(""))) {
                JSONObject body = json.getJSONObject(StringDecoder.decode(""));
                // Both fields must be present; a body carrying only one of them stores nothing.
                if (body != null && body.has(StringDecoder.decode("")) && body.has(StringDecoder.decode(""))) {
                    String utdid = body.getString(StringDecoder.decode(""));
                    long ttl = body.getLong(StringDecoder.decode(""));
                    UtdidStorage storage = UtdidStorage.getInstance(AppContext.getInstance().getContext());
                    storage.storeUtdid(utdid, ttl);
                }
            }
            DebugLog.logDebug(StringDecoder.decode(""), StringDecoder.decode(""), data);
        } catch (Throwable t) {
            DebugLog.logDebug("", t.toString());
        }
        return parser;
    }

    /**
     * Negative codes, including the -1 left by a failed parse, and the single code 10012 count as
     * failure; every other value, 0 included, counts as success.
     */
    public static boolean isSuccessCode(int code) {
        return code >= 0 && code != 10012;
    }
}
