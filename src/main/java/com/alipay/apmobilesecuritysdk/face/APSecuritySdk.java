/*
 * Runs device collection for a mode on a fresh worker thread, then passes the resulting status,
 * together with the stored apdid and token, to a listener. The mode is set on the shared
 * ModeHolder before the collector runs, so collection sees it.
 */
package com.alipay.apmobilesecuritysdk.face;

import android.content.Context;

import com.alipay.apmobilesecuritysdk.collector2.SecurityInfoCollector;
import com.alipay.apmobilesecuritysdk.mode.ModeHolder;
import com.alipay.apmobilesecuritysdk.storage.TokenInfo;
import com.alipay.apmobilesecuritysdk.storage.TokenInfoStore;

import java.util.Map;

/**
 * Entry of the device-security SDK: collects the device data, reports it to the gateway when needed
 * ({@link SecurityInfoCollector}) and hands the stored token to the listener, on a worker thread.
 */
public final class APSecuritySdk {
    /**
     * Created once, from the first caller's context; contexts passed later are ignored.
     */
    private static APSecuritySdk instance;
    private final Context context;

    public interface InitResultListener {
        void onResult(TokenResult result);
    }

    public static final class TokenResult {
        public String apdid;
        public String apdidToken;
        public int status;
    }

    private APSecuritySdk(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context rather than the caller's, so an activity passed here is not
     * held.
     */
    public static synchronized APSecuritySdk getInstance(Context context) {
        if (instance == null) {
            instance = new APSecuritySdk(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each call starts a new thread. The listener is called on that thread, not the main thread,
     * and only when it is not null.
     */
    public void initToken(final int mode, final Map<String, String> args, final InitResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ModeHolder.getInstance().setMode(mode);
                int status = new SecurityInfoCollector(context).collect(args);
                if (listener != null) {
                    listener.onResult(getTokenResult(status));
                }
            }
        }).start();
    }

    private TokenResult getTokenResult(int status) {
        TokenResult result = new TokenResult();
        result.status = status;
        TokenInfo info = TokenInfoStore.loadTokenInfo(context);
        // Without a stored token, the apdid falls back to the umid and the token is empty.
        result.apdid = info == null ? SecurityInfoCollector.getUmid(context) : info.getApdid();
        result.apdidToken = info == null ? "" : info.getApdidToken();
        return result;
    }
}
