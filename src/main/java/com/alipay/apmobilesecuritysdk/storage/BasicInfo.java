/*
 * Holds an immutable set of three device ids: imei, imsi and mac.
 */
package com.alipay.apmobilesecuritysdk.storage;

public final class BasicInfo {
	public final String imei;
	public final String imsi;
	public final String mac;

	public BasicInfo(String imei, String imsi, String mac) {
		this.imei = imei;
		this.imsi = imsi;
		this.mac = mac;
	}
}
