package com.alipay.android.phone.mrpc.core;

/**
 * Creates RPC proxies of service interfaces.
 */
public interface RpcFactory {
    <T> T getRpcProxy(Class<T> service, RpcParams params);
}
