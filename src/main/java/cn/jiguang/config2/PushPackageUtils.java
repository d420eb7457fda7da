/*
 * Finds other installed apps that answer a decoded service action and turns them into AppEntry
 * maps keyed by package name. It also converts between a list of entries and their cached string
 * form, and filters package names by a ReportConfig's mode list and then its blacklist. Count
 * reports are kept in a cached JSON file through FileCache. reportCounts builds a report from
 * CountRecords and appends it to that file, loadSummary reads the file back and folds it into
 * per-key totals, and clearStore overwrites it. Each file access is wrapped in a synchronized
 * block on a decoded string.
 */
package cn.jiguang.config2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.dispatch2.FileCache;
import cn.jiguang.log.Logger2;
import cn.jiguang.config.AppEntry;
import cn.jiguang.config.CountRecord;
import cn.jiguang.config.ReportConfig;
import cn.jiguang.report6.SdkUtils;
import cn.jpush.android.service.DownloadProvider;

import stringprotect.core.decoder.StringDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushPackageUtils {
    /**
     * A null or empty map gives null, not an empty Bundle, so callers must check for null before
     * using the result.
     */
    public static Bundle toBundle(HashMap<String, String> maps) {
        if (maps == null || maps.isEmpty()) {
            return null;
        }

        Bundle extras = new Bundle();
        for (String key : maps.keySet()) {
            extras.putString(key, maps.get(key));
        }
        return extras;
    }

    /**
     * The entry gets an empty label and the app's target SDK. Any throwable, such as the package
     * not being installed, is logged and turns into a null return.
     */
    public static AppEntry getPackageInfo(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            return new AppEntry(packageName, "", appInfo.targetSdkVersion);
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
        }
        return null;
    }

    /**
     * Each entry is written as package name, a decoded field separator, its label, and then a
     * decoded record separator. parsePackageInfos splits a string back apart on its own decoded
     * separators.
     */
    public static String encodePackageInfos(List<AppEntry> list) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            String packageName = list.get(i).packageName;
            String label = list.get(i).label;

            buffer.append(packageName).append(StringDecoder.decode("")).append(label).append(StringDecoder.decode(""));
        }
        return buffer.toString();
    }

    /**
     * Keeps only exported, enabled services of other packages that have a non-empty class and
     * package name. The entry itself is built by ComponentManager.buildPackageInfo. The map is
     * keyed by package name, so a second qualifying service in the same package replaces the
     * first. The method returns null when nothing resolves or anything throws, and an empty map
     * when services resolve but none qualify.
     */
    public static HashMap<String, AppEntry> getPushServices(Context context) {
        try {
            HashMap<String, AppEntry> hashMap = new HashMap<>();
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent();
            intent.setAction(StringDecoder.decode(""));
            List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
            if (list == null || list.size() == 0) {
                return null;
            }

            for (int i = 0; i < list.size(); i++) {
                ServiceInfo serviceInfo = list.get(i).serviceInfo;
                String name = serviceInfo.name;
                String packageName = serviceInfo.packageName;
                if (name != null && packageName != null && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(packageName) && serviceInfo.exported && serviceInfo.enabled && !context.getPackageName().equals(packageName)) {
                    AppEntry buildPackageInfo = ComponentManager.buildPackageInfo(context, packageManager, packageName, name);
                    if (buildPackageInfo != null) {
                        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + buildPackageInfo.toString());
                        hashMap.put(buildPackageInfo.packageName, buildPackageInfo);
                    }
                }
            }
            return hashMap;
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
            return null;
        }
    }

    /**
     * Resolves the same kind of service query as getPushServices, but skips packages already
     * present in hashMap and this app itself. A package is kept only when it holds a permission
     * named from its package name plus a decoded suffix, its manifest has a metadata bundle, and
     * this device's id is present. On any throwable the method returns null.
     */
    public static HashMap<String, AppEntry> getPushProviders(Context context, HashMap<String, AppEntry> hashMap) {
        try {
            HashMap<String, AppEntry> pushers = new HashMap<>();
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent();
            intent.setAction(StringDecoder.decode(""));
            List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
            if (list == null || list.size() == 0) {
                return null;
            }

            for (int i = 0; i < list.size(); i++) {
                ServiceInfo serviceInfo = list.get(i).serviceInfo;
                String name = serviceInfo.name;
                String packageName = serviceInfo.packageName;
                if (name != null && packageName != null && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(packageName) && ((hashMap == null || !hashMap.containsKey(packageName)) && !context.getPackageName().equals(packageName))) {
                    // A result of 0 is PackageManager.PERMISSION_GRANTED, which the check on the
                    // device id line requires.
                    int checkPermission = packageManager.checkPermission(packageName + StringDecoder.decode(""), packageName);
                    ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    if (appInfo != null) {
                        Bundle bundle = appInfo.metaData;
                        if (bundle != null) {
                            // The device id is re-read for every candidate. If it is not exactly
                            // 24 characters long, no package qualifies and an empty map is
                            // returned.
                            String deviceId = SdkUtils.getDeviceId(context);

                            if (checkPermission == 0 && !TextUtils.isEmpty(deviceId) && deviceId.length() == 24 && !context.getPackageName().equals(appInfo.packageName)) {
                                AppEntry appEntry = new AppEntry(packageName, "", appInfo.targetSdkVersion);
                                // The entry is stored even when the provider check fails. In that
                                // case its action field simply stays unset.
                                ComponentInfo componentInfo = SdkUtils.getComponentInfo(context, packageName, DownloadProvider.class);
                                if ((componentInfo instanceof ProviderInfo)) {
                                    ProviderInfo providerInfo = (ProviderInfo) componentInfo;
                                    // The authority is copied into action only when the provider
                                    // is exported and enabled and its authority equals the package
                                    // name plus a decoded suffix.
                                    if (providerInfo.exported && providerInfo.enabled && providerInfo.authority != null && TextUtils.equals(packageName + StringDecoder.decode(""), providerInfo.authority)) {
                                        appEntry.action = providerInfo.authority;
                                    }
                                }
                                pushers.put(appEntry.packageName, appEntry);
                            }
                        }
                    }
                }
            }
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + pushers.toString());
            return pushers;
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
            return null;
        }

    }

    /**
     * Updates sdkVersion in place on the caller's entries and returns the same list. Each lookup
     * has its own catch, so an unresolved package keeps its old sdkVersion and the loop moves on.
     * A null or empty list gives null.
     */
    public static List<AppEntry> fillTargetSdkVersions(Context context, List<AppEntry> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            try {
                String str = list.get(i).packageName;
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(str, PackageManager.GET_META_DATA);
                list.get(i).sdkVersion = appInfo.targetSdkVersion;
            } catch (Throwable th) {
            }

        }
        return list;
    }

    /**
     * The mode filter runs first and the blacklist is applied to its output. A null config returns
     * the input list unchanged.
     */
    public static List<String> filterByConfig(ReportConfig config, List<String> list) {
        if (config == null) {
            return list;
        }
        return filterByBlacklist(config, filterByMode(config, list));
    }

    /**
     * Each parsed entry gets priority 1 and state 4, whatever values it had when it was cached.
     */
    public static List<AppEntry> parsePackageInfos(String cachedPackages) {
        if (TextUtils.isEmpty(cachedPackages)) {
            return null;
        }
        // Splitting without a limit drops trailing empty pieces, so a string that ends with the
        // record separator yields no empty last record.
        String[] packages = cachedPackages.split(StringDecoder.decode(""));
        List<AppEntry> appInfos = new ArrayList<>();
        for (String strs : packages) {
            // The limit of -1 keeps a trailing empty label as an empty string. A record with no
            // field separator makes fields[1] throw ArrayIndexOutOfBoundsException, which escapes
            // to the caller.
            String[] fields = strs.split(StringDecoder.decode(""), -1);
            String name = fields[0];
            String label = fields[1];
            AppEntry appInfo = new AppEntry();
            appInfo.packageName = name;
            appInfo.label = label;
            appInfo.priority = 1;
            appInfo.state = 4;
            appInfos.add(appInfo);
        }
        return appInfos;
    }

    /**
     * Exclude mode: names found in filters are dropped and every other name is kept.
     */
    private static List<String> filterByList(List<String> filters, List<String> list) {
        return filterList(filters, list, false);
    }

    // include keeps only the listed items; otherwise the listed items are dropped
    private static List<String> filterList(List<String> list, List<String> items, boolean include) {
        // A null or empty filter list returns the same items list object, not a copy.
        if (list == null || list.size() == 0) {
            return items;
        }
        List<String> filterList = new ArrayList<>();
        // Example with filters [a] and items [a, b]. In include mode a is added in the first
        // branch and b is skipped, giving [a]. In exclude mode a hits continue and b reaches the
        // final add, giving [b].
        for (String str : items) {
            if (list.contains(str)) {
                if (include) {
                    Logger2.verbose(StringDecoder.decode(""), str + StringDecoder.decode(""));
                    filterList.add(str);
                } else {
                    Logger2.verbose(StringDecoder.decode(""), str + StringDecoder.decode(""));
                    continue;
                }
            }
            if (!include) {
                Logger2.verbose(StringDecoder.decode(""), str + StringDecoder.decode(""));
                filterList.add(str);
            }
        }
        return filterList;
    }

    /**
     * Builds a nested map of count key, then type, then result code, then the number of
     * occurrences. Only records whose tag equals a decoded value are counted. A null or empty
     * input array is returned as is, and any exception while reading makes the method return null.
     */
    private static JSONArray summarizeCounts(Context context, JSONArray records) {
        if (records != null) {
            try {
                if (records.length() > 0) {
                    Map<String, Map<Integer, Map<Integer, Integer>>> countMap = new HashMap<>();
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        String sdkTag = record.optString(StringDecoder.decode(""));
                        if (StringDecoder.decode("").equals(sdkTag)) {
                            JSONArray countJsonList = record.optJSONArray(StringDecoder.decode(""));
                            // a record without counts is skipped
                            if (countJsonList == null || countJsonList.length() <= 0) {
                                continue;
                            }
                            for (int j = 0; j < countJsonList.length(); j++) {
                                JSONObject countObject = countJsonList.optJSONObject(j);
                                String countKey = countObject.optString(StringDecoder.decode(""));
                                JSONArray countJsonListItem = countObject.getJSONArray(StringDecoder.decode(""));
                                if (countJsonListItem != null) {
                                    for (int k = 0; k < countJsonListItem.length(); k++) {
                                        JSONObject countItem = countJsonListItem.getJSONObject(k);
                                        if (countItem != null) {
                                            int type = countItem.getInt(StringDecoder.decode(""));
                                            int result = countItem.getInt(StringDecoder.decode(""));
                                            // Each level is created on the first sight of its key.
                                            // Putting back a map that is already stored only
                                            // re-inserts the same object.
                                            if (countMap.containsKey(countKey)) {
                                                Map<Integer, Map<Integer, Integer>> typeCountMap = countMap.get(countKey);
                                                if (typeCountMap.containsKey(type)) {
                                                    Map<Integer, Integer> resultCountMap = typeCountMap.get(type);
                                                    if (resultCountMap.containsKey(result)) {
                                                        resultCountMap.put(result, resultCountMap.get(result) + 1);
                                                    } else {
                                                        resultCountMap.put(result, 1);
                                                    }
                                                    typeCountMap.put(type, resultCountMap);
                                                } else {
                                                    Map<Integer, Integer> newResultCountMap = new HashMap<>();
                                                    newResultCountMap.put(result, 1);
                                                    typeCountMap.put(type, newResultCountMap);
                                                }
                                                countMap.put(countKey, typeCountMap);
                                            } else {
                                                // The raw map here holds the same
                                                // type-to-result-count structure as the typed branch
                                                // above.
                                                Map newTypeCountMap = new HashMap();
                                                Map<Integer, Integer> newResultMap = new HashMap<>();
                                                newResultMap.put(result, 1);
                                                newTypeCountMap.put(type, newResultMap);
                                                countMap.put(countKey, newTypeCountMap);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + sdkTag);
                        }
                    }
                    JSONArray resultJsonArray = new JSONArray();
                    JSONArray resultCounts = new JSONArray();
                    for (Map.Entry<String, Map<Integer, Map<Integer, Integer>>> stringMapEntry : countMap.entrySet()) {
                        JSONObject countEntry = new JSONObject();
                        countEntry.put(StringDecoder.decode(""), stringMapEntry.getKey());
                        JSONArray countLines = new JSONArray();
                        for (Map.Entry<Integer, Map<Integer, Integer>> integerMapEntry : stringMapEntry.getValue().entrySet()) {
                            Integer intKey = integerMapEntry.getKey();
                            Map<Integer, Integer> resultCountMap = integerMapEntry.getValue();
                            // Only result codes 1, 101, 102 and 103 go into the line, and other
                            // codes are counted in the map but dropped here. For example, results
                            // [1, 1, 101, 7] for one type give a total of 3, then 2, 1, 0 and 0.
                            int result103Count = 0;
                            int result1Count = resultCountMap.containsKey(1) ? resultCountMap.get(1) : 0;
                            int result101Count = resultCountMap.containsKey(101) ? resultCountMap.get(101) : 0;
                            int result102Count = resultCountMap.containsKey(102) ? resultCountMap.get(102) : 0;
                            if (resultCountMap.containsKey(103)) {
                                result103Count = resultCountMap.get(103);
                            }
                            // One line per type: the type, the total, then the four per-code
                            // counts, joined by decoded separators.
                            countLines.put(intKey + StringDecoder.decode("") + (result1Count + result101Count + result102Count + result103Count) + StringDecoder.decode("") + result1Count + StringDecoder.decode("") + result101Count + StringDecoder.decode("") + result102Count + StringDecoder.decode("") + result103Count);
                        }
                        countEntry.put(StringDecoder.decode(""), countLines);
                        resultCounts.put(countEntry);
                    }
                    // When no record matched the tag, resultCounts is empty and the original
                    // records are returned instead of a summary.
                    if (resultCounts.length() > 0) {
                        JSONObject summary = new JSONObject();
                        summary.put(StringDecoder.decode(""), resultCounts);
                        // The summary is tagged with the install time and a fixed decoded value,
                        // the same two fields saveReport adds to each stored report.
                        summary.put(StringDecoder.decode(""), SdkUtils.getInstallTime(context));
                        summary.put(StringDecoder.decode(""), StringDecoder.decode(""));
                        resultJsonArray.put(summary);
                    }
                    if (resultJsonArray.length() > 0) {
                        return resultJsonArray;
                    }
                    return records;
                }
            } catch (Throwable th) {
                Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
                return null;
            }
        }
        return records;
    }

    public static void reportCounts(Context context, ReportConfig reportConfig, List<CountRecord> list) {
        // Only a config with forceSend set builds and stores a report. Otherwise the list is
        // dropped after a warning. A null reportConfig throws here.
        if (reportConfig.forceSend) {
            JSONObject sdkBaseInfo = buildReport(list);
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + sdkBaseInfo);
            saveReport(context, sdkBaseInfo);
            return;
        }
        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    /**
     * A null report, which buildReport returns for an empty list, is ignored. Any failure is
     * logged and that report is lost.
     */
    private static void saveReport(Context context, JSONObject report) {
        if (report == null) {
            return;
        }
        try {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + report.toString());
            report.put(StringDecoder.decode(""), SdkUtils.getInstallTime(context));
            report.put(StringDecoder.decode(""), StringDecoder.decode(""));
            // The load, append and write form one read-modify-write step. Holding the lock for all
            // of it keeps other code holding the same lock from writing in between and losing an
            // appended report.
            synchronized (StringDecoder.decode("")) {
                JSONObject sdkBaseInfo = FileCache.loadJson(context, StringDecoder.decode(""));
                // A missing or unreadable store starts a fresh object, so the first report creates
                // the array.
                if (sdkBaseInfo == null) {
                    sdkBaseInfo = new JSONObject();
                }
                JSONArray reportList = sdkBaseInfo.optJSONArray(StringDecoder.decode(""));
                if (reportList == null) {
                    reportList = new JSONArray();
                }
                reportList.put(report);
                sdkBaseInfo.put(StringDecoder.decode(""), reportList);
                FileCache.writeJson(context, StringDecoder.decode(""), sdkBaseInfo);
            }
            return;
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
        }
    }

    /**
     * The builder has no scheme, authority or path, so the result is only a query such as
     * ?a=1&b=2, with encoded values. Parameter order follows HashMap iteration, which is
     * unspecified.
     */
    public static String buildQuery(HashMap<String, String> paramMap) {
        if (paramMap == null || paramMap.isEmpty()) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder();
        for (String key : paramMap.keySet()) {
            builder.appendQueryParameter(key, paramMap.get(key));
        }
        return builder.toString();
    }

    private static List<String> filterByMode(ReportConfig reportConfig, List<String> list) {
        // An empty name, or a name equal to a decoded value, skips mode filtering and leaves the
        // list unchanged.
        if (!TextUtils.isEmpty(reportConfig.name) && !reportConfig.name.equals(StringDecoder.decode(""))) {
            List<String> filters = reportConfig.whitelist;
            String str = reportConfig.name;
            int modeIndex = -1;
            int hashCode = str.hashCode();
            // The hash code test followed by equals picks mode 0 or 1, and any other name leaves
            // modeIndex at -1.
            if (hashCode != -1321148966) {
                if (hashCode == 1942574248 && str.equals(StringDecoder.decode(""))) {
                    modeIndex = 1;
                }
            } else if (str.equals(StringDecoder.decode(""))) {
                modeIndex = 0;
            }
            // Mode 0 drops the names in the whitelist field and mode 1 keeps only those names.
            // Both use the same field.
            if (modeIndex == 0) {
                return filterByList(filters, list);
            }
            if (modeIndex != 1) {
                return list;
            }
            return filterInclude(filters, list);
        }
        return list;
    }

    private static List<String> filterInclude(List<String> filters, List<String> list) {
        return filterList(filters, list, true);
    }

    /**
     * Only the file read is inside the lock, so summarizing works on a loaded copy. A missing
     * store, or one with no stored count list, returns null.
     */
    public static JSONArray loadSummary(Context context) {
        JSONObject sdkBaseInfo;
        synchronized (StringDecoder.decode("")) {
            sdkBaseInfo = FileCache.loadJson(context, StringDecoder.decode(""));
        }
        if (sdkBaseInfo == null) {
            sdkBaseInfo = new JSONObject();
        }
        JSONArray countList = sdkBaseInfo.optJSONArray(StringDecoder.decode(""));
        if (countList == null || countList.length() == 0) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        return summarizeCounts(context, countList);
    }

    /**
     * Returns null for a null or empty list. Records whose counts are null or empty are skipped,
     * and a record that throws is logged and skipped too. If every record is skipped, an object
     * wrapping an empty array is still returned.
     */
    private static JSONObject buildReport(List<CountRecord> list) {
        if (list == null || list.size() == 0) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        JSONArray reportArray = new JSONArray();
        for (CountRecord record : list) {
            try {
                if (record.counts == null || record.counts.isEmpty()) {
                    continue;
                }
                JSONObject sdkObject = new JSONObject();
                sdkObject.put(StringDecoder.decode(""), record.tag);
                JSONArray countsArray = new JSONArray();
                // Each count becomes an object holding the result code and its count under two
                // decoded keys.
                for (Integer resultCount : record.counts.keySet()) {
                    JSONObject resultObject = new JSONObject();
                    resultObject.put(StringDecoder.decode(""), resultCount);
                    resultObject.put(StringDecoder.decode(""), record.counts.get(resultCount));
                    countsArray.put(resultObject);
                }
                // The tag is written again here under a decoded key, after the same write before
                // the loop.
                sdkObject.put(StringDecoder.decode(""), record.tag);
                sdkObject.put(StringDecoder.decode(""), countsArray);

                reportArray.put(sdkObject);
            } catch (Throwable th) {
                Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + th);
            }
        }

        JSONObject report = new JSONObject();
        try {
            // put only throws JSONException for a null key, in which case the empty report object
            // is returned.
            report.put(StringDecoder.decode(""), reportArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return report;
    }

    /**
     * A null or empty blacklist leaves the list unchanged, because filterList returns its items
     * directly.
     */
    private static List<String> filterByBlacklist(ReportConfig reportConfig, List<String> list) {
        return filterByList(reportConfig.blacklist, list);
    }

    /**
     * Writes null content to the store file under the lock. What that leaves on disk is decided by
     * FileCache.writeFile.
     */
    public static void clearStore(Context context) {
        synchronized (StringDecoder.decode("")) {
            FileCache.writeFile(context, StringDecoder.decode(""), (String) null);
        }
    }
}
