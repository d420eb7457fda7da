/*
 * Brings the SDK up in two stages whose results are cached in static fields. initSdk registers
 * crash and screen reporting, starts the configured service class and binds to it. startCore
 * checks the app key and permissions, registers the push receiver, starts the monitors and uploads
 * the cache. Both methods are synchronized on the class, and each returns its stored Boolean on
 * later calls. dispatchAction uses the current process and the service's process to decide whether
 * an action runs locally after startCore, is forwarded to the service after initSdk, or is
 * dropped; ActionTask carries out that choice on the task executor.
 */
package cn.jiguang.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import cn.jiguang.android.IDataShare;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.bridge.ProcessBroadcastHelper;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.common.ReceiverRegistrar;
import cn.jiguang.connectivity.NetworkChangeListener;
import cn.jiguang.crash.CrashHandler;
import cn.jiguang.crash.ScreenStateReporter;
import cn.jiguang.crash2.AnrMonitor;
import cn.jiguang.dispatch.Invoker;
import cn.jiguang.log3.FileLogger;
import cn.jiguang.log3.Logger2;
import cn.jiguang.log3.ReportUploader;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.report4.ServerTimeSync;
import cn.jiguang.router.CapabilityChecker;
import cn.jiguang.router.DeviceIdProvider;
import cn.jiguang.router.ReportManager;
import cn.jiguang.router.ServiceDispatcher;
import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.util2.DateUtils;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.internal.JConstants;
import cn.jiguang.internal.JCoreInternalHelper;
import cn.jpush.android.service.DataShare;
import cn.jpush.android.service.JCommonService;
import cn.jpush.android.service.PushReceiver;

import stringcodec.runtime.decoder.StringDecoder;

import java.util.Date;

/**
 * SDK 启动与初始化逻辑
 * 负责 SDK 初始化、数据分享服务绑定、日志开关处理等
 */
public class SdkBootstrap {

    public static String receiverPermissionSuffix = StringDecoder.decode("");
    public static String sdkVersionName = StringDecoder.decode("");
    public static int sdkBuildNumber = 336;
    public static String serviceName = "";

    /**
     * Null means not yet decided; once this is true or false, initSdk returns it at once without
     * redoing any work.
     */
    public static Boolean initResult = null;
    /**
     * Same role for startCore: null until a result is cached, then returned directly on every
     * later call.
     */
    public static Boolean startResult = null;
    /**
     * Set only by applyLogSwitches, when the stored period switch is 1 and its end time has not
     * passed; nothing in this class clears it.
     */
    public static boolean inSilentWindow = false; // 静默期标记
    /**
     * Captured once when the class loads, not when initSdk or startCore runs.
     */
    public static final Date loadTime = DateUtils.getNow();

    public static final String baseTag = cn.jiguang.u.a.b(new byte[]{});

    /**
     * 尝试加载指定类，结果始终为 true
     */
    public static boolean isSupported() {
        // Any failure to load the class, errors included, is swallowed.
        try {
            Class.forName(StringDecoder.decode(""));
        } catch (Throwable tr) {
        }
        return true;
    }

    /**
     * SDK 初始化：启动并绑定数据分享服务，结果会被缓存。
     */
    public static synchronized boolean initSdk(Context context) {
        // A cached result wins even if a different context is passed later.
        if (initResult != null) {
            return initResult;
        }
        // A null context returns false without caching it, so a later call with a real context can
        // still initialise.
        if (context == null) {
            Logger2.error2(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }
        // Below version 0x122 the stored log switches are applied before further logging;
        // startCore runs the same check.
        if (JConstants.SDK_VERSION_INT < 0x122) {
            applyLogSwitches(context);
        }
        // Stored before binding because the service connection callback reads this field to init
        // JCoreManager.
        JConstants.mApplicationContext = context.getApplicationContext();
        Logger2.info2(StringDecoder.decode(""),
                StringDecoder.decode("") + sdkVersionName + StringDecoder.decode("") + "190"
                        + StringDecoder.decode("") + JConstants.SDK_VERSION_INT);
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        Context appCtx = context.getApplicationContext();
        CapabilityChecker.getInstance();
        String svcName = ServiceDispatcher.getServiceClassName(appCtx);
        // If any of the three capabilities is available but no service class name is configured,
        // false is cached, so every later call fails without retrying.
        if ((CapabilityChecker.getInstance().getAvailable1() || CapabilityChecker.getInstance().getAvailable2() || CapabilityChecker.getInstance().getAvailable5()) && TextUtils.isEmpty(svcName)) {
            initResult = false;
            Logger2.error2(StringDecoder.decode(""),
                    StringDecoder.decode("") + JCommonService.class.getCanonicalName() + StringDecoder.decode(""));
            return false;
        }
        // initResult becomes true right after the bind request, before onServiceConnected has
        // handed DataShare its binder.
        CrashHandler.getInstance().register();
        ScreenStateReporter.register(appCtx);
        startDataService(appCtx);
        bindDataShare(appCtx);
        ProcessBroadcastHelper.register(appCtx);
        initResult = true;
        return initResult;
    }

    /**
     * 向数据分享服务派发动作。优先本地执行，否则跨进程转发。
     */
    public static void dispatchAction(Context context, String action, Bundle extras) {
        try {
            String svcName = ServiceDispatcher.getServiceClassName(context);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + svcName);
            // Same guard as initSdk, but here the action is only dropped and nothing is cached.
            if ((CapabilityChecker.getInstance().getAvailable1() || CapabilityChecker.getInstance().getAvailable2() || CapabilityChecker.getInstance().getAvailable5())
                    && TextUtils.isEmpty(svcName)) {
                Logger2.error2(StringDecoder.decode(""),
                        StringDecoder.decode("") + JCommonService.class.getCanonicalName() + StringDecoder.decode(""));
                return;
            }
            String curProc = DeviceInfo.getProcessName(context);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + curProc);
            // With no service configured, only the main process, whose name equals the package
            // name, goes on to postAction.
            if (TextUtils.isEmpty(svcName)) {
                if (!context.getPackageName().equals(curProc)) {
                    return;
                }
            } else {
                // Class.forName throws if the configured name does not resolve; the catch below
                // logs it and drops the action.
                String svcProc = DeviceInfo.getServiceProcessName(context, Class.forName(svcName));
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + curProc + StringDecoder.decode("") + svcProc);
                // In the main process the action goes to an ActionTask with isLocal false, which
                // calls initSdk and forwards the action to the service.
                if (!TextUtils.isEmpty(svcName) && context.getPackageName().equals(curProc)) {
                    TaskCallback task = new ActionTask(context, false, action, extras);
                    TaskExecutor.execute(StringDecoder.decode(""), task);
                    return;
                }
                // Outside the main process the action runs locally only in the service's own
                // process; for example, current process pkg:other with service process pkg:svc
                // drops it.
                if (TextUtils.isEmpty(curProc) || !curProc.equals(svcProc)) {
                    return;
                }
            }
            // Reached either in the main process with no service, or in the service's process.
            postAction(context, action, extras);
        } catch (Throwable tr) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + tr.getMessage());
        }
    }

    /**
     * 将开关值和时间打包后派发对应动作。
     */
    public static void dispatchSwitchAction(Context context, boolean enabled, long time) {
        try {
            // The boolean and the time travel under their own keys in a fresh bundle, and the
            // action name is fixed.
            Bundle bundle = new Bundle();
            bundle.putBoolean(StringDecoder.decode(""), enabled);
            bundle.putLong(StringDecoder.decode(""), time);
            dispatchAction(context, StringDecoder.decode(""), bundle);
        } catch (Throwable tr) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + tr);
        }
    }

    /**
     * 在后台投递本地动作任务，执行时会启动 SDK。
     */
    public static void postAction(Context context, String action, Bundle extras) {
        // isLocal true makes ActionTask call startCore before dispatching through dispatchLocal.
        TaskCallback task = new ActionTask(context, true, action, extras);
        TaskExecutor.execute(StringDecoder.decode(""), task);
    }

    /**
     * SDK 总启动入口：服务就绪到可用状态。
     */
    public static synchronized boolean startCore(Context context) {
        // Same caching pattern as initSdk, but an app key failure returns false uncached, while a
        // permission failure caches false for good.
        if (startResult != null) {
            return startResult;
        }
        if (context == null) {
            Logger2.error2(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }
        if (JConstants.SDK_VERSION_INT < 0x122) {
            applyLogSwitches(context);
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        JConstants.mApplicationContext = context.getApplicationContext();
        Context appCtx = context.getApplicationContext();
        if (!DeviceIdProvider.checkAppKey(appCtx)) {
            return false;
        }
        if (!DeviceIdProvider.checkPermissions(appCtx)) {
            startResult = false;
            return false;
        }
        // isSupported returns true in every case, so onEvent is always called here; any failure
        // only logs.
        if (isSupported()) {
            try {
                JCoreInternalHelper.getInstance().onEvent(appCtx, StringDecoder.decode(""), 65, true, "", null, 1);
            } catch (Throwable tr) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        }
        CapabilityChecker.getInstance();
        try {
            JConstants.isCallInit.set(true);
        } catch (Throwable e) {
        }
        // Failures inside registerPushReceiver are caught and logged there, so they never stop
        // startResult from becoming true.
        registerPushReceiver(appCtx);
        startResult = true;
        ScreenStateReporter.register(appCtx);
        AnrMonitor.start3(appCtx);
        CrashHandler.getInstance().reportSavedErrors(appCtx);
        Invoker.invokeSafely(appCtx, StringDecoder.decode(""), null);
        // The network listener is registered only on API 28 and above.
        if (Build.VERSION.SDK_INT >= 28) {
            NetworkChangeListener.getInstance().register(appCtx);
        }
        ReportUploader.uploadCache(appCtx);
        return startResult;
    }

    /**
     * 根据本地保存的开关和截止时间处理静默期标记与全量日志开关。
     */
    public static void applyLogSwitches(Context context) {
        if (context == null) {
            return;
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        try {
            // A period switch of 1 with a future end time marks the silent window. Once now is
            // past the end, the switch is reset to 0 in storage and the log files are cleared on a
            // background task. Any value other than 1 also clears the logs.
            int periodSwitch = PreferenceStore.getValue(context, ConfigItem.intZeroDefault()).intValue();
            if (periodSwitch == 1) {
                long end = PreferenceStore.getValue(context, ConfigItem.longZeroAlt()).longValue();
                if (System.currentTimeMillis() > end) {
                    PreferenceStore.putAll(context, ConfigItem.intZeroDefault().setValue(Integer.valueOf(0)));
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                    TaskExecutor.execute(StringDecoder.decode(""), new TaskCallback() {
                        @Override
                        public void execute() {
                            FileLogger.clearLogs();
                        }
                    });
                } else {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                    inSilentWindow = true;
                }
            } else {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                TaskExecutor.execute(StringDecoder.decode(""), new TaskCallback() {
                    @Override
                    public void execute() {
                        FileLogger.clearLogs();
                    }
                });
            }
            // This switch reads the same end-time item as the first one. For example, with end
            // 1000 and now 1500 it is reset to 0 and full-log printing turns off. A value other
            // than 1 leaves CMD_TO_PRINT_ALL_LOG as it is.
            int altSwitch = PreferenceStore.getValue(context, ConfigItem.intZeroForced()).intValue();
            if (altSwitch == 1) {
                long end = PreferenceStore.getValue(context, ConfigItem.longZeroAlt()).longValue();
                if (System.currentTimeMillis() > end) {
                    PreferenceStore.putAll(context, ConfigItem.intZeroForced().setValue(Integer.valueOf(0)));
                    JConstants.CMD_TO_PRINT_ALL_LOG = false;
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                } else {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                    JConstants.CMD_TO_PRINT_ALL_LOG = true;
                }
            }
        } catch (Throwable tr) {
        }
    }

    /**
     * 启动数据分享服务
     */
    private static void startDataService(Context context) {
        // Without a configured service class there is nothing to start, so this only logs.
        String svcName = ServiceDispatcher.getServiceClassName(context);
        if (TextUtils.isEmpty(svcName)) {
            Logger2.info(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }
        try {
            // Any failure to resolve the class or start the service is swallowed, and initSdk goes
            // on to bind anyway.
            Intent intent = new Intent(context.getApplicationContext(), Class.forName(svcName));
            context.startService(intent);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch (Throwable tr) {
        }
    }

    /**
     * 动态注册推送广播接收器
     */
    private static void registerPushReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            PushReceiver pushReceiver = new PushReceiver();
            filter.addAction(StringDecoder.decode(""));
            filter.addAction(StringDecoder.decode(""));
            // The third action is added only below Android P.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                filter.addAction(StringDecoder.decode(""));
            }
            // Senders must hold the permission built from the package name plus
            // receiverPermissionSuffix.
            String permission = context.getPackageName() + receiverPermissionSuffix;
            ReceiverRegistrar.register(context, pushReceiver, filter, permission, null);
            // A second filter is needed because an IntentFilter that declares a data scheme only
            // matches intents that carry data; the same receiver instance is registered with both
            // filters.
            IntentFilter dataFilter = new IntentFilter();
            dataFilter.addAction(StringDecoder.decode(""));
            dataFilter.addAction(StringDecoder.decode(""));
            dataFilter.addDataScheme(StringDecoder.decode(""));
            ReceiverRegistrar.register(context, pushReceiver, dataFilter, permission, null);
        } catch (Throwable tr) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + tr);
        }
    }

    /**
     * 绑定到数据分享服务
     */
    private static void bindDataShare(Context context) {
        String svcName = ServiceDispatcher.getServiceClassName(context);
        if (TextUtils.isEmpty(svcName)) {
            Logger2.info(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }
        // Skips binding if a bind has already been recorded as requested.
        if (DataShare.isBinding()) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClass(context, Class.forName(svcName));
            // BIND_AUTO_CREATE creates the service if needed. A true return only means the request
            // was accepted; the binder arrives later in onServiceConnected.
            boolean ret = context.bindService(intent, dataShareConnection, Context.BIND_AUTO_CREATE);
            if (ret) {
                Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
                DataShare.setBinding();
            } else {
                Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (SecurityException e) {
            // A SecurityException gets its own log message; any other failure logs the throwable.
            Logger2.warn2(StringDecoder.decode(""),
                    StringDecoder.decode(""));
        } catch (Throwable tr) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + tr);
        }
    }

    /**
     * 数据分享服务的连接，连接成功后初始化 DataShare 与 JCoreManager。
     */
    private static ServiceConnection dataShareConnection = new ServiceConnection() {
        // Wraps the binder as IDataShare and hands it to DataShare together with this process's
        // name. JCoreManager is then initialised only if initSdk has already stored the
        // application context. Failures are logged and never propagate into the system callback.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + componentName);
            Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
            try {
                DataShare.init(IDataShare.Stub.asInterface(iBinder),
                        ServiceDispatcher.getProcessName(JConstants.getAppContext(null)));
                Context ctx = JConstants.mApplicationContext;
                if (ctx != null) {
                    JCoreManager.init(ctx);
                }
            } catch (Throwable tr) {
                Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + tr);
            }
        }

        // Disconnection only logs: nothing is reset here and no rebind is attempted.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + componentName);
        }
    };

    /**
     * 执行动作分发的任务
     */
    public static class ActionTask extends TaskCallback {
        /**
         * The fields are public and mutable; execute rewrites actionName and extras during a run.
         */
        public Context appContext;
        public boolean isLocalAction;
        public String actionName;
        public Bundle extras;

        public ActionTask(Context context, boolean isLocal, String action, Bundle bundle) {
            this.appContext = context;
            this.isLocalAction = isLocal;
            this.actionName = action;
            this.extras = bundle;
            name = StringDecoder.decode("");
        }

        /**
         * The gate changes only when the bundle carries the flag key; a missing key leaves
         * ActionGate as it is. The default true applies only if the stored value is not a boolean.
         */
        private void applyFlag(Bundle bundle) {
            if (bundle != null && bundle.containsKey(StringDecoder.decode(""))) {
                boolean flag = bundle.getBoolean(StringDecoder.decode(""), true);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + flag);
                cn.jiguang.ca.ActionGate.setEnabled(flag);
            }
        }

        /**
         * Creates a bundle when none is given, so the current gate state always travels with a
         * forwarded action; the caller must use the returned bundle.
         */
        private Bundle attachFlag(Bundle bundle) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putBoolean(StringDecoder.decode(""), cn.jiguang.ca.ActionGate.isEnabled());
            return bundle;
        }

        @Override
        public void execute() {
            try {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + actionName);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + isLocalAction);
                // The incoming flag is applied before the gate check, so a bundle whose flag is
                // false disables the gate and also stops this very action.
                applyFlag(extras);
                Logger2.debug(StringDecoder.decode(""),
                        StringDecoder.decode("") + cn.jiguang.ca.ActionGate.isEnabled());
                if (!cn.jiguang.ca.ActionGate.isEnabled()) {
                    Logger2.error(StringDecoder.decode(""),
                            StringDecoder.decode(""));
                    return;
                }
                if (isLocalAction) {
                    // For this action the code reports 2001 with 1 and stores a true flag. It then
                    // validates the key from extras: an empty key reports 10003 and stops, and a
                    // key that differs from the cached one reports 10002 and stops.
                    if (actionName.equals(StringDecoder.decode(""))) {
                        cn.jiguang.bm.InitStatusReporter.getInstance().report(appContext, 2001, 1, "");
                        PreferenceStore.putAll(appContext, ConfigItem.booleanFalseAltTwo().setValue(Boolean.TRUE));
                        // extras must be non-null on this branch; a null bundle throws here and
                        // ends in the catch below.
                        String key = extras.getString(StringDecoder.decode(""));
                        if (TextUtils.isEmpty(key)) {
                            cn.jiguang.bm.InitStatusReporter.getInstance().report(appContext, 0, 10003, StringDecoder.decode(""));
                            return;
                        }
                        String cacheKey = DeviceIdProvider.getAppKey(appContext);
                        // An empty cached key accepts any incoming key. For example, cached abc
                        // with incoming abd is rejected, while an empty cache with abd proceeds.
                        if (!TextUtils.isEmpty(cacheKey) && !cacheKey.equals(key)) {
                            cn.jiguang.bm.InitStatusReporter.getInstance().report(appContext, 0, 10002, StringDecoder.decode(""));
                            return;
                        }
                        DeviceInfo.cancelNotification(appContext);
                        JConstants.APP_KEY = key;
                        // The action is renamed according to whether registration has already
                        // happened, so the local dispatch below sees a different action than the
                        // caller sent.
                        if (ServerTimeSync.isRegistered(appContext)) {
                            actionName = StringDecoder.decode("");
                        } else {
                            String userNum = ReportHelper.getDeviceInfo(appContext);
                            if (!TextUtils.isEmpty(userNum)) {
                                cn.jiguang.bm.InitStatusReporter.getInstance().report(appContext, 2001, 0, userNum);
                            }
                            actionName = StringDecoder.decode("");
                        }
                    } else if (actionName.equals(StringDecoder.decode(""))) {
                        cn.jiguang.bm.InitStatusReporter.getInstance().report(appContext, 2000, 0, StringDecoder.decode(""));
                    } else if (actionName.equals(StringDecoder.decode(""))) {
                        ReportManager.initialize(appContext);
                    }
                    // Every local action, renamed ones included, is dispatched only if startCore
                    // succeeds.
                    if (SdkBootstrap.startCore(appContext)) {
                        ServiceDispatcher.getInstance().dispatchLocal(appContext, actionName, extras);
                    }
                } else if (SdkBootstrap.initSdk(appContext)) {
                    extras = attachFlag(extras);
                    ServiceDispatcher.getInstance().dispatchToService(appContext, actionName, extras);
                }
            } catch (Throwable tr) {
                Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + tr.getMessage());
            }
        }
    }
}
