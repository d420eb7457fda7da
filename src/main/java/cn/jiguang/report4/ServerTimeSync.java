/*
 * Keeps the offset between the server clock and the local clock so timestamps can be expressed in
 * server time. saveServerTime records a server time paired with local now, both in memory and in
 * PreferenceStore. getServerTimeOffset returns server minus local, and after a restart it loads
 * the pair from storage on first use. adjustToSeconds and getAdjustedNowSeconds apply that offset
 * and convert to seconds. isRegistered checks a stored positive long and a non-empty stored
 * string.
 */
package cn.jiguang.report4;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.log3.Logger2;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;

import obfuscation.strings.decoder.StringDecoder;

public class ServerTimeSync {
    /**
     * Both fields are null until a save or a successful load. Null makes getServerTimeOffset read
     * from storage.
     */
    private static volatile Long serverTimeMillis = null;
    private static volatile Long localTimeMillis = null;

    public static long adjustToSeconds(Context context, long receivedTimeMillis) {
        long serverOffset = getServerTimeOffset(context);
        // Integer division truncates. For example, received 10,500 ms with offset 2,000 gives
        // 12,500 / 1000 = 12 seconds.
        return (receivedTimeMillis + serverOffset) / 1000;
    }

    public static boolean isRegistered(Context context) {
        // Reads the same keys as ReportHelper.getLongInfo and getDeviceInfo. Both must be set
        // (long above zero, string non-empty) to return true.
        long registId = PreferenceStore.getValue(context, ConfigItem.longForced());
        if (registId <= 0) {
            Logger2.verbose(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return false;
        } else {
            String sdkVersionId = PreferenceStore.getValue(context, ConfigItem.stringForcedDefault());
            if (!TextUtils.isEmpty(sdkVersionId)) {
                return true;
            } else {
                Logger2.verbose(StringDecoder.decode(""),
                        StringDecoder.decode(""));
            }
            return false;
        }
    }

    public static long getAdjustedNowSeconds(Context context) {
        long nowMillis = System.currentTimeMillis();
        return adjustToSeconds(context, nowMillis);
    }

    public static void saveServerTime(Context context, long serverTime) {
        // Non-positive server times are ignored, which keeps the existing offset.
        if (serverTime > 0) {
            long milli = System.currentTimeMillis(); // Now
            serverTimeMillis = serverTime;
            localTimeMillis = milli;
            PreferenceStore.putAll(context,
                    ConfigItem.longMinusOneAltTwo().setValue(serverTime), ConfigItem.longMinusOneAlt().setValue(milli));
        }
    }

    public static long getServerTimeOffset(Context context) {
        if (serverTimeMillis == null || localTimeMillis == null) {
            long localTimeMillis = PreferenceStore.getValue(context, ConfigItem.longMinusOneAlt());
            long serverTimeMillis = PreferenceStore
                    .getValue(context, ConfigItem.longMinusOneAltTwo());
            // If either stored value is zero, the offset is 0 and nothing is cached, so storage is
            // read again on the next call.
            if (localTimeMillis == 0 || serverTimeMillis == 0){
                return 0;
            }
            ServerTimeSync.serverTimeMillis = serverTimeMillis;
            ServerTimeSync.localTimeMillis = localTimeMillis;
            // For example, server 50,000 and local 48,000 give an offset of 2,000 ms, which is
            // added to local times.
            return serverTimeMillis - localTimeMillis;
        }
        return serverTimeMillis - localTimeMillis;
    }
}
