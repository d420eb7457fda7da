/*
 * Keeps a process-wide record of request statistics that are still in progress, and appends each
 * finished one to a cache file. Each cache call builds a CacheTask subclass, stores it in the
 * concurrent map under its task key and returns that key. The matching update call removes the
 * task by key, records the outcome and hands it to persistTask. init runs first: it fixes the
 * context and reads the stored flag, then either schedules loadCache to send and clear the earlier
 * file or deletes it. File reads and writes go through JCoreManager.onEvent and are serialized on
 * the class lock.
 */
package cn.jiguang.cache2;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.report.CacheTask;
import cn.jiguang.stat2.SimpleStat;
import cn.jiguang.stat2.ErrorStat;
import cn.jiguang.stat2.FullStat;
import cn.jiguang.stat2.RetryStat;
import cn.jiguang.stat2.SessionStat;
import cn.jiguang.stat2.HttpStat;
import cn.jiguang.stat2.PayloadStat;
import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.log3.Logger2;
import cn.jiguang.net.HttpRequest;
import cn.jiguang.net.HttpResponse;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.util2.DeviceInfo;

import codec.codec.decoder.StringDecoder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestCacheManager {


    /**
     * Application context set by the first init call; it stays null until then, and init tests it
     * so that its body runs only once.
     */
    private Context context;
    /**
     * In-memory copy of the persisted preference; false until init reads it, and changed
     * afterwards only by setEnabled.
     */
    private AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Pending tasks between a cache call and its update call; it exists only while enabled, and
     * setEnabled replaces it with an empty map or null, dropping pending tasks.
     */
    private ConcurrentHashMap<String, CacheTask> cache;
    /**
     * volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile RequestCacheManager instance;
    /**
     * Base name of the cache file; init appends the process-name suffix once, so each process of
     * the app uses its own file.
     */
    private String cacheFileName = StringDecoder.decode("");

    private RequestCacheManager() {

    }

    /**
     * Second null check inside the lock stops two racing threads from each creating an instance.
     */
    public static RequestCacheManager getInstance() {
        if (instance == null) {
            synchronized (RequestCacheManager.class) {
                if (instance == null) {
                    instance = new RequestCacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the cache file by passing its name to onEvent; returns null when the result is not a
     * JSONObject or the call throws, and callers treat that as no cached data.
     */
    private JSONObject queryCacheData() {
        try {
            Object o = JCoreManager.onEvent(context, StringDecoder.decode(""), 42, null, null, cacheFileName);
            if (o instanceof JSONObject) {
                JSONObject result = (JSONObject) o;
                return result;
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return null;
    }

    /**
     * The HTTP entry points call this, so they run init with the caller's context and work even
     * before any explicit init.
     */
    private boolean checkEnabled(Context context) {
        init(context);
        return enabled.get();
    }

    /**
     * True only when onEvent returns Boolean true; loadCache passes null here to clear the file.
     */
    private boolean writeCache(JSONObject data) {
        boolean result = false;
        try {
            Object o = JCoreManager.onEvent(context, StringDecoder.decode(""), 41, null, null, cacheFileName, data);
            if (o instanceof Boolean) {
                result = (boolean) o;
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return result;
    }

    /**
     * 在后台线程中将任务的JSON追加到缓存数据中
     */
    private void persistTask(CacheTask task) {
        TaskExecutor.execute(StringDecoder.decode(""), new TaskCallback() {
            @Override
            public void execute() {
                try {
                    // The lock makes read-append-write atomic against other persistTask runs,
                    // loadCache and setEnabled; without it two tasks could read the same array and
                    // one append would be lost.
                    synchronized (RequestCacheManager.class) {
                        JSONObject taskJson = task.toJson();
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + taskJson);
                        JSONObject cacheData = readCacheData(RequestCacheManager.this);
                        JSONArray tasks = null;
                        // Reuses the stored array when the file already has that key; otherwise
                        // seeds a new object with one fixed string field and an empty array.
                        if (cacheData != null && cacheData.has(StringDecoder.decode(""))) {
                            tasks = cacheData.optJSONArray(StringDecoder.decode(""));
                        } else {
                            cacheData = new JSONObject();
                            cacheData.put(StringDecoder.decode(""), StringDecoder.decode(""));
                            tasks = new JSONArray();
                        }
                        tasks.put(taskJson);
                        // Puts the array back under its key, which the new-object path needs and
                        // which is harmless when the array was reused.
                        cacheData.put(StringDecoder.decode(""), tasks);
                        //写入文件
                        writeCacheData(RequestCacheManager.this, cacheData);
                    }
                } catch (Throwable e) {
                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                }
            }
        });
    }

    /**
     * Scheduled only by init when enabled: if the file holds the expected key, it adds common info
     * via ReportHelper, passes the result to onEvent, then clears the file.
     */
    private void loadCache() {
        TaskExecutor.execute(StringDecoder.decode(""), new TaskCallback() {
            @Override
            public void execute() {
                try {
                    synchronized (RequestCacheManager.class) { //确保当前只有一个线程写文件
                        JSONObject fileData = readCacheData(RequestCacheManager.this);
                        if (fileData != null) {
                            if (fileData.has(StringDecoder.decode(""))) {
                                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                                JSONObject cacheData = ReportHelper.fillCommonInfo(getContext(RequestCacheManager.this), fileData, StringDecoder.decode(""));
                                JCoreManager.onEvent(getContext(RequestCacheManager.this), StringDecoder.decode(""), 39, null, null, cacheData);
                                //清除文件
                                if (!writeCacheData(RequestCacheManager.this, null)) {
                                    getContext(RequestCacheManager.this).deleteFile(getCacheFileName(RequestCacheManager.this));
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                }
            }
        });
    }

    /**
     * Static forwarders used from the anonymous TaskCallback classes to reach this instance's
     * private members.
     */
    public static JSONObject readCacheData(RequestCacheManager instance) {
        return instance.queryCacheData();
    }

    public static boolean writeCacheData(RequestCacheManager instance, JSONObject data) {
        return instance.writeCache(data);
    }

    public static Context getContext(RequestCacheManager instance) {
        return instance.context;
    }

    public static String getCacheFileName(RequestCacheManager instance) {
        return instance.cacheFileName;
    }

    /**
     * The outer null check skips the lock after the first call; the inner check stops a thread
     * that waited on the lock from running setup a second time. ctx must be non-null on the first
     * call.
     */
    public void init(Context ctx) {
        if (context == null) {
            synchronized (RequestCacheManager.class) {
                if (context != null) {
                    return;
                }
                this.context = ctx.getApplicationContext();
                // Reads the persisted flag so the enabled state survives restarts.
                enabled.set(PreferenceStore.getValue(ctx, ConfigItem.booleanFalseAltThree()));
                // Strips the package name from the process name, so a process named "com.x:push"
                // in package "com.x" adds ":push", and the main process adds nothing.
                cacheFileName += (DeviceInfo.getProcessName(this.context).replace(this.context.getPackageName(), ""));
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + enabled.get());
                if (enabled.get()) {
                    cache = new ConcurrentHashMap<String, CacheTask>();
                    loadCache();
                } else {
                    // With caching off, a file left by an earlier enabled run is deleted instead
                    // of sent.
                    this.context.deleteFile(cacheFileName);
                }
            }
        }
    }

    /**
     * init runs first so that context and the stored flag are loaded before the comparison; an
     * unchanged value does nothing, so repeat calls keep the pending map.
     */
    public void setEnabled(Context ctx, boolean enable) {
        init(ctx);
        synchronized (RequestCacheManager.class) { //确保当前只有一个线程写文件
            if (enabled.get() != enable) {
                enabled.set(enable);
                // Persists the new value so the next init starts in the same state.
                PreferenceStore.putAll(this.context, ConfigItem.booleanFalseAltThree().setValue(enable));
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + enabled.get());
                if (enabled.get()) { //打开缓存
                    // Enabling starts an empty map but does not run loadCache; disabling drops the
                    // map with its pending tasks, and the file stays until an init runs with
                    // caching off.
                    cache = new ConcurrentHashMap<String, CacheTask>();
                } else { //关闭缓存
                    cache = null;
                }
            }
        }
    }

    /**
     * Returns the new task's key, or "" when disabled or on failure, and updateHttpResponse
     * ignores an empty key.
     */
    public String cacheHttpRequest(Context ctx, HttpRequest request, boolean originHttpRequest) {
        String key = "";
        try {
            if (!checkEnabled(ctx)) {
                return key;
            }
            HttpStat cacheTask = new HttpStat(context);
            cacheTask.recordRequest(request, originHttpRequest);
            key = cacheTask.getTaskKey();
            cache.put(key, cacheTask);
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return key;
    }

    public void updateHttpResponse(Context ctx, String key, HttpResponse response) {
        try {
            if (!checkEnabled(ctx)) {
                return;
            }
            if (TextUtils.isEmpty(key)) {
                return;
            }
            // Removing by key means a second update with the same key finds nothing; a task of
            // another type is removed and dropped without being saved.
            CacheTask task = cache.remove(key);
            if (task != null && task instanceof HttpStat) {
                ((HttpStat) task).recordResponse(response);
                persistTask(task);
            }
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Unlike the HTTP pair, this and the later entry points read the flag without calling init, so
     * before init they return "" and record nothing.
     */
    public String cacheStringRequest(String tag) {
        String key = "";
        try {
            if (!enabled.get()) {
                return key;
            }
            SimpleStat cacheTask = new SimpleStat(context);
            cacheTask.startWithDetail(tag);
            key = cacheTask.getTaskKey();
            cache.put(key, cacheTask);
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return key;
    }

    /**
     * Same remove, record and persist path as updateHttpResponse, limited to SimpleStat tasks.
     */
    public void updateStringRequest(String key, int state) {
        try {
            if (!enabled.get()) {
                return;
            }
            if (TextUtils.isEmpty(key)) {
                return;
            }
            CacheTask task = cache.remove(key);
            if (task != null && task instanceof SimpleStat) {
                ((SimpleStat) task).endWithNetType(state);
                persistTask(task);
            }
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * The returned key belongs with updateIntRequest, which accepts only ErrorStat tasks.
     */
    public String cacheIntRequest(String tag, int serviceNum) {
        String key = "";
        try {
            if (!enabled.get()) {
                return key;
            }
            ErrorStat cacheTask = new ErrorStat(context);
            cacheTask.startWithSize(tag, serviceNum);
            key = cacheTask.getTaskKey();
            cache.put(key, cacheTask);
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return key;
    }

    public void updateIntRequest(String key, int state) {
        try {
            if (!enabled.get()) {
                return;
            }
            if (TextUtils.isEmpty(key)) {
                return;
            }
            CacheTask task = cache.remove(key);
            if (task != null && task instanceof ErrorStat) {
                ((ErrorStat) task).endWithNetType(state);
                persistTask(task);
            }
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    public String cacheTimedRequest(String tag, int serviceNum, int mode) {
        String key = "";
        try {
            if (!enabled.get()) {
                return key;
            }
            PayloadStat cacheTask = new PayloadStat(context);
            // mode is passed as its decimal string, for example 3 becomes "3".
            cacheTask.startWithLabel(tag, serviceNum, mode + "");
            key = cacheTask.getTaskKey();
            cache.put(key, cacheTask);
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return key;
    }

    public void updateTimedRequest(String key, int state) {
        try {
            if (!enabled.get()) {
                return;
            }
            if (TextUtils.isEmpty(key)) {
                return;
            }
            CacheTask task = cache.remove(key);
            if (task != null && task instanceof PayloadStat) {
                ((PayloadStat) task).endWithNetType(state);
                persistTask(task);
            }
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Same flow with SessionStat; its update step calls endIfSent rather than endWithNetType.
     */
    public String cacheBatchRequest(String tag, int serviceNum, int mode) {
        String key = "";
        try {
            if (!enabled.get()) {
                return key;
            }
            SessionStat cacheTask = new SessionStat(context);
            cacheTask.startWithLabel(tag, serviceNum, mode + "");
            key = cacheTask.getTaskKey();
            cache.put(key, cacheTask);
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return key;
    }

    public void updateBatchRequest(String key, int state) {
        try {
            if (!enabled.get()) {
                return;
            }
            if (TextUtils.isEmpty(key)) {
                return;
            }
            CacheTask task = cache.remove(key);
            if (task != null && task instanceof SessionStat) {
                ((SessionStat) task).endIfSent(state);
                persistTask(task);
            }
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    public String cacheRetryRequest(String tag, int priority, int state) {
        String key = "";
        try {
            if (!enabled.get()) {
                return key;
            }
            RetryStat cacheTask = new RetryStat(context);
            // Here the third argument, state, is the value turned into a string, and priority is
            // passed as an int.
            cacheTask.startWithLabel(tag, priority, state + "");
            key = cacheTask.getTaskKey();
            cache.put(key, cacheTask);
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return key;
    }

    /**
     * Same flow, accepting only RetryStat tasks.
     */
    public void updateRetryRequest(String key, int response) {
        try {
            if (!enabled.get()) {
                return;
            }
            if (TextUtils.isEmpty(key)) {
                return;
            }
            CacheTask task = cache.remove(key);
            if (task != null && task instanceof RetryStat) {
                ((RetryStat) task).endWithNetType(response);
                persistTask(task);
            }
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Records a FullStat in one step and persists it at once with no map entry, so it always
     * returns "" and has no update call.
     */
    public String cacheExtendedRequest(String tag, int serviceNum, int mode, int limit) {
        try {
            if (!enabled.get()) {
                return "";
            }
            FullStat cacheTask = new FullStat(context);
            cacheTask.recordFull(tag, serviceNum, mode + "", limit);
            persistTask(cacheTask);
            //不放入缓存表，直接持久化
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return "";
    }
}
