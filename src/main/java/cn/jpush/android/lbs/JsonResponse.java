/*
 * Parses a response body laid out as a short status code, then, only when the status is 0, a short
 * length followed by that many bytes of JSON text. The JSON object's array field is split off into
 * jsonArray and the remaining keys are kept as jsonObject. Parsing runs in the constructor. Any
 * failure is logged and leaves the fields as they stood.
 */
package cn.jpush.android.lbs;

import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.JPushResponse;

import guard.guard.strings.StringDecoder;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonResponse extends JPushResponse {
    //错误码
    private int code = -1;

    private JSONObject jsonObject;

    private JSONArray jsonArray;

    public JsonResponse(int command, long rid, long requestId, ByteBuffer body) {
        super(command, rid, requestId, body);
        this.parseBody();
    }

    public JsonResponse(JPushResponse response) {
        this(response.getCmd(), response.getRid(), response.rquestId, response.getBody());
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    @Override
    public void parseBody() {
        try {
            if (null == body) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }

            //读取消息状态码
            this.code = body.getShort();
            // A nonzero status stops parsing, so both JSON getters return null.
            if (code != 0) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + this.code);
                return;
            }

            //读取消息内容
            short bodyLen = this.body.getShort();
            byte[] bt = new byte[bodyLen];
            this.body.get(bt);
            String bodyStr = new String(bt, StringDecoder.decode(""));
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + bodyStr);

            if (!TextUtils.isEmpty(bodyStr)) {
                JSONObject sourceObject = new JSONObject(bodyStr);
                // getJSONArray throws if the key is missing or not an array, leaving both fields
                // null. On success the key is removed, so jsonObject holds only the other keys.
                jsonArray = sourceObject.getJSONArray(StringDecoder.decode(""));
                sourceObject.remove(StringDecoder.decode(""));
                jsonObject = sourceObject;
            }
        } catch (Throwable e) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }


    @Override
    public String toString() {
        return StringDecoder.decode("") + jsonObject + StringDecoder.decode("") + jsonArray
                + StringDecoder.decode("") + super.toString();
    }
}
