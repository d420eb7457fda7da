/*
 * Holds an immutable set of the three ids in BasicInfo, plus the utdid and the umid.
 */
package com.alipay.apmobilesecuritysdk.storage;

public final class ExtendedInfo {
	public final String imei;
	public final String imsi;
	public final String mac;
	public final String utdid;
	public final String umid;

	public ExtendedInfo(String imei, String imsi, String mac, String utdid, String umid) {
		this.imei = imei;
		this.imsi = imsi;
		this.mac = mac;
		this.utdid = utdid;
		this.umid = umid;
	}
}
