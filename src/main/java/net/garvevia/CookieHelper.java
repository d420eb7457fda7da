/*
 * Wraps the platform WebView CookieManager in static synchronized methods and keeps data in the
 * default SharedPreferences. init sets up the manager and prefs, then queues a CookieLoadTask that
 * rebuilds the shared CookieInfo from the stored record. getCookie and setCookie start init lazily
 * through ensureInitialized. Each cookie read queues a CookieMonitorTask that checks the result
 * against CookieInfo. Response cookie headers are written to the manager and also queued to
 * CookieParseTask, which refreshes and saves CookieInfo. init, getCookie, setCookie and
 * setCookiesFromHeaders return early when NetworkConfig.isNotifyEnabled() is false.
 */
package net.garvevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import anet.channel.thread.ThreadPoolExecutorFactory;
import anet.channel.util.ALog;

import app.network.config.NetworkConfig;

import core.util.strings.StringDecoder;

import net.rentarex.init.NetworkInit;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie助手类，负责Cookie的获取、保存、设置和监控
 *
 */
public class CookieHelper {
    /** 日志标签 */
    public static final String TAG = StringDecoder.decode("");
    /** CookieManager实例 */
    private static CookieManager cookieManager;
    /** SharedPreferences实例 */
    private static SharedPreferences prefs;
    /** 是否已初始化标志 */
    private static volatile boolean initialized = false;
    /** Cookie信息实例 */
    private static CookieInfo cookieInfo;
    /** Cookie是否启用标志 */
    private static boolean cookieEnabled = true;

    /**
     * Returns null until init has assigned prefs, so CookieLoadTask and other callers see nothing
     * stored before initialization.
     */
    private static String readStoredCookie() {
        if (prefs == null)
            return null;
        String result;
        result = prefs.getString(StringDecoder.decode(""), null);
        return result;
    }

    /**
     * 初始化CookieHelper
     * @param context 应用上下文
     */
    public static synchronized void init(Context context) {
        if (!NetworkConfig.isNotifyEnabled()) {
            return;
        }
        // The flag is set at the end even when setup threw, so a failed init is not retried and
        // cookieEnabled stays false.
        if (initialized) {
            return;
        }
        try {
            long start = System.currentTimeMillis();
            // Below API 21 the CookieSyncManager must exist before the CookieManager is used, and
            // expired cookies are removed by hand; newer levels skip both steps.
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(context);
            }

            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            if (Build.VERSION.SDK_INT < 21) {
                cookieManager.removeExpiredCookie();
            }

            // prefs must be assigned before scheduleLoad, because the load task reads them through
            // getStoredCookie and the CookieInfo constructor.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            scheduleLoad();
            // Logs the setup time in milliseconds, measured from start.
            ALog.e(TAG, StringDecoder.decode(""), null, StringDecoder.decode(""), (System.currentTimeMillis() - start));
        } catch (Throwable tx) {
            // Any setup failure turns off cookie access for the rest of the process, so getCookie
            // and setCookie then skip the manager.
            cookieEnabled = false;
            ALog.e(TAG, StringDecoder.decode(""), null, tx);
        }
        initialized = true;
    }

    public static String getStoredCookie() {
        String result;
        result = readStoredCookie();
        return result;
    }

    /**
     * 获取指定URL对应的Cookie
     * @param url 目标URL
     * @return Cookie字符串
     */
    public static synchronized String getCookie(String url) {
        if (!NetworkConfig.isNotifyEnabled()) {
            return null;
        }
        String cookieString = null;
        // ensureInitialized may run init itself, and cookieEnabled is checked afterwards because
        // that init can clear it.
        if (ensureInitialized() && cookieEnabled) {
            try {
                // On failure the error is logged and cookieString stays null.
                cookieString = cookieManager.getCookie(url);
            } catch (Throwable tx) {
                ALog.e(TAG, StringDecoder.decode("") + url, null, tx);
            }
            
            // The monitor is queued even for a null result, and CookieMonitorTask ignores empty
            // strings.
            scheduleMonitor(url, cookieString);
        }
        return cookieString;
    }

    /**
     * Null values are ignored, and nothing is written before init assigns prefs.
     */
    public static void saveStoredCookie(String value) {
        if (value == null)
            return;
        if (prefs != null) {
            // apply() commits to memory at once and writes to disk in the background.
            prefs.edit().putString(StringDecoder.decode(""), value).apply();
        }
    }

    public static synchronized void setCookie(String url, String value) {
        if (!NetworkConfig.isNotifyEnabled()) {
            return;
        }
        if (ensureInitialized() && cookieEnabled) {
            try {
                cookieManager.setCookie(url, value);
                // Makes the new cookie persistent: below API 21 through CookieSyncManager.sync,
                // otherwise through CookieManager.flush.
                if (Build.VERSION.SDK_INT < 21) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    cookieManager.flush();
                }
            } catch (Throwable tx) {
                // the cookie value itself is not logged
                ALog.e(TAG, StringDecoder.decode(""), null, tx, StringDecoder.decode(""), url);
            }
        }
    }

    private static void scheduleMonitor(String url, String cookieString) {
        ThreadPoolExecutorFactory.submitCookieMonitor(new CookieMonitorTask(url, cookieString));
    }

    private static void scheduleParse(String value) {
        ThreadPoolExecutorFactory.submitCookieMonitor(new CookieParseTask(value));
    }

    /**
     * 从HTTP响应头中设置Cookie
     * @param url 请求URL
     * @param headers HTTP响应头
     */
    public static void setCookiesFromHeaders(String url, Map<String, List<String>> headers) {
        if (!NetworkConfig.isNotifyEnabled()) {
            return;
        }
        // Either argument being null makes the call a no-op.
        if (url == null || headers == null) {
            return;
        }
        
        try {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                // Header names are compared case-insensitively against two decoded names. Every
                // value of a matching header is first stored in the manager and then queued for
                // parsing into CookieInfo.
                if (key != null && (key.equalsIgnoreCase(StringDecoder.decode("")) || key.equalsIgnoreCase(StringDecoder.decode("")))) {
                    for (String value : entry.getValue()) {
                        // setCookie is synchronized, so the class lock is taken once for each
                        // header value.
                        setCookie(url, value);
                        scheduleParse(value);
                    }
                }
            }
        } catch (Exception e) {
            // the headers carry cookie values and are not logged
            ALog.e(TAG, StringDecoder.decode(""), null, e, StringDecoder.decode(""), url);
        }
    }

    /**
     * Null until CookieLoadTask or a caller sets it, and both worker tasks return early in that
     * case.
     */
    public static CookieInfo getCookieInfo() {
        return cookieInfo;
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Returns the value just stored, so callers can chain the assignment.
     */
    public static CookieInfo setCookieInfo(CookieInfo value) {
        cookieInfo = value;
        return cookieInfo;
    }

    private static void scheduleLoad() {
        ThreadPoolExecutorFactory.submitCookieMonitor(new CookieLoadTask());
    }

    /**
     * Uses NetworkInit's application context if one exists. Without it, or when init returns
     * early, the result stays false and callers skip cookie work.
     */
    private static boolean ensureInitialized() {
        if (!initialized) {
            if (NetworkInit.getAppContext() != null) {
                init(NetworkInit.getAppContext());
            }
        }
        return initialized;
    }

    /**
     * Cookie信息类，用于存储和管理Cookie数据
     */
    public static class CookieInfo {
        /** Cookie名称 */
        public String name;
        /** Cookie字符串表示 */
        public String cookieText;
        /** Set-Cookie响应头原始值 */
        public String setCookieHeader;
        /** Cookie存储时间戳 */
        public long timestamp;
        /** Cookie所属域名 */
        public String domain;

        /**
         * 构造函数，从持久化存储中加载Cookie信息
         * @param name Cookie名称
         */
        public CookieInfo(String name) {
            this.name = name;
            // Reads the JSON record written by save(). It relies on init having set prefs.
            String json = getPrefs().getString(StringDecoder.decode(""), null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Fields load only when the stored name equals this name; otherwise they keep
                    // their defaults (null and 0).
                    if (!TextUtils.isEmpty(this.name) && this.name.equals(jsonObject.getString(StringDecoder.decode("")))) {
                        // The age limit is 86,400,000 ms. A record saved 90,000,000 ms ago fails
                        // the check, so its key is removed and the text, header and domain stay
                        // null.
                        this.timestamp = jsonObject.getLong(StringDecoder.decode(""));
                        // 仅当 cookie 保存时间小于 1 天时才加载
                        if ((System.currentTimeMillis() - this.timestamp) < 24 * 60 * 60 * 1000) {
                            this.cookieText = jsonObject.getString(StringDecoder.decode(""));
                            this.setCookieHeader = jsonObject.getString(StringDecoder.decode(""));
                            this.domain = jsonObject.getString(StringDecoder.decode(""));
                        } else {
                            // 清除存储中的旧 cookie
                            this.timestamp = 0;
                            getPrefs().edit().remove(StringDecoder.decode("")).apply();
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key ends loading here, and any fields already
                    // read keep their values.
                    ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
                }
            }
        }

        /**
         * 将Cookie信息保存到持久化存储
         */
        public void save() {
            try {
                JSONObject cookieJson = new JSONObject();
                cookieJson.put(StringDecoder.decode(""), name);
                cookieJson.put(StringDecoder.decode(""), cookieText);
                cookieJson.put(StringDecoder.decode(""), setCookieHeader);
                // The timestamp is refreshed on every save, so the one-day age check counts from
                // the latest save.
                timestamp = System.currentTimeMillis();
                cookieJson.put(StringDecoder.decode(""), timestamp);
                cookieJson.put(StringDecoder.decode(""), domain);

                // The whole record is stored as one JSON string under a single key, and it is the
                // same key the constructor reads.
                getPrefs().edit().putString(StringDecoder.decode(""), cookieJson.toString()).apply();
            } catch (Exception e) {
                // Any failure while building or storing the record is logged, and the earlier
                // stored record stays unchanged.
                ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), null, e);
            }
        }
    }
}
