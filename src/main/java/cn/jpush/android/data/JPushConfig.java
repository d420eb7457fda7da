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

    public void setMzAppId(String value) { mzAppId = value; }

    public String getMzAppKey() { return mzAppKey; }

    public void setMzAppKey(String value) { mzAppKey = value; }

    public String getOppoAppId() { return oppoAppId; }

    public void setOppoAppId(String value) { oppoAppId = value; }

    public String getOppoAppKey() { return oppoAppKey; }

    public void setOppoAppKey(String value) { oppoAppKey = value; }

    public String getOppoAppSecret() { return oppoAppSecret; }

    public void setOppoAppSecret(String value) { oppoAppSecret = value; }

    public String getXmAppId() { return xmAppId; }

    public void setXmAppId(String value) { xmAppId = value; }

    public String getXmAppKey() { return xmAppKey; }

    public void setXmAppKey(String value) { xmAppKey = value; }
}
