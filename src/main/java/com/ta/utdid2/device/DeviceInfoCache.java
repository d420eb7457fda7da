/*
 * Builds one DeviceInfo per process from the utdid held by UtdidStore plus the IMEI and IMSI read
 * at creation time, stamped with the creation time and an Adler-32 checksum. getDeviceInfo returns
 * the cached record or calls createDeviceInfo, which fetches the value under the shared lock and
 * fills the record. A failed creation leaves the cache empty, so the next call tries again.
 */
package com.ta.utdid2.device;

import android.content.Context;

import com.ta.utdid2.common.util.PhoneInfoUtils;
import com.umeng.ut.util2.StringUtils2;

import protect.strings.decoder.StringDecoder;

import java.util.zip.Adler32;

public class DeviceInfoCache {

    public static final Object lock = new Object();
    
    private static DeviceInfo deviceInfo = null;
	
    /**
     * Formats the five fields into one string and returns its Adler-32 value. A null record or an
     * empty formatted string gives 0, and getBytes uses the platform default charset.
     */
    public static long computeChecksum(DeviceInfo paramDeviceInfo) {
        if (paramDeviceInfo != null) {
            String str = String.format(StringDecoder.decode(""), new Object[] { paramDeviceInfo.getUtdid(), paramDeviceInfo.getDeviceId(), Long.valueOf(paramDeviceInfo.getCreateTimestamp()), paramDeviceInfo.getImsi(),
                    paramDeviceInfo.getImei() });
            if (!StringUtils2.isEmpty(str)) {
                Adler32 localAdler32 = new Adler32();
                localAdler32.reset();
                localAdler32.update(str.getBytes());
                return localAdler32.getValue();
            }
        }
        return 0L;
    }

    private static DeviceInfo createDeviceInfo(Context paramContext) {
        if (paramContext == null)
            return null;
        
        synchronized (lock) {
            String value = UtdidStore.getInstance(paramContext).getValue();
            if (StringUtils2.isEmpty(value))
                return null;
            
			DeviceInfo deviceInfo = new DeviceInfo();
			// Trims one trailing newline from the stored value.
			if (value.endsWith("\n")) {
				value = value.substring(0, value.length() - 1);
			}
			long timestamp = System.currentTimeMillis();
			String imei = PhoneInfoUtils.getImei(paramContext);
			String imsi = PhoneInfoUtils.getImsi(paramContext);
			deviceInfo.setImei(imei);
			// The device id is the same IMEI string, so the checksum input carries it twice.
			deviceInfo.setDeviceId(imei);
			deviceInfo.setCreateTimestamp(timestamp);
			deviceInfo.setImsi(imsi);
			deviceInfo.setUtdid(value);
			// Computed last, once every field it covers is set.
			deviceInfo.setCheckSum(computeChecksum(deviceInfo));
			return deviceInfo;
		}
    }

    public static synchronized DeviceInfo getDeviceInfo(Context paramContext) {
        // Only a non-null result stays cached; a null from createDeviceInfo or a null context
        // leaves the field null, so a later call retries.
        if (deviceInfo != null) {
            return deviceInfo;
        }
		
		if (paramContext != null) {
            deviceInfo = createDeviceInfo(paramContext);
        } else {
            deviceInfo = null;
        }
		
        return deviceInfo;
    }
}
