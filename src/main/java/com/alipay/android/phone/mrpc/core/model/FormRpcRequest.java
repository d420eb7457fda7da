/*
 * Encodes an RPC call as a URL-encoded form body. An optional extra value and the parameters are
 * serialized to JSON and sent alongside the method name and the numeric type.
 */
package com.alipay.android.phone.mrpc.core.model;

import com.alipay.android.phone.mrpc.core.RpcException;

import json.convert.JsonWriter;
import vendor.strings.decoder.StringDecoder;

import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class FormRpcRequest extends RpcRequest {
    private Object extra;
    private int type;

    public FormRpcRequest(int type, String method, Object params) {
        super(method, params);
        this.type = type;
    }

    @Override
    public final void setExtra(Object obj) {
        this.extra = obj;
    }

    @Override
    public final byte[] encode() {
        try {
            // The pairs go in this order: extra (only when set), method, type, then params.
            ArrayList arrayList = new ArrayList();
            if (this.extra != null) {
                arrayList.add(new BasicNameValuePair(StringDecoder.decode(""), JsonWriter.toJson(this.extra)));
            }
            arrayList.add(new BasicNameValuePair(StringDecoder.decode(""), this.method));
            // The type is sent as its decimal text, so type 2 becomes "2".
            arrayList.add(new BasicNameValuePair(StringDecoder.decode(""), new StringBuilder().toString() + this.type));
            new StringBuilder(StringDecoder.decode("")).append(this.params);
            // Null params are sent as a decoded default instead of JSON.
            arrayList.add(new BasicNameValuePair(StringDecoder.decode(""), this.params == null ? StringDecoder.decode("") : JsonWriter.toJson(this.params)));

            // The form is percent-encoded with a decoded charset name, then converted to bytes
            // with the platform default charset.
            return URLEncodedUtils.format(arrayList, StringDecoder.decode("")).getBytes();
        } catch (Exception e) {
            // Any failure while building the body surfaces as an RpcException with code 9, with
            // the cause attached.
            throw new RpcException(9, new StringBuilder(StringDecoder.decode("")).append(this.params).append(StringDecoder.decode("")).append(e).toString() == null ? "" : e.getMessage(), e);
        }
    }
}
