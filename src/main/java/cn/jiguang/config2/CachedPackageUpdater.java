/*
 * Rebuilds the cached list of package and label entries after one pair changes. The cached string
 * is parsed by PushPackageUtils.parsePackageInfos, and the last entry matching both package name
 * and label is removed. The new pair is appended only when action is 1.
 */
package cn.jiguang.config2;

import android.text.TextUtils;

import cn.jiguang.log.Logger2;
import cn.jiguang.config.AppEntry;

import stringprotect.core.decoder.StringDecoder;

import java.util.ArrayList;
import java.util.List;

public class CachedPackageUpdater {

    public static List<AppEntry> updateCachedPackages(String cachedPackages, String packageName, String label, int action) {
        AppEntry appInfo = new AppEntry();
        appInfo.packageName = packageName;
        appInfo.label = label;
        List<AppEntry> appInfoList = null;
        if (cachedPackages != null && !TextUtils.isEmpty(cachedPackages)) {
            appInfoList = PushPackageUtils.parsePackageInfos(cachedPackages);
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + appInfoList);
        }
        if (appInfoList != null && !appInfoList.isEmpty()) {
            // Scanning from the end and breaking after the first hit removes only the last
            // matching entry, so earlier duplicates stay.
            for (int i = appInfoList.size() - 1; i >= 0; i--) {
                if (appInfoList.get(i).packageName.equals(packageName) && appInfoList.get(i).label.equals(label)) {
                    appInfoList.remove(i);
                    break;
                }
            }
        }

        // An empty or unparsable cache leaves the list null, so it is replaced with an empty list
        // and callers never get null back.
        if (appInfoList == null) {
            appInfoList = new ArrayList<>();
        }
        if (action == 1) {
            appInfoList.add(appInfo);
        }

        return appInfoList;
    }
}
