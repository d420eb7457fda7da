/*
 * An eagerly created singleton with no state of its own. Each save writes one value into
 * PreferenceStore under a fixed ConfigItem, and the two getters read from the deviceinfo2
 * DeviceInfo helpers on every call.
 */
package cn.jiguang.dispatch2;

import android.content.Context;

import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;

/**
 * The device facts last sent with the remote config request (app key, ROM version, model,
 * API level; RemoteConfig sends them again only when they change) and the ids the discovery
 * request carries.
 */
public class DeviceInfoStore {

    private static final DeviceInfoStore instance = new DeviceInfoStore();

    public static DeviceInfoStore getInstance() {
        return instance;
    }

    public void saveAppKey(Context context, String value) {
        // Each save is tied to its own ConfigItem factory: app key here, then ROM version, model
        // and SDK version below. Pointing two saves at the same factory would let one overwrite
        // the other.
        PreferenceStore.putAll(context, ConfigItem.stringDefaultAltTwo().setValue(value));
    }

    public void saveRomVersion(Context context, String value) {
        PreferenceStore.putAll(context, ConfigItem.stringDefaultAltThree().setValue(value));
    }

    public void saveModel(Context context, String value) {
        PreferenceStore.putAll(context, ConfigItem.stringDefaultAlt().setValue(value));
    }

    public void saveSdkVersion(Context context, String value) {
        PreferenceStore.putAll(context, ConfigItem.stringDefaultAltFour().setValue(value));
    }

    /** The device's advertising id (OAID), for the discovery request. */
    public String getFirstId(Context context) {
        return cn.jiguang.deviceinfo2.DeviceInfo.getOaid(context);
    }

    /** The device id from the vendor id services. */
    public String getSecondId(Context context) {
        return cn.jiguang.deviceinfo2.DeviceInfo.getDeviceId(context);
    }
}
