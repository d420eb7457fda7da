/*
 * Exposes a loader for saved device-ID lists whose loadAccounts runs an Android Q check and a
 * permission check through SdkUtils and returns null on both paths, so
 * DeviceIdManager.getAccountList always takes its ROM-based branches.
 */
package cn.jiguang.deviceinfo;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.jiguang.deviceid2.DeviceIds;
import cn.jiguang.report6.SdkUtils;

import stringcodec.core.runtime.StringDecoder;

import java.util.ArrayList;

@SuppressLint({"MissingPermission"})
public class AccountStore {
    private static int counter = 0;
    public static final byte[] EMPTY_BYTES = new byte[0];

    // Only runs the checks; always returns null.
    public static ArrayList<DeviceIds> loadAccounts(Context context) {
        if (SdkUtils.isAndroidQ(context, false, StringDecoder.decode(""))) {
            return null;
        }
        SdkUtils.hasPermission(context, StringDecoder.decode(""));
        return null;
    }
}
