/*
 * Classifies the device's active connection into a numeric code and caches it, along with a
 * derived name string, in one shared instance. Callers must call refresh with a Context before
 * reading. Until then getNetworkType returns 0 and isWifi returns false. refresh runs
 * detectNetworkType, and updateNetworkType stores both the code and the name, so the two getters
 * reflect the same detection.
 */
package com.alibaba.sdk.android.httpdns.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import vendor.strings.decoder.StringDecoder;

public class NetworkTypeDetector {

    /**
     * Codes are 0 for unknown or no connectivity service, 1 for Wi-Fi, 2, 3 and 4 for the listed
     * mobile subtypes, and 255 for no usable network or a failed lookup.
     */
    private int networkType = 0;
    private String networkTypeName = StringDecoder.decode("");

    private NetworkTypeDetector() {
    }

    public static NetworkTypeDetector getInstance() {
        return InstanceHolder.getInstance();
    }

    private int detectNetworkType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(StringDecoder.decode(""));
            if (connectivityManager == null) {
                return 0;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            //无网络
            if (networkInfo == null) {
                return 255;
            }
            // A network that is present but not both available and connected counts the same as
            // having none.
            if (!networkInfo.isAvailable() || !networkInfo.isConnected()) {
                return 255;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;//WIFI
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Only the subtypes listed below are mapped; any other mobile subtype yields 0.
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return 2;//2G
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return 3;//3G
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 4;//4G
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        return 0;
                }
            }
            // Connected networks that are neither Wi-Fi nor mobile also give 0.
            return 0;
        } catch (Exception ignored) {
        }
        // Reached only when an exception was swallowed, so a failing lookup reports 255, the same
        // as an absent network.
        return 255;
    }

    private void updateNetworkType(Context context) {
        int networkType = detectNetworkType(context);
        this.networkType = networkType;
        // The name is a decoded prefix followed by the code's decimal digits, so code 3 yields the
        // prefix plus "3".
        this.networkTypeName = StringDecoder.decode("") + networkType;
    }

    public void refresh(Context context) {
        updateNetworkType(context);
    }

    public int getNetworkType() {
        return networkType;
    }

    public boolean isWifi() {
        return networkType == 1;
    }

    public String getNetworkTypeName() {
        return networkTypeName;
    }

    /**
     * The JVM creates the instance when this holder class is first initialized, which happens on
     * the first getInstance call.
     */
    public static final class InstanceHolder {
        private static final NetworkTypeDetector instance = new NetworkTypeDetector();

        public static NetworkTypeDetector getInstance() {
            return instance;
        }
    }

}
