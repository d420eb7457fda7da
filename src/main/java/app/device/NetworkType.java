/*
 * Maps a mobile network subtype to a coarse generation and gives each value two labels: a
 * lowercase name and an uppercase display name. fromSubtype never returns WIFI, so callers choose
 * it themselves for Wi-Fi connections.
 */
package app.device;

import android.telephony.TelephonyManager;

public enum NetworkType {
    WIFI("wifi", "WIFI"), MOBILE_2G("2g", "2G"), MOBILE_3G("3g", "3G"), MOBILE_4G("4g", "4G"),
    MOBILE_5G("5g", "5G"), UNKNOWN("unknown", "UNKNOWN");

    private final String name;
    private final String networkName;

    NetworkType(String name, String networkName) {
        this.name = name;
        this.networkName = networkName;
    }

    // TelephonyManager.NETWORK_TYPE_* of a mobile connection
    public static NetworkType fromSubtype(int subtype) {
        // Any code not listed, including NETWORK_TYPE_UNKNOWN (0), gives UNKNOWN; for example,
        // NETWORK_TYPE_HSPAP is reported as 3G and NETWORK_TYPE_NR as 5G.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, cellular service carried over Wi-Fi, is counted with LTE as 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return MOBILE_5G;
            default:
                return UNKNOWN;
        }
    }

    /**
     * This differs from Enum.name(): MOBILE_4G.getName() is "4g", getNetworkName() is "4G", and
     * name() is "MOBILE_4G".
     */
    public String getName() {
        return name;
    }

    public String getNetworkName() {
        return networkName;
    }
}
