package com.alipay.android.phone.mrpc.core;

/**
 * Settings of an RPC proxy: the gateway URL.
 */
public final class aa {
    private String gateUrl;

    public final void a(String gateUrl) {
        this.gateUrl = gateUrl;
    }

    public final String a() {
        return gateUrl;
    }
}
