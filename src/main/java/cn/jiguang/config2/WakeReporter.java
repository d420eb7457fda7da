/*
 * Caches wake events in a JSON file and turns the cached records into one summary report.
 * reportWake first notifies a WakedResultReceiver on the calling thread. It then queues handleWake
 * on a worker, which builds a record holding the package name, the wake event and whether an
 * earlier wake was already recorded, and appends it to the cached array. saveReport appends
 * records holding only a push action to that same array. loadCachedReports reads the array and
 * passes it to aggregateReports, which counts records per package, per wake event and per flag
 * value; clearCache empties the file. Each read or write of the cache file runs inside a block
 * synchronized on a decoded string.
 */
package cn.jiguang.config2;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.dispatch2.FileCache;
import cn.jiguang.log.Logger2;
import cn.jiguang.report5.EventReporter;
import cn.jiguang.report6.SafeRunnable;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.util2.DeviceInfo;
import cn.jpush.android.service.WakedResultReceiver;

import strings.codec.decoder.StringDecoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 唤醒上报器，负责管理唤醒广播的缓存和上报
 */
public class WakeReporter {

    /**
     * Set by notifyWakeReceiver from findWakedReceiver. Once it is non-null, findWakedReceiver
     * returns it straight away and does no further lookup.
     */
    private static WakedResultReceiver wakedReceiver;
    /**
     * Process-wide flag read before it is set in reportWakeInternal. The first recorded wake
     * therefore stores false, and every later one stores true.
     */
    public static boolean hasWoken; // 标识是否已经唤醒过

    /**
     * 加载缓存的唤醒上报数据
     * 
     * @param context 上下文
     * @return 缓存的上报数据JSONArray，如果没有则返回null
     */
    public static JSONArray loadCachedReports(Context context) {
        JSONObject cacheJson;
        // Only the file read is locked; the aggregation below runs after the lock is released.
        // This method does not clear the cache, so the same records are read again until
        // clearCache runs.
        synchronized (StringDecoder.decode("")) {
            cacheJson = FileCache.loadJson(context, StringDecoder.decode(""));
        }
        // A missing or unreadable cache yields null here. It is replaced by an empty object, so
        // the path falls through to the "no records" return below.
        if (cacheJson == null) {
            cacheJson = new JSONObject();
        }
        JSONArray pushRecords = cacheJson.optJSONArray((StringDecoder.decode("")));
        // Both an absent array and an empty one return null rather than an empty array.
        if (pushRecords == null || pushRecords.length() == 0) {
            Logger2.verbose((StringDecoder.decode("")), StringDecoder.decode(""));
            return null;
        } else {
            // 汇总上报数据
            return aggregateReports(context,pushRecords);
        }
    }

    /**
     * 汇总上报数据
     *
     * @param context
     * @param pushRecords 原始上报数据数组
     */
    public static JSONArray aggregateReports(Context context, JSONArray pushRecords) {
        try {
            // A null or empty input skips the whole aggregation and is returned unchanged by the
            // final return.
            if (pushRecords != null && pushRecords.length() > 0) {
                // 用于存储汇总数据的map
                Map<String, Map<Integer, Map<String, Integer>>> aggregatedData = new HashMap<>();
                
                // Builds a three-level count: package name, then wake event, then flag key. For
                // example, three records for one package with event 1, two with the flag true and
                // one false, end as that package mapping 1 to {trueKey: 2, falseKey: 1}.
                for (int i = 0; i < pushRecords.length(); i++) {
                    JSONObject record = pushRecords.getJSONObject(i);
                    String actionStr = record.optString(StringDecoder.decode(""));
                    // Records whose action matches neither decoded value are logged and left out
                    // of the counts. Their SDK-params field is still examined below.
                    if (!StringDecoder.decode("").equals(actionStr) && !StringDecoder.decode("").equals(actionStr)) {
                        Logger2.warn((StringDecoder.decode("")), StringDecoder.decode("") + actionStr);
                    } else {
                        String packageName = record.optString(StringDecoder.decode(""));
                        boolean ug = record.optBoolean(StringDecoder.decode(""));

                        // The boolean flag is turned into one of two decoded map keys. These keys
                        // are later read back when building the per-event string.
                        String ugKey = (ug ? StringDecoder.decode("") : StringDecoder.decode(""));
                        int wakeEvent = record.optInt(StringDecoder.decode(""));

                        // 汇总键：包名
                        String wakenPackageNameKey = packageName;

                        // A missing package creates both inner maps with a count of 1. An existing
                        // package either increments the count for that event and flag key, or adds
                        // a new event entry starting at 1.
                        if (aggregatedData.containsKey(wakenPackageNameKey)) {
                            Map<Integer, Map<String, Integer>> wakenDateDataMap = aggregatedData.get(wakenPackageNameKey);
                            if (wakenDateDataMap.containsKey(wakeEvent)) {
                                // 如果已存在相同包名和唤醒事件，则累加计数
                                Map<String, Integer> wakeEvenDateDataMap = wakenDateDataMap.get(wakeEvent);
                                wakeEvenDateDataMap.put(ugKey, wakeEvenDateDataMap.containsKey(ugKey)? (wakeEvenDateDataMap.get(ugKey) + 1) : 1);
                            } else {
                                // 如果该包名下不存在相同唤醒事件，则新建计数
                                Map<String, Integer> wakeEvenDateDataMap = new HashMap<>();
                                wakeEvenDateDataMap.put(ugKey, 1);
                                wakenDateDataMap.put(wakeEvent, wakeEvenDateDataMap);
                            }
                            aggregatedData.put(wakenPackageNameKey, wakenDateDataMap);
                        } else {
                            // 创建新的记录
                            Map<String, Integer> wakeEvenDateDataMap = new HashMap<>();
                            wakeEvenDateDataMap.put(ugKey, 1);

                            Map<Integer, Map<String, Integer>> wakenDateDataMap = new HashMap<>();
                            wakenDateDataMap.put(wakeEvent, wakeEvenDateDataMap);
                            aggregatedData.put(wakenPackageNameKey, wakenDateDataMap);
                        }
                    }

                    // A record can also carry a JSON string of SDK parameters. Any push action
                    // found in it is stored again through saveReport, which appends to the cache
                    // file while this loop is still running.
                    String sdkParams = record.optString(StringDecoder.decode(""));

                    Logger2.verbose((StringDecoder.decode("")), StringDecoder.decode("") + sdkParams);
                    if (!TextUtils.isEmpty(sdkParams)) {
                        // A malformed parameter string throws here and is caught by the outer
                        // catch. One bad record makes the whole method return null.
                        JSONObject jsonObject = new JSONObject(sdkParams);
                        String pushAction = jsonObject.optString(StringDecoder.decode(""));
                        if(!TextUtils.isEmpty(pushAction)){
                            WakeReporter.saveReport(context,pushAction);
                        }
                    }

                }
                
                // 构建汇总后的上报数据
                JSONArray aggregatedReports = new JSONArray();
                JSONObject aggregatedReport = new JSONObject();
                
                JSONArray wakeInfoArray = new JSONArray();


                // Produces one JSON object per package, holding the package name and an array with
                // one string for each wake event counted under it.
                for (Map.Entry<String, Map<Integer, Map<String, Integer>>> entry : aggregatedData.entrySet()) {
                    JSONObject wakeInfoObject = new JSONObject();
                    wakeInfoObject.put(StringDecoder.decode(""), entry.getKey());
                    Logger2.verbose((StringDecoder.decode("")), StringDecoder.decode("") + entry.getKey());
                    Map<Integer, Map<String, Integer>> wakenData = entry.getValue();
                    Iterator<Map.Entry<Integer, Map<String, Integer>>> wakenDataIt = wakenData.entrySet().iterator();

                    JSONArray _wakenDataArray = new JSONArray();

                    while (wakenDataIt.hasNext()){
                        Map.Entry<Integer, Map<String, Integer>> wakenDataItEntry = wakenDataIt.next();
                        int wakenEvent = wakenDataItEntry.getKey();
                        Logger2.verbose((StringDecoder.decode("")), StringDecoder.decode("") + wakenEvent);
                        Map<String, Integer> startCountData = wakenDataItEntry.getValue();

                        Logger2.verbose((StringDecoder.decode("")), StringDecoder.decode("") + startCountData);

                        // Counts default to 0 when a flag key never occurred for this event. So an
                        // event seen only with one flag value still yields both numbers.
                        int _ug_success = 0;
                        if (startCountData.containsKey(StringDecoder.decode(""))) {
                            _ug_success = startCountData.get(StringDecoder.decode(""));
                        }

                        int _ug_fail = 0;
                        if (startCountData.containsKey(StringDecoder.decode(""))) {
                            _ug_fail = startCountData.get(StringDecoder.decode(""));
                        }

                        // With counts 2 and 1 the total is 3. The string joins the event, 3, 2 and
                        // 1 with decoded separators between them.
                        int _total = _ug_success + _ug_fail;
                        String _wakenDataStr = wakenEvent + StringDecoder.decode("") + _total + StringDecoder.decode("") + _ug_success + StringDecoder.decode("") + _ug_fail;
                        _wakenDataArray.put(_wakenDataStr);
                    }
                    wakeInfoObject.put(StringDecoder.decode(""),_wakenDataArray);

                    wakeInfoArray.put(wakeInfoObject);
                }

                // All package entries go into a single report object, which also carries the
                // install time and a fixed decoded value. The result array therefore holds at most
                // one element.
                if (wakeInfoArray.length() > 0) {
                    aggregatedReport.put(StringDecoder.decode(""), wakeInfoArray);
                    aggregatedReport.put(StringDecoder.decode(""), SdkUtils.getInstallTime(context));
                    aggregatedReport.put(StringDecoder.decode(""), StringDecoder.decode(""));

                    aggregatedReports.put(aggregatedReport);

                }
                // When no record passed the action check, the counts are empty and this test
                // fails.
                if (aggregatedReports.length() > 0) {
                    return aggregatedReports;
                }

            }
            // Reached for null, empty, or fully filtered input, and returns the raw records as
            // given.
            return pushRecords;
        } catch (Throwable th) {
            Logger2.error((StringDecoder.decode("")), StringDecoder.decode("") + th.getMessage());
        }

        // Only reached after an exception, including JSON parse errors from record parameters.
        return null;
    }

    /**
     * 构建唤醒信息对象
     *
     * @param packageName 包名
     * @param wakeEvent 唤醒事件
     * @param ug 是否已唤醒过
     * @return 唤醒信息对象，失败则返回null
     */
    private static JSONObject buildWakeInfo(String packageName, int wakeEvent, boolean ug) {
        // Any failure while filling the object returns null, and reportWakeInternal then stops
        // without caching.
        try {
            String safePackageName = packageName != null ? packageName : "";
            JSONObject wakeInfoJson = new JSONObject();
            wakeInfoJson.put(StringDecoder.decode(""), wakeEvent);
            wakeInfoJson.put(StringDecoder.decode(""), safePackageName);
            wakeInfoJson.put(StringDecoder.decode(""), ug);
            return wakeInfoJson;
        } catch (Throwable th) {
            Logger2.warn((StringDecoder.decode("")),StringDecoder.decode("") + th.getMessage());
            return null;
        }
    }

    /**
     * 通知唤醒接收器
     * 
     * @param context 上下文
     */
    private static void notifyWakeReceiver(Context context, int wakeEvent) {
        // A null context returns without notifying, and the cached receiver field is left
        // untouched.
        if (context == null) {
            Logger2.warn((StringDecoder.decode("")), StringDecoder.decode(""));
            return;
        }
        
        // Assigning the lookup result to the static field is what makes later lookups return
        // early.
        wakedReceiver = findWakedReceiver(context);

        if (wakedReceiver == null) {
            Logger2.warn((StringDecoder.decode("")), StringDecoder.decode(""));
            return;
        }
        // The receiver gets the context and the wake event in one map, under two decoded keys.
        HashMap<String, Object> hashMap = new HashMap<>(2);
        hashMap.put(StringDecoder.decode(""), context);
        hashMap.put(StringDecoder.decode(""), wakeEvent);
        wakedReceiver.onWakeMap(hashMap);
    }

    /**
     * 上报唤醒事件
     *
     * @param context 上下文
     * @param wakeEvent 唤醒事件
     * @param bundle 包含包名等信息的Bundle
     */
    public static void reportWake(Context context,final Bundle bundle,final int wakeEvent) {
        try {
            Logger2.verbose((StringDecoder.decode("")), StringDecoder.decode(""));
            // The receiver is notified synchronously on the caller's thread, before the record is
            // built and cached on the worker.
            notifyWakeReceiver(context,wakeEvent);
            // 在工作线程中处理上报逻辑
            SdkUtils.runOnWorker(new SafeRunnable() {
                @Override
                public void execute() {
                    handleWake(context,bundle,wakeEvent);
                }
            });

            // Runs right after the worker task is queued, without waiting for it to finish, so it
            // may run before the new record reaches the cache.
            EventReporter.reportWithThrottle(context,2);


        } catch (Throwable th) {
            Logger2.verbose((StringDecoder.decode("")), StringDecoder.decode("") + th.getLocalizedMessage());
        }
    }

    /**
     * 保存唤醒上报数据
     *
     * @param context 上下文
     * @param pushAction 推送Action
     */
    public static void saveReport(Context context, String pushAction) {
        // A null context or empty action is ignored silently, without logging.
        if (context == null || TextUtils.isEmpty(pushAction)) return;
        try {
            // The stored record holds only the push action under one decoded key. It carries no
            // package name, wake event or flag.
            JSONObject reportParams = new JSONObject();
            reportParams.put(StringDecoder.decode(""),pushAction);
            // The cache is loaded, appended to and written back under the lock. This way
            // concurrent appends from saveReport and cacheReport, which share the lock, do not
            // overwrite each other.
            synchronized (StringDecoder.decode("")) {
                JSONObject cacheJson = FileCache.loadJson(context, StringDecoder.decode(""));
                if (cacheJson == null) {
                    cacheJson = new JSONObject();
                }
                JSONArray pushRecords = cacheJson.optJSONArray((StringDecoder.decode("")));
                if (pushRecords == null) {
                    pushRecords = new JSONArray();
                }
                pushRecords.put(reportParams);
                cacheJson.put(StringDecoder.decode(""), pushRecords);
                FileCache.writeJson(context, StringDecoder.decode(""), cacheJson);
                Logger2.verbose((StringDecoder.decode("")), StringDecoder.decode("") + pushAction + StringDecoder.decode(""));
            }
        } catch (Throwable th) {
            Logger2.warn((StringDecoder.decode("")),StringDecoder.decode("") + th.getMessage());
        }
    }

    /**
     * 添加唤醒上报记录到缓存
     *
     * @param context 上下文
     * @param wakeInfoJson 唤醒信息JSON对象
     */
    private static void cacheReport(Context context, JSONObject wakeInfoJson) {
        // Also guards against the null that buildWakeInfo returns on failure.
        if (wakeInfoJson == null) {
            return;
        }

        try {
            Logger2.verbose((StringDecoder.decode("")), StringDecoder.decode("") + wakeInfoJson.toString());

            // The caller's object is modified in place, gaining the install time and a fixed
            // decoded value before it is stored.
            wakeInfoJson.put(StringDecoder.decode(""), SdkUtils.getInstallTime(context));
            wakeInfoJson.put(StringDecoder.decode(""), StringDecoder.decode(""));
            // Same load-append-write sequence and lock as saveReport, appending to the same array
            // of the same file.
            synchronized (StringDecoder.decode("")) {
                JSONObject cacheJson = FileCache.loadJson(context, StringDecoder.decode(""));
                if (cacheJson == null) {
                    cacheJson = new JSONObject();
                }
                JSONArray pushRecords = cacheJson.optJSONArray((StringDecoder.decode("")));
                if (pushRecords == null) {
                    pushRecords = new JSONArray();
                }
                pushRecords.put(wakeInfoJson);
                cacheJson.put(StringDecoder.decode(""), pushRecords);
                FileCache.writeJson(context, StringDecoder.decode(""), cacheJson);
            }
            
        } catch (Throwable tr) {
            Logger2.warn((StringDecoder.decode("")), StringDecoder.decode("") + tr.getMessage());
        }
    }

    /**
     * 清除缓存
     * 
     * @param context 上下文
     */
    public static void clearCache(Context context) {
        synchronized (StringDecoder.decode("")) {
            // Writing a null string replaces the whole cache file, so records from both saveReport
            // and cacheReport are removed.
            FileCache.writeFile(context, StringDecoder.decode(""), (String) null);
        }
    }

    /**
     * Public entry that goes straight to reportWakeInternal; reportWake runs it on a worker
     * thread.
     */
    public static void handleWake(Context context, final Bundle bundle, final int wakeEvent) {
        reportWakeInternal(context, bundle, wakeEvent);
    }

    /**
     * 查找唤醒接收器
     *
     * @param context 上下文
     * @return WakedResultReceiver实例，如果未找到则返回null
     */
    private static WakedResultReceiver findWakedReceiver(Context context) {
        // This method does not store what it finds; the early return works only because
        // notifyWakeReceiver keeps the result.
        if (wakedReceiver != null) {
            return wakedReceiver;
        }

        try {

            // A null receivers array in the returned info throws inside this try. It is caught
            // below and the method returns null.
            PackageInfo packageInfo = DeviceInfo.getPackageInfo3(context, 0);
            if (packageInfo == null) {
                return null;
            }
            ActivityInfo[] activityInfos = packageInfo.receivers;
            for (ActivityInfo activityInfo : activityInfos) {
                try {
                    // Loading with initialize set to false checks the type without running the
                    // class's static initializers. Classes that cannot be loaded are skipped by
                    // the empty catch.
                    Class<?> cls = Class.forName(activityInfo.name, false, WakedResultReceiver.class.getClassLoader());
                    if (WakedResultReceiver.class.isAssignableFrom(cls)) {
                        // The first matching class wins. It is loaded again, this time with
                        // initialization, and built with its no-argument constructor; if that
                        // fails, the loop moves on to the next receiver.
                        return (WakedResultReceiver) Class.forName(activityInfo.name).newInstance();
                    } else {
                        continue;
                    }
                } catch (Throwable th2) {
                }
            }

        } catch (Throwable th3) {
            Logger2.warn((StringDecoder.decode("")), StringDecoder.decode("") + th3.getMessage());
        }
        return null;
    }

    /**
     * 记录唤醒事件到缓存
     * @param context 上下文
     * @param bundle bundle数据
     */
    private static void reportWakeInternal(Context context, Bundle bundle, int wakeEvent) {
        // A null bundle or disabled upload config returns before hasWoken is touched, so such
        // calls do not count as the first wake.
        if (bundle == null) {
            Logger2.warn((StringDecoder.decode("")), StringDecoder.decode(""));
            return;
        }

        if (!ConfigHelper.loadConfig(context).enableUpload){
            Logger2.warn((StringDecoder.decode("")), StringDecoder.decode(""));
            return;
        }
        String packageName = null;

        // A failure reading the package name is swallowed, and an empty name is recorded instead.
        try {
            packageName = bundle.getString(StringDecoder.decode(""));
        } catch (Throwable th) {
        }

        // 构建唤醒信息
        JSONObject wakeInfoJson = buildWakeInfo(packageName == null ? "" : packageName,wakeEvent,hasWoken);
        // Set even when buildWakeInfo failed. After the first attempt, every record stores true.
        hasWoken = true;

        if (wakeInfoJson == null) {
            return;
        }

        // The push action is optional. When it is empty or cannot be read, the record is still
        // cached without it.
        try{
            String sdkPushAction = bundle.getString(StringDecoder.decode(""));

            if(!TextUtils.isEmpty(sdkPushAction)){
                wakeInfoJson.put(StringDecoder.decode(""),sdkPushAction);
            }
        }catch (Throwable th){
            Logger2.warn((StringDecoder.decode("")),StringDecoder.decode("") + th.getMessage());
        }

        // The record is only appended to the cache here; it is sent later through
        // loadCachedReports and aggregateReports.
        cacheReport(context, wakeInfoJson);

    }


}
