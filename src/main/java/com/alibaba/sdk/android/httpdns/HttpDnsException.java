/*
 * A checked exception that carries a numeric error code alongside its message; the code is set
 * once and read through getErrorCode.
 */
package com.alibaba.sdk.android.httpdns;

public class HttpDnsException extends Exception {
    private final int errorCode;

    public HttpDnsException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
