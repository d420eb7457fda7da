/*
 * Holds a method name and its parameters; subclasses accept extra data and encode the call into
 * request bytes.
 */
package com.alipay.android.phone.mrpc.core.model;

public abstract class RpcRequest {
    protected String method;
    protected Object params;

    public RpcRequest(String method, Object params) {
        this.method = method;
        this.params = params;
    }

    public abstract void setExtra(Object extra);

    public abstract byte[] encode();
}
