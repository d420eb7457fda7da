/*
 * Maps an integer connectivity code to a NetworkType: 1 gives MOBILE, 2 gives WIFI, and any other
 * value gives null.
 */
package cn.jiguang.env;

import cn.jiguang.identity2.NetworkType;

public final class NetworkTypes {
    public static NetworkType parseType(int connectivityType) {
        switch (connectivityType) {
            case 1:
                return NetworkType.MOBILE;
            case 2:
                return NetworkType.WIFI;
            default:
                return null;
        }
    }
}
