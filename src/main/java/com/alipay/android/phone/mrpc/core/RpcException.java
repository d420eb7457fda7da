/*
 * Unchecked, so proxied service methods can throw it without declaring it. The code holds an HTTP
 * status, or 2 for the other failures raised by HttpRpcFactory.
 */
package com.alipay.android.phone.mrpc.core;

public class RpcException extends RuntimeException {
    private final int code;

    public RpcException(int code, String message) {
        super(message);
        this.code = code;
    }

    public RpcException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
