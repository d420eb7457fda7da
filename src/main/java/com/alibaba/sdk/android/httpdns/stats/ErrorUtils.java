/*
 * Turns a throwable into a numeric error code and a non-empty message for statistics reporting.
 */
package com.alibaba.sdk.android.httpdns.stats;

import android.text.TextUtils;

import com.alibaba.sdk.android.httpdns.HttpDnsException;

import vendor.strings.decoder.StringDecoder;

import java.net.SocketTimeoutException;

public class ErrorUtils {
    public static int getDefaultErrorCode() {
        return 0;
    }

    public static int getErrorCode(Throwable throwable) {
        int errorCode;
        if (throwable instanceof HttpDnsException) {
            HttpDnsException http = (HttpDnsException) throwable;
            errorCode = http.getErrorCode();
        } else if (throwable instanceof SocketTimeoutException) {
            errorCode = 10001;
        } else {
            errorCode = 10000;
        }
        return errorCode;
    }

    public static String getErrorMessage(Throwable throwable) {
        String errorMsg;
        if (throwable == null || TextUtils.isEmpty(throwable.getMessage())) {
            // A missing or empty message gets a decoded fallback, with a distinct one for
            // timeouts. A null throwable takes the non-timeout fallback.
            errorMsg = throwable instanceof SocketTimeoutException ? StringDecoder.decode("") : StringDecoder.decode("");
        } else {
            errorMsg = throwable.getMessage();
        }
        return errorMsg;
    }
}
