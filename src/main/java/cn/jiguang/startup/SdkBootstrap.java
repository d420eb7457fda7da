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
import cn.jiguang.router.c;
import cn.jiguang.router.f;
import cn.jiguang.bridge.e;
import cn.jiguang.log3.d;
import cn.jiguang.crash2.h;
import cn.jiguang.crash2.i;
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

    public static Boolean initResult = null;
    public static Boolean startResult = null;
    public static boolean inSilentWindow = false; // 静默期标记
    public static final Date loadTime = cn.jiguang.f.b.c();

    public static final String baseTag = cn.jiguang.u.a.b(new byte[]{});

    /**
     * 尝试加载指定类，结果始终为 true
     */
    public static boolean isSupported() {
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
        if (initResult != null) {
            return initResult;
        }
        if (context == null) {
            d.j(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }
        if (JConstants.SDK_VERSION_INT < 0x122) {
            applyLogSwitches(context);
        }
        JConstants.mApplicationContext = context.getApplicationContext();
        d.f(StringDecoder.decode(""),
                StringDecoder.decode("") + sdkVersionName + StringDecoder.decode("") + "190"
                        + StringDecoder.decode("") + JConstants.SDK_VERSION_INT);
        d.c(StringDecoder.decode(""), StringDecoder.decode(""));
        Context appCtx = context.getApplicationContext();
        c.a();
        String svcName = cn.jiguang.ba.d.c(appCtx);
        if ((c.a().c() || c.a().b() || c.a().d()) && TextUtils.isEmpty(svcName)) {
            initResult = false;
            d.j(StringDecoder.decode(""),
                    StringDecoder.decode("") + JCommonService.class.getCanonicalName() + StringDecoder.decode(""));
            return false;
        }
        cn.jiguang.b.a.a().b();
        i.a(appCtx);
        startDataService(appCtx);
        bindDataShare(appCtx);
        e.b(appCtx);
        initResult = true;
        return initResult;
    }

    /**
     * 向数据分享服务派发动作。优先本地执行，否则跨进程转发。
     */
    public static void dispatchAction(Context context, String action, Bundle extras) {
        try {
            String svcName = cn.jiguang.ba.d.c(context);
            d.c(StringDecoder.decode(""), StringDecoder.decode("") + svcName);
            if ((c.a().c() || c.a().b() || c.a().d())
                    && TextUtils.isEmpty(svcName)) {
                d.j(StringDecoder.decode(""),
                        StringDecoder.decode("") + JCommonService.class.getCanonicalName() + StringDecoder.decode(""));
                return;
            }
            String curProc = cn.jiguang.f.a.a(context);
            d.c(StringDecoder.decode(""), StringDecoder.decode("") + curProc);
            if (TextUtils.isEmpty(svcName)) {
                if (!context.getPackageName().equals(curProc)) {
                    return;
                }
            } else {
                String svcProc = cn.jiguang.f.a.a(context, Class.forName(svcName));
                d.c(StringDecoder.decode(""), StringDecoder.decode("") + curProc + StringDecoder.decode("") + svcProc);
                if (!TextUtils.isEmpty(svcName) && context.getPackageName().equals(curProc)) {
                    cn.jiguang.bz.b task = new ActionTask(context, false, action, extras);
                    cn.jiguang.bz.d.a(StringDecoder.decode(""), task);
                    return;
                }
                if (TextUtils.isEmpty(curProc) || !curProc.equals(svcProc)) {
                    return;
                }
            }
            postAction(context, action, extras);
        } catch (Throwable tr) {
            d.g(StringDecoder.decode(""), StringDecoder.decode("") + tr.getMessage());
        }
    }

    /**
     * 将开关值和时间打包后派发对应动作。
     */
    public static void dispatchSwitchAction(Context context, boolean enabled, long time) {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean(StringDecoder.decode(""), enabled);
            bundle.putLong(StringDecoder.decode(""), time);
            dispatchAction(context, StringDecoder.decode(""), bundle);
        } catch (Throwable tr) {
            d.h(StringDecoder.decode(""), StringDecoder.decode("") + tr);
        }
    }

    /**
     * 在后台投递本地动作任务，执行时会启动 SDK。
     */
    public static void postAction(Context context, String action, Bundle extras) {
        cn.jiguang.bz.b task = new ActionTask(context, true, action, extras);
        cn.jiguang.bz.d.a(StringDecoder.decode(""), task);
    }

    /**
     * SDK 总启动入口：服务就绪到可用状态。
     */
    public static synchronized boolean startCore(Context context) {
        if (startResult != null) {
            return startResult;
        }
        if (context == null) {
            d.j(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }
        if (JConstants.SDK_VERSION_INT < 0x122) {
            applyLogSwitches(context);
        }
        d.c(StringDecoder.decode(""), StringDecoder.decode(""));
        JConstants.mApplicationContext = context.getApplicationContext();
        Context appCtx = context.getApplicationContext();
        if (!cn.jiguang.ba.a.e(appCtx)) {
            return false;
        }
        if (!cn.jiguang.ba.a.f(appCtx)) {
            startResult = false;
            return false;
        }
        if (isSupported()) {
            try {
                JCoreInternalHelper.getInstance().onEvent(appCtx, StringDecoder.decode(""), 65, true, "", null, 1);
            } catch (Throwable tr) {
                d.g(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        }
        c.a();
        try {
            JConstants.isCallInit.set(true);
        } catch (Throwable e) {
        }
        registerPushReceiver(appCtx);
        startResult = true;
        i.a(appCtx);
        h.a().b(appCtx);
        cn.jiguang.b.a.a().e(appCtx);
        cn.jiguang.bm.e.a(appCtx, StringDecoder.decode(""), null);
        if (Build.VERSION.SDK_INT >= 28) {
            cn.jiguang.bn.a.a().a(appCtx);
        }
        cn.jiguang.bf.a.a(appCtx);
        return startResult;
    }

    /**
     * 根据本地保存的开关和截止时间处理静默期标记与全量日志开关。
     */
    public static void applyLogSwitches(Context context) {
        if (context == null) {
            return;
        }
        d.c(StringDecoder.decode(""), StringDecoder.decode(""));
        try {
            int periodSwitch = cn.jiguang.g.b.a(context, cn.jiguang.g.a.W()).intValue();
            if (periodSwitch == 1) {
                long end = cn.jiguang.g.b.a(context, cn.jiguang.g.a.Y()).longValue();
                if (System.currentTimeMillis() > end) {
                    cn.jiguang.g.b.a(context, new cn.jiguang.g.a[]{cn.jiguang.g.a.W().a(Integer.valueOf(0))});
                    d.c(StringDecoder.decode(""), StringDecoder.decode(""));
                    cn.jiguang.bz.d.a(StringDecoder.decode(""), new cn.jiguang.bz.b() {
                        @Override
                        public void a() {
                            cn.jiguang.bf.c.a();
                        }
                    });
                } else {
                    d.c(StringDecoder.decode(""), StringDecoder.decode(""));
                    inSilentWindow = true;
                }
            } else {
                d.c(StringDecoder.decode(""), StringDecoder.decode(""));
                cn.jiguang.bz.d.a(StringDecoder.decode(""), new cn.jiguang.bz.b() {
                    @Override
                    public void a() {
                        cn.jiguang.bf.c.a();
                    }
                });
            }
            int altSwitch = cn.jiguang.g.b.a(context, cn.jiguang.g.a.X()).intValue();
            if (altSwitch == 1) {
                long end = cn.jiguang.g.b.a(context, cn.jiguang.g.a.Y()).longValue();
                if (System.currentTimeMillis() > end) {
                    cn.jiguang.g.b.a(context, new cn.jiguang.g.a[]{cn.jiguang.g.a.X().a(Integer.valueOf(0))});
                    JConstants.CMD_TO_PRINT_ALL_LOG = false;
                    d.c(StringDecoder.decode(""), StringDecoder.decode(""));
                } else {
                    d.c(StringDecoder.decode(""), StringDecoder.decode(""));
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
        String svcName = cn.jiguang.ba.d.c(context);
        if (TextUtils.isEmpty(svcName)) {
            d.e(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }
        try {
            Intent intent = new Intent(context.getApplicationContext(), Class.forName(svcName));
            context.startService(intent);
            d.c(StringDecoder.decode(""), StringDecoder.decode(""));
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
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                filter.addAction(StringDecoder.decode(""));
            }
            String permission = context.getPackageName() + receiverPermissionSuffix;
            cn.jiguang.ca.d.a(context, pushReceiver, filter, permission, null);
            IntentFilter dataFilter = new IntentFilter();
            dataFilter.addAction(StringDecoder.decode(""));
            dataFilter.addAction(StringDecoder.decode(""));
            dataFilter.addDataScheme(StringDecoder.decode(""));
            cn.jiguang.ca.d.a(context, pushReceiver, dataFilter, permission, null);
        } catch (Throwable tr) {
            d.i(StringDecoder.decode(""), StringDecoder.decode("") + tr);
        }
    }

    /**
     * 绑定到数据分享服务
     */
    private static void bindDataShare(Context context) {
        String svcName = cn.jiguang.ba.d.c(context);
        if (TextUtils.isEmpty(svcName)) {
            d.e(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }
        if (DataShare.isBinding()) {
            d.c(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClass(context, Class.forName(svcName));
            boolean ret = context.bindService(intent, dataShareConnection, Context.BIND_AUTO_CREATE);
            if (ret) {
                d.a(StringDecoder.decode(""), StringDecoder.decode(""));
                DataShare.setBinding();
            } else {
                d.a(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (SecurityException e) {
            d.h(StringDecoder.decode(""),
                    StringDecoder.decode(""));
        } catch (Throwable tr) {
            d.h(StringDecoder.decode(""), StringDecoder.decode("") + tr);
        }
    }

    /**
     * 数据分享服务的连接，连接成功后初始化 DataShare 与 JCoreManager。
     */
    private static ServiceConnection dataShareConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            d.c(StringDecoder.decode(""), StringDecoder.decode("") + componentName);
            d.e(StringDecoder.decode(""), StringDecoder.decode(""));
            try {
                DataShare.init(IDataShare.Stub.asInterface(iBinder),
                        cn.jiguang.ba.d.a(JConstants.getAppContext(null)));
                Context ctx = JConstants.mApplicationContext;
                if (ctx != null) {
                    JCoreManager.init(ctx);
                }
            } catch (Throwable tr) {
                d.i(StringDecoder.decode(""), StringDecoder.decode("") + tr);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            d.c(StringDecoder.decode(""), StringDecoder.decode("") + componentName);
        }
    };

    /**
     * 执行动作分发的任务
     */
    public static class ActionTask extends cn.jiguang.bz.b {
        public Context appContext;
        public boolean isLocalAction;
        public String actionName;
        public Bundle extras;

        public ActionTask(Context context, boolean isLocal, String action, Bundle bundle) {
            this.appContext = context;
            this.isLocalAction = isLocal;
            this.actionName = action;
            this.extras = bundle;
            h = StringDecoder.decode("");
        }

        private void applyFlag(Bundle bundle) {
            if (bundle != null && bundle.containsKey(StringDecoder.decode(""))) {
                boolean flag = bundle.getBoolean(StringDecoder.decode(""), true);
                d.c(StringDecoder.decode(""), StringDecoder.decode("") + flag);
                cn.jiguang.ca.a.a(flag);
            }
        }

        private Bundle attachFlag(Bundle bundle) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putBoolean(StringDecoder.decode(""), cn.jiguang.ca.a.a());
            return bundle;
        }

        @Override
        public void a() {
            try {
                d.c(StringDecoder.decode(""), StringDecoder.decode("") + actionName);
                d.c(StringDecoder.decode(""), StringDecoder.decode("") + isLocalAction);
                applyFlag(extras);
                d.c(StringDecoder.decode(""),
                        StringDecoder.decode("") + cn.jiguang.ca.a.a());
                if (!cn.jiguang.ca.a.a()) {
                    d.i(StringDecoder.decode(""),
                            StringDecoder.decode(""));
                    return;
                }
                if (isLocalAction) {
                    if (actionName.equals(StringDecoder.decode(""))) {
                        cn.jiguang.bm.b.a().a(appContext, 2001, 1, "");
                        cn.jiguang.g.b.a(appContext, new cn.jiguang.g.a[]{cn.jiguang.g.a.p().a(Boolean.TRUE)});
                        String key = extras.getString(StringDecoder.decode(""));
                        if (TextUtils.isEmpty(key)) {
                            cn.jiguang.bm.b.a().a(appContext, 0, 10003, StringDecoder.decode(""));
                            return;
                        }
                        String cacheKey = cn.jiguang.ba.a.b(appContext);
                        if (!TextUtils.isEmpty(cacheKey) && !cacheKey.equals(key)) {
                            cn.jiguang.bm.b.a().a(appContext, 0, 10002, StringDecoder.decode(""));
                            return;
                        }
                        cn.jiguang.f.a.h(appContext);
                        JConstants.APP_KEY = key;
                        if (cn.jiguang.bm.c.a(appContext)) {
                            actionName = StringDecoder.decode("");
                        } else {
                            String userNum = cn.jiguang.d.a.b(appContext);
                            if (!TextUtils.isEmpty(userNum)) {
                                cn.jiguang.bm.b.a().a(appContext, 2001, 0, userNum);
                            }
                            actionName = StringDecoder.decode("");
                        }
                    } else if (actionName.equals(StringDecoder.decode(""))) {
                        cn.jiguang.bm.b.a().a(appContext, 2000, 0, StringDecoder.decode(""));
                    } else if (actionName.equals(StringDecoder.decode(""))) {
                        f.a(appContext);
                    }
                    if (SdkBootstrap.startCore(appContext)) {
                        cn.jiguang.ba.d.a().b(appContext, actionName, extras);
                    }
                } else if (SdkBootstrap.initSdk(appContext)) {
                    extras = attachFlag(extras);
                    cn.jiguang.ba.d.a().a(appContext, actionName, extras);
                }
            } catch (Throwable tr) {
                d.i(StringDecoder.decode(""), StringDecoder.decode("") + tr.getMessage());
            }
        }
    }
}
