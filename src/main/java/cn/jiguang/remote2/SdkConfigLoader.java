/*
 * Fetches the remote SDK configuration by posting a JSON info body to one host after another,
 * until one response parses and is saved through RemoteConfig. fetchConfig wraps one shared
 * ConfigTask in a FutureTask and submits it to the task executor, reusing a future that has not
 * finished, so a new fetch starts only after the previous one is done or cancelled. Callers can
 * block for up to 10 seconds. The host order is cached hosts from preferences first, then the
 * default or test hosts.
 */
package cn.jiguang.remote2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.dispatch.Invoker;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log3.Logger2;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.report6.ConfigConstants;
import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.NetworkUtils;

import obfuscated.obfuscated.strings.StringDecoder;

import java.util.LinkedHashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfigLoader {

    /**
     * Created with the Context of the first fetchConfig call and reused by every later fetch.
     */
    private static ConfigTask task;
    /**
     * volatile so the check outside the lock sees the future most recently assigned by another
     * thread.
     */
    private static volatile FutureTask<?> future;
    private static final Object lock = new Object();

    // 执行配置拉取的后台任务
    public static class ConfigTask extends TaskCallback {
        private final Context context;

        private ConfigTask(Context context) {
            this.context = context;
            this.name = StringDecoder.decode("");
        }

        @Override
        public void execute() {
            try {
                // 构建请求体
                String infoJson = getInfoJson(context);
                // 合并缓存的 host 和默认 host
                LinkedHashSet<String> hosts = getCachedHosts(context);
                // LinkedHashSet keeps the cached hosts first and drops duplicates: cached [h1, h2]
                // plus defaults [h2, h3] gives h1, h2, h3.
                hosts.addAll(getHosts());
                Logger2.debug(StringDecoder.decode(""),
                        StringDecoder.decode("") + hosts.toString() + StringDecoder.decode("") + infoJson);

                // 无网络连接时跳过
                if (!DeviceInfo.isNetworkConnected(context)) {
                    Logger2.warn(StringDecoder.decode(""),
                            StringDecoder.decode(""));
                    return;
                }
                // 逐个尝试 host，成功即停
                for (String host : hosts) {
                    if (TextUtils.isEmpty(host)) continue;
                    // Android 9 及以上跳过前缀不符的 host
                    if (Build.VERSION.SDK_INT >= 28 && !host.startsWith(ConfigConstants.tagPrefix)) {
                        Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                        continue;
                    }
                    // The first host whose config is saved ends the loop; a failure moves on to
                    // the next host.
                    if (tryApplyConfig(context, host, infoJson)) {
                        break;
                    }
                }
            } catch (Throwable e) {
                // Throwable ignored
            }
        }
    }

    /**
     * 构建 info 请求体。
     *
     * @return 请求体 JSON 字符串；构建失败时返回已构建的部分内容
     */
    public static String getInfoJson(Context context) {
        return buildInfoJson(context);
    }

    /**
     * 默认配置 host 列表。
     */
    private static final LinkedHashSet<String> defaultHosts = new LinkedHashSet<String>();

    /**
     * Decoded once when the class loads, and added to defaultHosts in the static block below.
     */
    private static final String defaultHost =
            cn.jiguang.dispatch2.StringDecoder.decode(new byte[]{});

    static {
        defaultHosts.add(defaultHost);
    }

    /**
     * 测试环境 host 列表。
     * <p>
     * 为空时 {@link #getHosts()} 返回默认 host 列表。
     */
    private static final LinkedHashSet<String> testHosts = new LinkedHashSet<String>();

    public static LinkedHashSet<String> getHosts() {
        // Test hosts apply only in a test environment and only when there is at least one. The
        // live static set is returned, not a copy, so callers must not modify it.
        if (JConstants.isTestEnv() && !testHosts.isEmpty()) {
            return testHosts;
        }
        return defaultHosts;
    }

    /**
     * 拉取配置入口。
     *
     * @param sync true 表示在当前线程等待配置拉取完成（最多 10 秒）；
     *             false 仅提交异步任务，不等待结果
     */
    public static void fetchConfig(final Context context, boolean sync) {
        if (task == null) {
            task = new ConfigTask(context);
        }

        // The check outside the lock avoids taking the lock while a fetch is in progress; the
        // check inside it stops two threads from both submitting a new future.
        if (future == null || future.isCancelled() || future.isDone()) {
            synchronized (lock) {
                if (future == null || future.isCancelled() || future.isDone()) {
                    try {
                        future = new FutureTask<Object>(task, null);
                        TaskExecutor.execute(StringDecoder.decode(""), future);
                    } catch (Throwable e) {
                        Logger2.warn(StringDecoder.decode(""),
                                StringDecoder.decode("") + e);
                    }
                }
            }
        }

        if (sync) {
            try {
                // Waits at most 10 seconds, and a timeout leaves the task running. If the first
                // submission threw, future is still null here, and the resulting exception is
                // caught by the last handler.
                future.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            } catch (ExecutionException e) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            } catch (TimeoutException e) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            } catch (Throwable e) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            }
        }
    }

    /**
     * 向指定 host 发送 info 请求并应用配置响应。
     *
     * @return true 表示配置应用成功；false 表示请求失败或响应解析失败
     */
    public static boolean tryApplyConfig(Context context, String host, String infoJson) {
        return applyConfig(context, host, infoJson);
    }

    /**
     * 返回 SP 中缓存的 host 列表。
     *
     * @return 缓存的 host 列表；SP 为空时返回空集合
     */
    public static LinkedHashSet getCachedHosts(Context context) {
        return loadCachedHosts(context);
    }

    /**
     * 发送请求，返回码为 0 且响应不为空时解析并保存配置。
     *
     * @param infoJson 请求体 JSON 字符串
     * @return true 表示配置保存成功；否则返回 false
     */
    private static boolean applyConfig(Context context, String host, String infoJson) {
        HttpResult result = HttpSender.postText(host, infoJson, context, true, 3, 2);
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + result.getStatusCode() + StringDecoder.decode("") + host + StringDecoder.decode("") + result.getBody());
        // Only a status code of 0 counts as success; any other code lets the caller try the next
        // host.
        if (result.getStatusCode() != 0) {
            return false;
        }
        // 请求成功，解析响应 JSON
        String data = result.getBody();
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        try {
            // The config is a fixed-named child object of the response; if it is missing, a
            // JSONException is caught and the method returns false.
            JSONObject rstObj = new JSONObject(data).getJSONObject(StringDecoder.decode(""));
            RemoteConfig.getInstance().saveConfig(context, rstObj);
            return true;
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            return false;
        }
    }

    /**
     * 构建 info 请求体，包含网络类型、网络信息、SDK 版本、上次拉取时间、运营商及位置信息。
     *
     * @return 请求体 JSON 字符串；构建失败时返回已构建的部分内容
     */
    private static String buildInfoJson(Context context) {
        // Keys are added one at a time, so an exception returns whatever was added before it.
        JSONObject info = new JSONObject();
        try {
            String src = ReportHelper.getNetworkInfo(context);
            long lastProbeTime = PreferenceStore.getValue(context, ConfigItem.longForced()).longValue();
            int netType = NetworkUtils.getNetworkTypeCode(context);
            String op = NetworkUtils.getNetworkOperator(context);
            info.put(StringDecoder.decode(""), netType);
            info.put(StringDecoder.decode(""), src);
            info.put(StringDecoder.decode(""), SdkBootstrap.sdkVersionName);
            info.put(StringDecoder.decode(""), 0);
            // The last probe time is sent only when the stored value is nonzero.
            if (0 != lastProbeTime) {
                info.put(StringDecoder.decode(""), lastProbeTime);
            }
            if (null != op) {
                info.put(StringDecoder.decode(""), op);
            }
            Object loc = Invoker.invokeSafely(context, StringDecoder.decode(""), null);
            // 200 lies outside both valid ranges, so location is left out unless the Bundle
            // supplies values.
            double lat = 200f;
            double lon = 200f;
            long gpsTime = 0;
            if (loc instanceof Bundle) {
                try {
                    Bundle gps = (Bundle) loc;
                    // Latitude is assigned only after the longitude and time reads have been
                    // tried. If the longitude read fails, lon stays at 200, and the range check
                    // then drops the whole location.
                    double gpsGps = gps.getDouble(StringDecoder.decode(""));
                    try {
                        lon = gps.getDouble(StringDecoder.decode(""));
                        gpsTime = gps.getLong(StringDecoder.decode(""));
                    } catch (Throwable e) {
                    }
                    lat = gpsGps;
                } catch (Throwable e) {
                }
            }
            // The bounds are strict, so exactly ±90 or ±180 is rejected. A Bundle without the keys
            // yields 0.0 from getDouble, and 0.0 passes this check.
            if (lat > -90 && lat < 90 && lon > -180 && lon < 180) {
                try {
                    info.put(StringDecoder.decode(""), lat);
                    info.put(StringDecoder.decode(""), lon);
                    info.put(StringDecoder.decode(""), gpsTime);
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
        }
        return info.toString();
    }

    /**
     * 从 SP 读取缓存的 host 列表。
     *
     * @return 缓存的 host 列表；SP 为空时返回空集合，解析失败时返回已解析的部分
     */
    private static LinkedHashSet<String> loadCachedHosts(Context context) {
        LinkedHashSet<String> list = new LinkedHashSet<String>();
        String cache = PreferenceStore.getValue(context, ConfigItem.stringSyncedPlainAlt());
        // A missing or empty stored value yields an empty set, so only the default or test hosts
        // are tried.
        if (TextUtils.isEmpty(cache)) {
            return list;
        }
        try {
            // A malformed string fails in the JSONArray constructor before any element is added,
            // so the result is then empty. Null entries become empty strings, which ConfigTask
            // skips.
            JSONArray arr = new JSONArray(cache);
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.optString(i));
            }
        } catch (JSONException e) {
        }
        return list;
    }
}
