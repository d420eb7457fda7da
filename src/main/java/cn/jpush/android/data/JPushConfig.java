/*
 * Holds the vendor app ids and keys, read through getters only; each getter returns its field
 * unchanged, null when never assigned, and Serializable lets the whole config travel in a Bundle
 * or Intent.
 */
package cn.jpush.android.data;

import java.io.Serializable;

/**
 * The app's ids and keys for the vendor push plugins, handed to ThirdPushManager.register.
 */
public class JPushConfig implements Serializable {
    private String mzAppId;
    private String mzAppKey;
    private String oppoAppId;
    private String oppoAppKey;
    private String oppoAppSecret;
    private String xmAppId;
    private String xmAppKey;

    public String getMzAppId() { return mzAppId; }

    public String getMzAppKey() { return mzAppKey; }

    public String getOppoAppId() { return oppoAppId; }

    public String getOppoAppKey() { return oppoAppKey; }

    public String getOppoAppSecret() { return oppoAppSecret; }

    public String getXmAppId() { return xmAppId; }

    public String getXmAppKey() { return xmAppKey; }
}
