/*
 * Keeps integer levels: a process-wide value set through setLevel, and per-network values recorded
 * by recordLevel under the network type name joined with the value from DeviceInfo.getWifiBssid,
 * with the BSSID-keyed value also persisted to PreferenceStore. resolveLevel combines the
 * process-wide value with a caller-supplied one.
 */
package cn.jiguang.connectivity;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.NetworkUtils;

import codec.strings.decoder.StringDecoder;

import java.util.HashMap;
import java.util.Map;

public class LevelManager {

    /**
     * Process-wide level read by resolveLevel; setLevel accepts only 0 to 3, so setLevel(5) leaves
     * the previous value in place.
     */
    private static int level;
    private static LevelManager instance;
    private final Map<String, Integer> levels = new HashMap<>();

    private LevelManager() {}

    public static LevelManager getInstance() {
        if (instance == null) {
            synchronized (LevelManager.class) {
                if (instance == null) {
                    instance = new LevelManager();
                }
            }
        }
        return instance;
    }

    public static void setLevel(int i) {
        if (i <= 3 && i >= 0) {
            level = i;
        }
    }

    /**
     * When the type name equals the decoded constant, the BSSID is fetched only if
     * ReportHelper.isReportDue; if none is obtained, nothing is recorded. Other types are stored
     * under the type name alone, because the BSSID stays empty.
     */
    public void recordLevel(Context context, int i) {
        String networkTypeName = NetworkUtils.getNetworkTypeName(context);
        String wifiBssid = "";
        boolean isWifi = StringDecoder.decode("").equals(networkTypeName);
        if (isWifi && ReportHelper.isReportDue(context)) {
            wifiBssid = DeviceInfo.getWifiBssid(context);
        }
        boolean hasBssid = !TextUtils.isEmpty(wifiBssid);
        if (!isWifi || hasBssid) {
            levels.put(networkTypeName + wifiBssid, Integer.valueOf(i));
        }
        if (hasBssid) {
            PreferenceStore.putAll(
                    context,
                    new ConfigItem[] {ConfigItem.intZeroWithKey(wifiBssid).setValue(Integer.valueOf(i))});
        }
    }

    // A global level of 1 or 2 overrides the given value; otherwise 1 and 2 pass through.
    public int resolveLevel(int value) {
        // Past the 1 and 2 overrides, the process-wide level is returned unless value is 1 or 2:
        // with level 0, value 2 gives 2 and value 5 gives 0; with level 3, value 5 gives 3.
        int currentLevel = level;
        if (currentLevel == 2) {
            return 2;
        }
        if (currentLevel == 1) {
            return 1;
        }
        if (value == 1) {
            return 1;
        } else if (value != 2) {
            return currentLevel;
        }
        return 2;
    }
}
