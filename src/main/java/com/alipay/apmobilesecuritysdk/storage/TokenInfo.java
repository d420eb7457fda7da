/*
 * Holds the five strings of the stored token. Each starts as "", so the getters never return null
 * unless the full constructor is given null.
 */
package com.alipay.apmobilesecuritysdk.storage;

/**
 * The stored token: the setters fill the fields in the order TokenInfoStore reads them.
 */
public final class TokenInfo {
	private String apdid = "";
	private String apdidToken = "";
	private String clientKey = "";
	private String extra = "";
	private String androidId = "";

	public TokenInfo() {
	}

	public TokenInfo(String apdid, String apdidToken, String clientKey, String extra, String androidId) {
		this.apdid = apdid;
		this.apdidToken = apdidToken;
		this.clientKey = clientKey;
		this.extra = extra;
		this.androidId = androidId;
	}

	public String getApdid() { return apdid; }
	public String getApdidToken() { return apdidToken; }
	public String getClientKey() { return clientKey; }
	public String getExtra() { return extra; }
	public String getAndroidId() { return androidId; }

	/**
	 * The setter names differ from the fields they fill: setToken sets apdid, setDeviceHash sets
	 * apdidToken, setTimestamp sets clientKey, setTokenId sets extra and setDeviceId sets
	 * androidId.
	 */
	public void setToken(String value) { apdid = value; }
	public void setDeviceHash(String value) { apdidToken = value; }
	public void setTimestamp(String value) { clientKey = value; }
	public void setTokenId(String value) { extra = value; }
	public void setDeviceId(String value) { androidId = value; }
}
