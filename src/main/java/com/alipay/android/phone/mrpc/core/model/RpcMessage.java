/*
 * Holds a reflective Type and raw bytes that each subclass's parse turns into an object of that
 * type.
 */
package com.alipay.android.phone.mrpc.core.model;

import java.lang.reflect.Type;

public abstract class RpcMessage {
    protected Type type;
    protected byte[] data;

    public RpcMessage(Type type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public abstract Object parse();
}
