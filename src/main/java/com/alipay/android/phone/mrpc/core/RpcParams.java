/*
 * The URL is null until set, and a call through a proxy then fails with RpcException code 2.
 */
package com.alipay.android.phone.mrpc.core;

/**
 * Settings of an RPC proxy: the gateway URL.
 */
public final class RpcParams {
    private String gateUrl;

    public final void setGateUrl(String gateUrl) {
        this.gateUrl = gateUrl;
    }

    public final String getGateUrl() {
        return gateUrl;
    }
}
