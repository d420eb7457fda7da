/*
 * Parses a JSON RPC reply body: it checks a status field, then converts a result field into the
 * requested type.
 */
package com.alipay.android.phone.mrpc.core.model;

import com.alipay.android.phone.mrpc.core.RpcException;

import json.convert.JsonParser;
import vendor.strings.decoder.StringDecoder;

import java.lang.reflect.Type;

import org.json.JSONObject;

public final class JsonRpcResponse extends RpcMessage {
    public JsonRpcResponse(Type type, byte[] body) {
        super(type, body);
    }

    @Override
    public final Object parse() {
        try {
            // 解析结果，判断是否正常结果
            String resp = new String(this.data);
            new StringBuilder(StringDecoder.decode("")).append(Thread.currentThread().getId()).append(StringDecoder.decode("")).append(resp);
            JSONObject jsonObject = new JSONObject(resp);
            int status = jsonObject.getInt(StringDecoder.decode(""));
            // Any status other than 1000 is a server error. Its code and a message field become
            // the RpcException, so callers see the server's own code.
            if (status != 1000) {
                throw new RpcException(status, jsonObject.optString(StringDecoder.decode("")));
            }

            Object result = null;
            // A String target skips JSON conversion and returns the field text as it stands.
            if(this.type == String.class){
                result = jsonObject.optString(StringDecoder.decode(""));
            } else {
                result = JsonParser.parse(jsonObject.optString(StringDecoder.decode("")), this.type);
            }

            return result;
        } catch (RpcException e) {
            // Rethrown unchanged so the server status from above is not rewrapped as code 10.
            throw e;
        } catch (Exception e) {
            // Malformed JSON, a missing status field or a conversion failure all end here as code
            // 10.
            throw new RpcException(10, new StringBuilder(StringDecoder.decode("")).append(new String(data)).append(StringDecoder.decode("")).append(e).toString() == null ? "" : e.getMessage(), e);
        }
    }
}
