package com.alipay.android.phone.mrpc.core;

/**
 * Creates RPC proxies of service interfaces.
 */
public interface w {
    <T> T a(Class<T> service, RpcParams params);
}
