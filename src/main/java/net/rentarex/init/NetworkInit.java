/*
 * Starts the network stack once per process. init copies identifiers from a parameter map into
 * GlobalAppRuntimeInfo and keeps a copy of the map only while it calls start. start uses a
 * compare-and-set on a static flag, so only the first call with a non-null context stores that
 * context, loads persisted settings, runs a reflective deferred initializer, starts quality
 * monitoring, optionally sets up cookies and initializes SessionCenter. Exceptions are logged
 * rather than thrown.
 */
package net.rentarex.init;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import anet.channel.AwcnConfig;
import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.SessionCenter;
import anet.channel.entity.ENV;
import anet.channel.util.ALog;
import anet.channel.util.Utils;

import app.network.config.NetworkConfig;
import app.net.quality.NetworkQualityMonitor;
import net.garvevia.CookieHelper;
import app.util.text.StringDecoder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Access to network modules.This can be opened multiple times.
 * Use a flag to control the real initialization only once.
 */
public class NetworkInit implements Serializable {

    private final static String logTag = StringDecoder.decode("");

    /**
     * Network environment, online by default
     */
    public static ENV env = ENV.ONLINE;


    /**
     * Set before the setup steps run and never reset, so later calls skip setup and a failure
     * partway through is not retried.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Non-null only during init's call to start; a direct start call passes null to the deferred
     * initializer.
     */
    private static HashMap<String, Object> pendingParams = null;
    /**
     * Null until the first effective start.
     */
    private static Context appContext;

    /**
     * init network module
     *
     * @param application
     * @param paramMap
     */
    public static void init(Application application,
                            HashMap<String, Object> paramMap) {
        try {
            GlobalAppRuntimeInfo.setTtid((String) paramMap
                    .get(StringDecoder.decode("")));
            GlobalAppRuntimeInfo.setUtdid((String) paramMap
                    .get(StringDecoder.decode("")));
            String processName = (String) paramMap.get(StringDecoder
                    .decode(""));
            // Ttid and utdid are set even when absent (null); the process name only when
            // non-empty.
            if (!TextUtils.isEmpty(processName)) {
                GlobalAppRuntimeInfo.setCurrentProcess(processName);
            }
            // Shallow copy, so later changes to the caller's map don't reach the deferred
            // initializer.
            NetworkInit.pendingParams = new HashMap<String, Object>(paramMap);
            start(application.getApplicationContext());
            // start catches Throwable itself, so this clearing runs after every call.
            NetworkInit.pendingParams = null;
        } catch (Exception e) {
            // Reached when paramMap is null or a value isn't a String; start is then skipped.
            ALog.e(logTag,
                    StringDecoder.decode(""),
                    null, e);
        }
    }

    private static void startDeferredInit() {
        try {
            // Signature is (Context, HashMap); appContext must already be assigned.
            Utils.invokeStaticMethodThrowException(StringDecoder.decode(""),
                      StringDecoder.decode(""),
                      new Class[] { Context.class, HashMap.class }, appContext,
                      pendingParams);
            ALog.i(logTag,
                    StringDecoder.decode(""),
                    null);
        } catch (Exception e) {
            // Swallowed at info level so setup continues.
            ALog.i(logTag,
                    StringDecoder.decode(""),
                    null, e);

        }
    }

    /**
     * Set TTid.
     *
     * @param ttid
     */
    public static void setTtid(String ttid) {
        GlobalAppRuntimeInfo.setTtid(ttid);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * You can call multiple, but really initialized only once
     *
     * @param context
     */
    public static void start(Context context) {
        // Returns before touching the flag, so a later call with a real context can still
        // initialize.
        if (context == null) {
            return;
        }
        try {
            // 通过CAS进行多次调用控制
            if (initialized.compareAndSet(false, true)) {
                ALog.e(logTag,
                        StringDecoder.decode(""),
                        null);
                appContext = context;
                GlobalAppRuntimeInfo.setInitTime(System.currentTimeMillis());

                GlobalAppRuntimeInfo.setContext(context);
                NetworkConfig.loadPersistedSettings();

                startDeferredInit();

                // 网络质量任务启动
                NetworkQualityMonitor.startQualityMonitorOnce();

                // Cookie setup is skipped when AwcnConfig.isTbNextLaunch() is true.
                if (!AwcnConfig.isTbNextLaunch()) {
                    CookieHelper.init(context);
                }

                SessionCenter.init(context);

            }
        } catch (Throwable e) {
            // Catching Throwable keeps any setup failure, Errors included, from reaching the
            // caller.
            ALog.e(logTag,
                    StringDecoder.decode(""),
                    null, e);
        }
    }

}
