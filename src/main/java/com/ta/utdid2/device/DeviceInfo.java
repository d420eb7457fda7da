/*
 * Holds one device's utdid, device id, imsi, imei, creation time and checksum as plain settable
 * fields.
 */
package com.ta.utdid2.device;

public class DeviceInfo {
    /**
     * The strings stay null and the longs stay 0 until they are set.
     */
    private String utdid;
    private String deviceId;
    private String imsi;
    private String imei;
    private long createTimestamp;
    private long checkSum;

    public String getUtdid() {
        return utdid;
    }

    public void setUtdid(String utdid) {
        this.utdid = utdid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public void setCheckSum(long checkSum) {
        this.checkSum = checkSum;
    }
}
