/*
 * Routes numbered commands from the SDK's public API to its internal modules. onEvent takes a
 * command number, an action string, a Bundle and loose arguments, checks two global gates, and
 * passes each command to a helper, a preference store, the report sender or the task executor,
 * returning that helper's result or null. Commands that carry a Runnable record a thread name and
 * leave a labelled block, so the runnable is started once on TaskExecutor after the switch.
 * Broadcast intents reach handleBroadcast through IntentHandleTask on the executor, where screen,
 * network and power actions become dispatched SDK actions. Settings changed here, for example by
 * applyConfig and setEnabled, are static fields of JConstants, ReportSender and EventSender, so
 * all callers see them.
 */
package cn.jiguang.c;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.analytics.page.PushSA;
import cn.jiguang.android.IDataShare;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.api.ReportCallBack;
import cn.jiguang.bridge.CacheActions;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.connectivity.LevelManager;
import cn.jiguang.crash.CrashHandler;
import cn.jiguang.crash.ScreenStateReporter;
import cn.jiguang.dispatch.HeartbeatManager;
import cn.jiguang.dispatch.Invoker;
import cn.jiguang.dispatch2.FileCache;
import cn.jiguang.events.EventSender;
import cn.jiguang.log3.LogPrinter;
import cn.jiguang.log3.Logger2;
import cn.jiguang.remote2.ReportSender;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.report4.ServerTimeSync;
import cn.jiguang.router.DeviceIdProvider;
import cn.jiguang.router.MessageRouter;
import cn.jiguang.router.ProfileBuilder;
import cn.jiguang.router.ReportManager;
import cn.jiguang.router.ServiceDispatcher;
import cn.jiguang.router.SwitchController;
import cn.jiguang.scheduler.MessageScheduler;
import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.NetworkUtils;
import cn.jiguang.util2.StringUtils2;
import cn.jiguang.internal.ActionManager;
import cn.jiguang.internal.JConstants;
import cn.jiguang.internal.JCoreHelperAction;
import cn.jpush.android.service.DataShare;

import f07f15.f07f15.ff0157.f07f15_2;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Apart from its two boolean fields, the state this class changes lives in static fields of other
 * classes and in shared preferences, so a change made through one instance is seen through every
 * instance.
 */
public class JCoreActionBridge extends JCoreHelperAction {
    /**
     * Six fixed action names, filled once by the static initializer. Command 11 checks the action
     * against this list to decide whether the runnable gets a shared thread name or a thread named
     * after the action.
     */
    private static final String[] flagNames;
    /**
     * Set to true only when setEnabled turns the bridge off; this class never sets it back to
     * false.
     */
    private boolean pendingInit = false;
    /**
     * Last value given to setEnabled, copied into EventSender.enabled. It is public, so it can be
     * read without the cross-process query that isEnabled makes.
     */
    public boolean enabled = false;

    /**
     * Reads an optional package name and flag word from loose arguments. Example: ("pkg", 128)
     * gives getPackageInfo2(context, "pkg", 128); (128) alone gives getPackageInfo3(context, 128);
     * arguments of any other types keep the defaults, an empty name and 0, and so give
     * getPackageInfo3(context, 0).
     */
    private static PackageInfo getPackageInfo(Context context, Object... args) {
        if (context != null && args != null) {
            int flags = 0;
            String packageName = "";
            // A single argument is taken as either the name or the flags, depending on its runtime
            // type.
            if (args.length == 1) {
                if (args[0] instanceof String) {
                    packageName = (String)args[0];
                } else if (args[0] instanceof Integer) {
                    flags = (Integer)args[0];
                }
            } else if (args.length > 1 && args[0] instanceof String && args[1] instanceof Integer) {
                packageName = (String)args[0];
                flags = (Integer)args[1];
            }

            // An empty name means the lookup takes no package name and passes only the flags.
            return !TextUtils.isEmpty(packageName) ? DeviceInfo.getPackageInfo2(context, packageName, flags) : DeviceInfo.getPackageInfo3(context, flags);
        } else {
            return null;
        }
    }

    /**
     * Handles the sub-commands of onEvent command 30. It answers with an empty Bundle for 4096 and
     * 4098 and with null for every other command or on any exception.
     */
    private static Bundle handleCommand(Context context, int command, Bundle bundle) {
        Bundle result = null;

        try {
            // The empty Bundle is the success answer. The branches that don't count as handled set
            // it back to null, so callers can tell the two kinds of result apart.
            result = new Bundle();
            switch(command) {
            case 4096:
                if (bundle != null) {
                    // The settings sit in a nested bundle under one fixed key. A null bundle skips
                    // this step and still gets the empty Bundle back.
                    Bundle config = DeviceIdProvider.getBundle(bundle, f07f15_2.ff0157(""));
                    applyConfig(context, config);
                }
                break;
            default:
                result = null;
                break;
            case 4098:
                // Runs the full core initialisation with the caller's context and answers with the
                // empty Bundle.
                JCoreManager.init(context);
                break;
            case 36864:
                handleEmpty(bundle);
                result = null;
                break;
            case 36865:
                // The JConstants test only runs when JCoreManager reports the internal mode; the
                // answer is null either way.
                if (JCoreManager.isInternal()) {
                    JConstants.testAndroidQ();
                }

                result = null;
                break;
            }
        } catch (Throwable throwable) {
            // Any failure, including one inside applyConfig or init, is logged and turns the
            // answer into null.
            Logger2.error(f07f15_2.ff0157(""), f07f15_2.ff0157("") + throwable);
            result = null;
        }

        return result;
    }

    /**
     * Calls one named common method through Invoker with no parameter and returns whatever it
     * gives back.
     */
    public static Object getData(Context context) {
        return Invoker.invokeSafely(context, f07f15_2.ff0157(""), null);
    }

    /**
     * Answers command 94 with a Bundle. It records whether the call ran in the main process, then
     * either reads data locally or asks the main process through DataShare, passing the command
     * number as the type and the caller's sdkType as the name.
     */
    private Object requestData(Context context, String name, int type) throws RemoteException {
        boolean local = ServiceDispatcher.isMainProcess(context);
        Bundle result = new Bundle();
        result.putBoolean(f07f15_2.ff0157(""), local);
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + local);
        Object data = null;
        // In the main process the data comes from a named common method. Only a JSONObject result
        // is copied into the Bundle, as a string, next to the local flag.
        if (local) {
            data = Invoker.invokeSafely(context, f07f15_2.ff0157(""), null);
            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + data);
            if (data instanceof JSONObject) {
                result.putString(f07f15_2.ff0157(""), data.toString());
            }
        } else {
            // In other processes the request goes through the DataShare instance for this process
            // name. If there is none, the answer is the Bundle that holds only the local flag, set
            // to false.
            IDataShare dataShare = DataShare.getInstance(ServiceDispatcher.getProcessName(context));
            if (dataShare != null) {
                Bundle request = new Bundle();
                request.putInt(f07f15_2.ff0157(""), type);
                // A null name is left out of the request rather than stored as a null string.
                if (name != null) {
                    request.putString(f07f15_2.ff0157(""), name);
                }

                // The remote reply replaces the local Bundle completely, so its local-flag entry
                // is lost, and a null reply makes the answer null.
                result = dataShare.execute(f07f15_2.ff0157(""), f07f15_2.ff0157(""), request);
            }
        }

        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + result);
        return result;
    }

    /**
     * Turns a system broadcast into SDK actions: screen-type actions switch state through
     * SdkBootstrap, a connectivity action becomes a network action with a connected flag, a toast
     * action shows a message, and two power actions are checked through reflection.
     * IntentHandleTask calls this on an executor thread through dispatchBroadcast.
     */
    private void handleBroadcast(Context context, Intent intent) {
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + intent.getAction());
        // The intent goes to the named common method before its action is checked, so even an
        // intent with no action reaches that method.
        Invoker.invokeSafely(context, f07f15_2.ff0157(""), intent);
        String action = intent.getAction();
        if (action == null) {
            Logger2.warn(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
        } else {
            // The two power action names are read once, so the branch test below and the
            // reflective method choice compare against the same strings.
            String firstPowerAction = f07f15_2.ff0157("");
            String secondPowerAction = f07f15_2.ff0157("");
            if (action.equals(f07f15_2.ff0157(""))) {
                Logger2.info(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                // Switches with true and no delay, then logs the event through sendLog under fixed
                // type and action names.
                SdkBootstrap.dispatchSwitchAction(context, true, 0L);
                sendLog(context, f07f15_2.ff0157(""), f07f15_2.ff0157(""), null);
            } else if (action.equals(f07f15_2.ff0157(""))) {
                SdkBootstrap.dispatchSwitchAction(context, false, 0L);
            } else if (action.equalsIgnoreCase(f07f15_2.ff0157(""))) {
                NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(f07f15_2.ff0157(""));
                if (networkInfo == null) {
                    Logger2.warn(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                } else {
                    Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + networkInfo.toString());
                    // NetworkInfo types 2 and 3 are only logged; every other type produces a
                    // network action.
                    if (2 != networkInfo.getType() && 3 != networkInfo.getType()) {
                        // When this boolean extra is true, the flag is set to false without
                        // looking at the NetworkInfo state.
                        boolean disconnected = intent.getBooleanExtra(f07f15_2.ff0157(""), false);
                        Bundle extras = intent.getExtras();
                        if (extras == null) {
                            extras = new Bundle();
                        }

                        // The flag goes into the intent's extras, or into a new Bundle when there
                        // are none, so the rest of the broadcast data travels with it.
                        if (disconnected) {
                            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                            extras.putBoolean(f07f15_2.ff0157(""), false);
                        } else {
                            try {
                                // CONNECTED sets the flag to true and DISCONNECTED sets it to
                                // false. Any other state, such as CONNECTING, is only logged, and
                                // the extras are dispatched without the flag.
                                if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
                                    Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                                    extras.putBoolean(f07f15_2.ff0157(""), true);
                                } else if (NetworkInfo.State.DISCONNECTED == networkInfo.getState()) {
                                    Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                                    extras.putBoolean(f07f15_2.ff0157(""), false);
                                } else {
                                    Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + networkInfo.getState() + f07f15_2.ff0157(""));
                                }
                            } catch (Throwable throwable) {
                                // If reading the state throws, the flag falls back to DeviceInfo's
                                // own connectivity check.
                                boolean connected = DeviceInfo.isNetworkConnected(context);
                                extras.putBoolean(f07f15_2.ff0157(""), connected);
                            }
                        }

                        SdkBootstrap.dispatchAction(context, f07f15_2.ff0157(""), extras);
                    } else {
                        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                    }
                }
            } else if (!action.equals(firstPowerAction) && !action.equals(secondPowerAction)) {
                // A toast is shown only for one fixed action whose boolean extra is true and whose
                // text extra is not empty.
                if (action.equals(f07f15_2.ff0157("")) && intent.getBooleanExtra(f07f15_2.ff0157(""), false)) {
                    String text = intent.getStringExtra(f07f15_2.ff0157(""));
                    if (!TextUtils.isEmpty(text)) {
                        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);

                        // Reaches into the toast's default layout to set its text size to 13. If
                        // the view is missing, laid out differently, or the call throws, the toast
                        // is still shown with its default look.
                        try {
                            View view = toast.getView();
                            if (view instanceof LinearLayout) {
                                View child = ((LinearLayout)view).getChildAt(0);
                                if (child instanceof TextView) {
                                    TextView textView = (TextView)child;
                                    if (!StringUtils2.isBlank(text)) {
                                        textView.setText(text);
                                    }

                                    textView.setTextSize(13.0F);
                                }
                            }
                        } catch (Exception ignored) {
                            ;
                        }

                        toast.show();
                    }
                }
            } else {
                // Power branch: asks the system service for its state through a class and method
                // loaded by name, so the code also runs where the method is missing.
                PowerManager powerManager = (PowerManager)context.getSystemService(f07f15_2.ff0157(""));
                if (powerManager != null) {
                    try {
                        // A missing class or method throws, and the catch below logs it without
                        // switching anything.
                        Class powerClass = Class.forName(f07f15_2.ff0157(""));
                        if (powerClass != null) {
                            boolean active = true;
                            if (action.equals(firstPowerAction)) {
                                Method method = powerClass.getDeclaredMethod(f07f15_2.ff0157(""));
                                // Each power action reads a different no-argument method; active
                                // stays true unless that method returns false.
                                active = method == null ? true : (Boolean)method.invoke(powerManager);
                            } else if (action.equals(secondPowerAction)) {
                                Method method = powerClass.getDeclaredMethod(f07f15_2.ff0157(""));
                                active = method == null ? true : (Boolean)method.invoke(powerManager);
                            }

                            // Only a false reading from the power manager switches with true and
                            // no delay.
                            if (!active) {
                                Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                                SdkBootstrap.dispatchSwitchAction(context, true, 0L);
                            }
                        }
                    } catch (Throwable throwable) {
                        Logger2.error(f07f15_2.ff0157(""), f07f15_2.ff0157("") + throwable);
                    }
                }
            }

        }
    }

    /**
     * Copies server settings from the bundle into static fields and preferences. Each setting is
     * read only when present or in range, so a partial bundle leaves the other settings as they
     * are. A null or empty bundle does nothing.
     */
    private static void applyConfig(Context context, Bundle config) {
        if (config != null && !config.isEmpty()) {
            try {
                Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));

                // Heartbeat and alarm each have their own try, so a bad value in one doesn't stop
                // the settings after it.
                try {
                    int heartbeat = config.getInt(f07f15_2.ff0157(""), JConstants.DEFAULT_HEARTBEAT_INTERVAL);
                    // Clamps the heartbeat to 30..86400. Example: 10 becomes 30 and 100000 becomes
                    // 86400; an absent key keeps the current interval and clamps it the same way.
                    if (heartbeat < 30) {
                        heartbeat = 30;
                    } else if (heartbeat > 86400) {
                        heartbeat = 86400;
                    }

                    // The heartbeat is stored before the alarm delay is worked out, so the alarm's
                    // lower bound below uses the new heartbeat.
                    JConstants.DEFAULT_HEARTBEAT_INTERVAL = heartbeat;
                    Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + heartbeat);
                } catch (Throwable ignored) {
                    ;
                }

                try {
                    int alarmDelay = config.getInt(f07f15_2.ff0157(""), JConstants.DEFAULT_ALARM_DELAY);
                    // The cap comes before the lower bound. Example: a heartbeat of 86400 raises
                    // any alarm delay to 86405, above this cap; a heartbeat of 30 with an alarm
                    // delay of 20 gives 35.
                    if (alarmDelay > 86400) {
                        alarmDelay = 86400;
                    }

                    // the alarm must fire later than the heartbeat
                    if (alarmDelay < JConstants.DEFAULT_HEARTBEAT_INTERVAL + 5) {
                        alarmDelay = JConstants.DEFAULT_HEARTBEAT_INTERVAL + 5;
                    }

                    JConstants.DEFAULT_ALARM_DELAY = alarmDelay;
                    Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + alarmDelay);
                } catch (Throwable ignored) {
                    ;
                }

                // The value is cut to a byte before the sign check. Example: 300 becomes 44 and is
                // applied, 200 becomes -56 and is ignored, and an absent key gives -1 and is
                // ignored.
                byte algorithm = (byte)config.getInt(f07f15_2.ff0157(""), -1);
                if (algorithm >= 0) {
                    JConstants.tcpAlgorithm = algorithm;
                    Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + (int)algorithm);
                }

                // containsKey guards keep a missing key from resetting the flag to getBoolean's
                // default of false.
                if (config.containsKey(f07f15_2.ff0157(""))) {
                    ReportSender.cacheEnabled = config.getBoolean(f07f15_2.ff0157(""));
                }

                if (config.containsKey(f07f15_2.ff0157(""))) {
                    boolean value = config.getBoolean(f07f15_2.ff0157(""));
                    // Written with apply, so the change reaches disk asynchronously while other
                    // readers of these preferences see it at once.
                    SharedPreferences preferences = context.getSharedPreferences(f07f15_2.ff0157(""), 0);
                    preferences.edit().putBoolean(f07f15_2.ff0157(""), value).apply();
                }

                if (config.containsKey(f07f15_2.ff0157(""))) {
                    boolean secondValue = config.getBoolean(f07f15_2.ff0157(""));
                    SharedPreferences secondPreferences = context.getSharedPreferences(f07f15_2.ff0157(""), 0);
                    secondPreferences.edit().putBoolean(f07f15_2.ff0157(""), secondValue).apply();
                }

                // The mode goes to LevelManager even when absent, as -1. Only 2 or 3 clears
                // ReportSender.preferNew and only 0 or 1 sets it; any other value leaves it
                // unchanged.
                int mode = config.getInt(f07f15_2.ff0157(""), -1);
                LevelManager.setLevel(mode);
                if (mode != 2 && mode != 3) {
                    if (mode == 0 || mode == 1) {
                        ReportSender.preferNew = true;
                    }
                } else {
                    ReportSender.preferNew = false;
                }
            } catch (Throwable ignored) {
                ;
            }

        }
    }

    /**
     * Stores name through DeviceIdProvider.setChannel; command 9 passes its action string here.
     */
    public static void sendEvent(Context context, String name) {
        DeviceIdProvider.setChannel(context, name);
    }

    /**
     * Packs a name and three integers under fixed keys and hands them to one named common method;
     * command 72 calls it.
     */
    public static void sendStats(Context context, String name, int first, int second, int third) {
        Bundle bundle = new Bundle();
        bundle.putString(f07f15_2.ff0157(""), name);
        bundle.putInt(f07f15_2.ff0157(""), first);
        bundle.putInt(f07f15_2.ff0157(""), second);
        bundle.putInt(f07f15_2.ff0157(""), third);
        Invoker.invokeSafely(context, f07f15_2.ff0157(""), bundle);
    }

    /**
     * Dispatches synchronously through SdkBootstrap.dispatchAction, unlike forwardAction, which
     * uses postAction.
     */
    public static void sendAction(Context context, String action, Bundle bundle) {
        SdkBootstrap.dispatchAction(context, action, bundle);
    }

    /**
     * Writes value into the caller's own bundle before dispatching it, so the caller sees the
     * added key. A null bundle means nothing is sent.
     */
    private static void sendWithKey(Context context, String value, Bundle bundle, String action) {
        if (bundle != null) {
            bundle.putString(f07f15_2.ff0157(""), value);
            SdkBootstrap.dispatchAction(context, action, bundle);
        }

    }

    /**
     * Stamps the SDK type and action into the bundle, creating one when null, and dispatches it
     * under a single fixed action, so every log event shares one handler.
     */
    public static void sendLog(Context context, String sdkType, String action, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        Logger2.debug2(f07f15_2.ff0157(""), f07f15_2.ff0157("") + action);
        bundle.putString(f07f15_2.ff0157(""), sdkType);
        bundle.putString(f07f15_2.ff0157(""), action);
        SdkBootstrap.dispatchAction(context, f07f15_2.ff0157(""), bundle);
    }

    /**
     * Wraps the flag in a bundle and dispatches it; failures are logged as warnings and don't
     * reach command 96's caller.
     */
    public static void sendToggle(Context context, boolean enable) {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean(f07f15_2.ff0157(""), enable);
            sendAction(context, f07f15_2.ff0157(""), bundle);
        } catch (Throwable throwable) {
            Logger2.warn2(f07f15_2.ff0157(""), f07f15_2.ff0157("") + throwable);
        }

    }

    /**
     * Has no body, so commands 52 and 36864 have no effect beyond their return value.
     */
    public static void handleEmpty(Bundle bundle) {
    }

    /**
     * Lets the inner IntentHandleTask reach the private handleBroadcast on a given bridge
     * instance.
     */
    public static void dispatchBroadcast(JCoreActionBridge bridge, Context context, Intent intent) {
        bridge.handleBroadcast(context, intent);
    }

    /**
     * The code and flag arrive in the opposite order from onEvent's arguments: command 18 passes
     * args[1] as flag and args[0] as code.
     */
    private static void logError(String type, String name, boolean flag, int code, String message, Throwable error) {
        LogPrinter.printLog(type, name, flag, code, message, error);
    }

    static {
        // Runs once when the class loads, so flagNames is filled before any onEvent call can read
        // it.
        String[] names = new String[]{f07f15_2.ff0157(""), f07f15_2.ff0157(""), f07f15_2.ff0157(""),
                f07f15_2.ff0157(""), f07f15_2.ff0157(""), f07f15_2.ff0157("")};
        flagNames = names;
    }

    /**
     * Answers command 91. It works like requestData, except that a local Bundle result replaces
     * the answer entirely and gets its local flag set to true; any other local result leaves the
     * Bundle that holds only the flag.
     */
    private Object queryBundle(Context context, String name, int type) throws RemoteException {
        boolean local = ServiceDispatcher.isMainProcess(context);
        Bundle result = new Bundle();
        result.putBoolean(f07f15_2.ff0157(""), local);
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + local);
        Object data = null;
        if (local) {
            data = Invoker.invokeSafely(context, f07f15_2.ff0157(""), null);
            if (data instanceof Bundle) {
                result = (Bundle)data;
                result.putBoolean(f07f15_2.ff0157(""), true);
            }
        } else {
            IDataShare dataShare = DataShare.getInstance(ServiceDispatcher.getProcessName(context));
            if (dataShare != null) {
                Bundle request = new Bundle();
                request.putInt(f07f15_2.ff0157(""), type);
                if (name != null) {
                    request.putString(f07f15_2.ff0157(""), name);
                }

                // The remote reply replaces the answer here too, including a null reply.
                result = dataShare.execute(f07f15_2.ff0157(""), f07f15_2.ff0157(""), request);
            }
        }

        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + result);
        return result;
    }

    /**
     * Dispatches value under one fixed action. Command 0 and handleToggle's true branch use it.
     */
    private static void sendBundle(Context context, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(f07f15_2.ff0157(""), value);
        SdkBootstrap.dispatchAction(context, f07f15_2.ff0157(""), bundle);
    }

    /**
     * Returns DeviceIdProvider's version pair unchanged.
     */
    public static Pair<String, Long> getDeviceIdPair(Context context) {
        return DeviceIdProvider.getVersionInfo(context);
    }

    /**
     * Same shape as sendBundle under a different fixed action; command 1 and handleToggle's false
     * branch use it.
     */
    private static void sendBundleAction(Context context, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(f07f15_2.ff0157(""), value);
        SdkBootstrap.dispatchAction(context, f07f15_2.ff0157(""), bundle);
    }

    /**
     * Command 81: the bundle's boolean chooses between the two single-value dispatches. A null
     * bundle is ignored, and an exception is logged as a warning.
     */
    private static void handleToggle(Context context, String value, Bundle bundle) {
        if (bundle != null) {
            try {
                boolean flag = bundle.getBoolean(f07f15_2.ff0157(""));
                Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + flag);
                if (flag) {
                    sendBundle(context, value);
                    // After the true dispatch, any MessageScheduler entry with id 8000 is
                    // cancelled; the false branch leaves it in place.
                    MessageScheduler.getInstance().cancel(8000);
                } else {
                    sendBundleAction(context, value);
                }
            } catch (Throwable throwable) {
                Logger2.warn(f07f15_2.ff0157(""), f07f15_2.ff0157("") + throwable.getMessage());
            }

        }
    }

    /**
     * Command 80: rebuilds a connectivity intent from the current active network, feeds it to
     * ActionManager, then dispatches the caller's bundle, which may be null.
     */
    private static void handleNetworkChange(Context context, String sdkType, Bundle bundle) {
        try {
            if (bundle != null) {
                boolean flag = bundle.getBoolean(f07f15_2.ff0157(""));
                Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + flag);
            }

            // Clearing both cached strings makes NetworkUtils read the operator and network type
            // afresh after the change.
            NetworkUtils.operatorCache = "";
            NetworkUtils.networkTypeCache = "";
            Intent intent = new Intent();
            intent.setAction(f07f15_2.ff0157(""));
            // Without a context or an active network the intent carries only its action, and
            // ActionManager still receives it.
            if (context != null) {
                ConnectivityManager manager = (ConnectivityManager)context.getSystemService(f07f15_2.ff0157(""));
                if (manager != null) {
                    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        intent.putExtra(f07f15_2.ff0157(""), networkInfo);
                        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + networkInfo.isAvailable() + f07f15_2.ff0157("") + networkInfo.getType());
                    }
                }
            }

            // ActionManager sees the new network state before the bundle is dispatched to the SDK.
            ActionManager.getInstance().handleMessage(context, sdkType, intent);
            SdkBootstrap.dispatchAction(context, f07f15_2.ff0157(""), bundle);
        } catch (Throwable throwable) {
            Logger2.warn(f07f15_2.ff0157(""), f07f15_2.ff0157("") + throwable.getMessage());
        }

    }

    /**
     * Records the new state locally and in EventSender, then dispatches it with its mode so other
     * components follow. Command 66 calls this with mode -1 for a boolean request or with the
     * caller's integer mode.
     */
    public void setEnabled(Context context, boolean enabled, int mode) {
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + enabled + f07f15_2.ff0157("") + mode);
        this.enabled = enabled;
        EventSender.enabled = this.enabled;
        Bundle bundle = new Bundle();
        bundle.putBoolean(f07f15_2.ff0157(""), this.enabled);
        bundle.putInt(f07f15_2.ff0157(""), mode);
        SdkBootstrap.dispatchAction(context, f07f15_2.ff0157(""), bundle);
        // Enabling sets CacheActions' code to 3; disabling clears CacheActions and marks
        // pendingInit.
        if (this.enabled) {
            CacheActions.setCode(context, 3);
        } else {
            this.pendingInit = true;
            CacheActions.clear(context);
        }

    }

    /**
     * Uses SdkBootstrap.postAction rather than dispatchAction; command 2 calls it.
     */
    public void forwardAction(Context context, String action, Bundle bundle) {
        SdkBootstrap.postAction(context, action, bundle);
    }

    /**
     * Asks MessageRouter, for this process name, for the state. If the reply lacks the key it
     * falls back to whether HeartbeatManager is running, and any exception makes the answer false.
     */
    public boolean isEnabled(Context context) {
        try {
            String name = ServiceDispatcher.getProcessName(context);
            Bundle bundle = MessageRouter.getInstance().dispatchCall(context, f07f15_2.ff0157(""), f07f15_2.ff0157(""), null, name);
            if (bundle != null && bundle.containsKey(f07f15_2.ff0157(""))) {
                return bundle.getBoolean(f07f15_2.ff0157(""));
            } else {
                return HeartbeatManager.getInstance().isRunning();
            }
        } catch (Throwable throwable) {
            return false;
        }
    }

    @Override
    public Bundle directHandle(Context context, String sdkType, String action, Bundle bundle) {
        // Hands the call straight to MessageRouter's local handler with the arguments unchanged.
        return MessageRouter.getInstance().handleLocalCall(context, sdkType, action, bundle);
    }

    /**
     * Executor job created by command 31. It lets ActionManager see the intent first and then runs
     * this bridge's broadcast handling, all off the caller's thread.
     */
    public class IntentHandleTask extends TaskCallback {
        private Context context;
        private String action;
        private Intent intent;

        public IntentHandleTask(Context context, Intent intent, String action) {
            this.context = context;
            this.action = action;
            this.intent = intent;
            // name is a field inherited from TaskCallback, set here to one fixed string.
            this.name = f07f15_2.ff0157("");
        }

        @Override
        public void execute() {
            try {
                // Both steps share one try, so if ActionManager throws, the broadcast handling is
                // skipped and only an error is logged.
                ActionManager.getInstance().handleMessage(this.context, this.action, this.intent);
                JCoreActionBridge.dispatchBroadcast(JCoreActionBridge.this, this.context, this.intent);
            } catch (Throwable throwable) {
                Logger2.error(f07f15_2.ff0157(""), f07f15_2.ff0157("") + throwable.getMessage());
            }

        }
    }

    /**
     * Callable used by command 64 so that PeriodicReporter's device-info lookup can run on the
     * executor while the caller waits with a time limit.
     */
    public class DeviceInfoTask implements Callable {
        private Context context;
        private Integer id;

        public DeviceInfoTask(Context context, Integer id) {
            this.context = context;
            this.id = id;
        }

        public Map<String, String> fetchInfo() {
            // id must not be null, since intValue unboxes it; command 64 only builds this task
            // after checking args[0] is an Integer.
            return cn.jiguang.dy.PeriodicReporter.getDeviceInfo(this.context, this.id.intValue());
        }

        @Override
        public Object call() {
            return this.fetchInfo();
        }
    }

    @Override
    public Object onCommonMethod(Context context, String name, Object param) {
        // Passes any named call to Invoker, which returns what the named method produces.
        return Invoker.invokeSafely(context, name, param);
    }

    /**
     * @return Object or null
     */
    @Override
    public Object onEvent(Context context, String sdkType, int cmd, String action, Bundle bundle, Object... args) {
        // onEvent returns the command's result, or null for unknown commands, for most commands
        // that only act, and for any command that throws; a thrown exception never reaches the
        // caller.
        Object result = null;

        try {
            // While SwitchController reports enabled, every command is refused: 82 answers TRUE
            // and all others answer null.
            if (SwitchController.checkEnabled()) {
                if (cmd == 82) {
                    return Boolean.TRUE;
                }
                return result;
            }

            // While ReportManager reports enabled, only command 18, error logging, still runs; all
            // other commands answer null.
            if (cmd != 18 && ReportManager.isEnabled()) {
                return result;
            }

            // Every handler below receives the application context from JConstants, not the
            // caller's context.
            context = JConstants.getAppContext(context);
            String threadName;
            Runnable runnable;
            Bundle extras;
            // Cases that run a Runnable (11 and 75 to 78) set threadName and runnable and jump
            // past the switch with break dispatch to the executor call. All other cases break out
            // of the switch to return result or return directly.
            dispatch: {
                switch(cmd) {
                case 0:
                    // Commands 0 and 1 dispatch sdkType as the single value under their own fixed
                    // actions.
                    sendBundle(context, sdkType);
                    break;
                case 1:
                    sendBundleAction(context, sdkType);
                    break;
                case 2:
                    this.forwardAction(context, action, bundle);
                    break;
                case 3:
                    sendLog(context, sdkType, action, bundle);
                    break;
                case 4:
                    // Commands 4 to 8 are plain reads from ReportHelper; their values go back as
                    // the result.
                    result = ReportHelper.getDeviceInfo(context);
                    break;
                case 5:
                    result = ReportHelper.getStoredString(context);
                    break;
                case 6:
                    result = ReportHelper.getStoredValue(context);
                    break;
                case 7:
                    result = ReportHelper.getNetworkInfo(context);
                    break;
                case 8:
                    result = ReportHelper.getPhoneInfo(context);
                    break;
                case 9:
                    sendEvent(context, action);
                    break;
                case 10:
                    sendAction(context, action, bundle);
                    ScreenStateReporter.reportNow(context);
                    break;
                case 11:
                    // Command 11 needs a Runnable in args[0]; without one nothing runs and null
                    // comes back.
                    if (args != null && args.length > 0 && args[0] instanceof Runnable) {
                        // A matching sdkType wins over the flagNames check. Otherwise an action
                        // from flagNames shares one thread name, and any other action names the
                        // thread itself; for example action "sync" would run on a thread named
                        // "sync".
                        if (!TextUtils.isEmpty(sdkType) && sdkType.toLowerCase().equals(f07f15_2.ff0157(""))) {
                            threadName = f07f15_2.ff0157("");
                        } else if (Arrays.asList(flagNames).contains(action)) {
                            threadName = f07f15_2.ff0157("");
                        } else {
                            threadName = action;
                        }

                        runnable = (Runnable)args[0];
                        break dispatch;
                    }
                    break;
                case 12:
                    // Command 12 also starts the runnable, but right away inside the switch, with
                    // a fixed name or a second fixed name for a matching sdkType, and then returns
                    // null.
                    if (args != null && args.length > 0 && args[0] instanceof Runnable) {
                        threadName = f07f15_2.ff0157("");
                        if (!TextUtils.isEmpty(sdkType) && sdkType.toLowerCase().equals(f07f15_2.ff0157(""))) {
                            threadName = f07f15_2.ff0157("");
                        }

                        TaskExecutor.execute(threadName, (Runnable)args[0]);
                    }
                    break;
                case 14:
                    Object value;
                    // Command 14 reports with the first argument or with null when none is given.
                    if (args != null && args.length > 0) {
                        value = args[0];
                    } else {
                        value = null;
                    }

                    ReportSender.reportEvent(context, sdkType, value);
                    break;
                case 15:
                    // Command 15 checks only that args[1] is a ReportCallBack; args[0] is cast to
                    // JSONObject without a check, and a wrong type is caught by the outer catch.
                    if (args != null && args.length > 1 && args[1] instanceof ReportCallBack) {
                        ReportSender.sendObject(context, (JSONObject)args[0], (ReportCallBack)args[1]);
                    }
                    break;
                case 16:
                    // Commands 16, 17, 50 and 59 each write sdkType into the caller's bundle and
                    // dispatch it under their own action; a null bundle sends nothing.
                    threadName = f07f15_2.ff0157("");
                    sendWithKey(context, sdkType, bundle, threadName);
                    break;
                case 17:
                    threadName = f07f15_2.ff0157("");
                    sendWithKey(context, sdkType, bundle, threadName);
                    break;
                case 18:
                    // Command 18 casts args[0] to Integer, args[1] to Boolean and args[2] to
                    // String without checks. A Throwable in args[3] is optional.
                    if (args != null && args.length > 2) {
                        Throwable cause = null;
                        if (args.length > 3 && args[3] instanceof Throwable) {
                            cause = (Throwable)args[3];
                        }

                        logError(sdkType, action, (Boolean)args[1], (Integer)args[0], (String)args[2], cause);
                    }
                    break;
                case 19:
                    // With a Long argument the server-time adjustment applies to that value;
                    // without one it gives the adjusted current time.
                    if (args != null && args.length > 0 && args[0] instanceof Long) {
                        result = ServerTimeSync.adjustToSeconds(context, (Long)args[0]);
                    } else {
                        result = ServerTimeSync.getAdjustedNowSeconds(context);
                    }
                    break;
                case 20:
                    result = ReportHelper.getLongInfo(context);
                    break;
                case 21:
                    result = ServerTimeSync.getServerTimeOffset(context);
                    break;
                case 22:
                    // Command 22 stores the action string as a string preference item.
                    PreferenceStore.putAll(context, ConfigItem.stringDefault().setValue(action));
                    break;
                case 23:
                    // Command 23 writes the action string into a static JConstants field, so it
                    // affects the whole process.
                    JConstants.testCountry = action;
                    break;
                case 24:
                    // Commands 24, 27, 28 and 29 wrap one typed argument in a new bundle and send
                    // it through sendLog under their own fixed type and action names.
                    if (args != null && args.length > 0 && args[0] instanceof Integer) {
                        extras = new Bundle();
                        extras.putInt(f07f15_2.ff0157(""), (Integer)args[0]);
                        sendLog(context, f07f15_2.ff0157(""), f07f15_2.ff0157(""), extras);
                    }
                    break;
                case 25:
                    // Commands 25 and 92 return values that SdkBootstrap keeps in static fields.
                    result = SdkBootstrap.initResult;
                    break;
                case 26:
                    // args[1] may be null, in which case fillCommonInfo receives a null string.
                    if (args != null && args.length > 1 && args[0] instanceof JSONObject && (args[1] == null || args[1] instanceof String)) {
                        result = ReportHelper.fillCommonInfo(context, (JSONObject)args[0], (String)args[1]);
                        break;
                    }
                    // falls through to 27 when the arguments don't match
                case 27:
                    // Reached either directly for command 27 or from 26 with unmatched arguments;
                    // without a Boolean in args[0] it does nothing.
                    if (args != null && args.length > 0 && args[0] instanceof Boolean) {
                        extras = new Bundle();
                        extras.putBoolean(f07f15_2.ff0157(""), (Boolean)args[0]);
                        sendLog(context, f07f15_2.ff0157(""), f07f15_2.ff0157(""), extras);
                    }
                    break;
                case 28:
                    if (args != null && args.length > 0 && args[0] instanceof Long) {
                        extras = new Bundle();
                        extras.putLong(f07f15_2.ff0157(""), (Long)args[0]);
                        sendLog(context, f07f15_2.ff0157(""), f07f15_2.ff0157(""), extras);
                    }
                    break;
                case 29:
                    if (args != null && args.length > 0 && args[0] instanceof Integer) {
                        extras = new Bundle();
                        extras.putInt(f07f15_2.ff0157(""), (Integer)args[0]);
                        sendLog(context, f07f15_2.ff0157(""), f07f15_2.ff0157(""), extras);
                    }
                    break;
                case 30:
                    if (args != null && args.length > 0 && args[0] instanceof Integer) {
                        // Command 30 returns handleCommand's answer directly, an empty Bundle or
                        // null, bypassing result.
                        return handleCommand(context, (Integer)args[0], bundle);
                    }
                    break;
                case 31:
                    if (args != null && args.length > 0 && args[0] instanceof Intent) {
                        // Command 31 hands the intent to the executor and returns null at once;
                        // the caller's sdkType becomes the ActionManager action.
                        TaskExecutor.execute(f07f15_2.ff0157(""), new IntentHandleTask(context, (Intent)args[0], sdkType));
                    }
                    break;
                case 34:
                    result = ReportHelper.getPackageChannel(context);
                    break;
                case 35:
                    if (args != null && args.length > 2 && args[0] instanceof Long && args[1] instanceof String && args[2] instanceof String) {
                        // Command 35 saves three caller values and the current time in a single
                        // saveAll call.
                        PreferenceStore.saveAll(context, ConfigItem.longZeroPlain().setValue((Long)args[0]), ConfigItem.stringSyncedThree().setValue((String)args[1]), ConfigItem.stringWithPrefixSynced().setValue((String)args[2]), ConfigItem.longZeroPlainAlt().setValue(System.currentTimeMillis()));
                    }
                    break;
                case 36:
                    if (args != null && args.length > 0 && args[0] instanceof String) {
                        // Command 36 sends an empty intent whose action is the caller's string.
                        DeviceInfo.sendBroadcastSafely(context, new Intent((String)args[0]));
                    }
                    break;
                case 37:
                    if (args != null && args.length > 0 && args[0] instanceof Long) {
                        ServerTimeSync.saveServerTime(context, (Long)args[0]);
                    }
                    break;
                case 38:
                    // Command 38 clears one preference file chosen by a fixed name.
                    PreferenceStore.clearPreferences(context, f07f15_2.ff0157(""));
                    break;
                case 39:
                    // Command 39 sends with the first argument or with null when none is given.
                    Object param = args != null && args.length > 0 ? args[0] : null;
                    ReportSender.sendAsync(context, param);
                    break;
                case 40:
                    // Command 40 needs both a Boolean and a Long, which go to
                    // dispatchSwitchAction.
                    if (args != null && args.length > 1 && args[0] instanceof Boolean && args[1] instanceof Long) {
                        SdkBootstrap.dispatchSwitchAction(context, (Boolean)args[0], (Long)args[1]);
                    }
                    break;
                case 41:
                    if (args != null && args.length > 1 && args[0] instanceof String && args[1] instanceof JSONObject) {
                        result = ReportSender.saveReport(context, (String)args[0], (JSONObject)args[1]);
                    }
                    break;
                case 42:
                    if (args != null && args.length > 0 && args[0] instanceof String) {
                        result = ReportHelper.readJsonConfig(context, (String)args[0]);
                    }
                    break;
                case 43:
                    result = ReportHelper.getActionMap();
                    break;
                case 44:
                    if (args != null && args.length > 1 && args[0] instanceof String && args[1] instanceof Long) {
                        PreferenceStore.putAll(context, ConfigItem.stringEmptyPlain().setValue((String)args[0]), ConfigItem.longZeroForced().setValue((Long)args[1]));
                    }
                    break;
                case 45:
                    result = ReportHelper.getSavedString(context);
                    break;
                case 46:
                    result = ReportHelper.getCounters(context);
                    break;
                case 47:
                    result = ReportHelper.isReportDue(context);
                    break;
                case 48:
                    ReportHelper.initActivityLifecycle(context);
                    break;
                case 49:
                    return Boolean.TRUE;
                case 50:
                    threadName = f07f15_2.ff0157("");
                    sendWithKey(context, sdkType, bundle, threadName);
                    break;
                case 51:
                    if (args != null && args.length == 1 && args[0] instanceof Integer) {
                        // Command 51 needs exactly one Integer argument; any other count does
                        // nothing.
                        PreferenceStore.putAll(context, ConfigItem.intMinusOneForced().setValue((Integer)args[0]));
                    }
                    break;
                case 52:
                    handleEmpty(bundle);
                    break;
                case 53:
                    result = cn.jiguang.deviceinfo.DeviceInfo.buildInfoJson(context, 53);
                    break;
                case 54:
                    if (args != null && args.length > 2) {
                        // Command 54 casts its three arguments without checks; a wrong type or a
                        // null Integer is caught by the outer catch.
                        String statName = (String)args[0];
                        int firstValue = (Integer)args[1];
                        int secondValue = (Integer)args[2];
                        Bundle statBundle = new Bundle();
                        statBundle.putString(f07f15_2.ff0157(""), statName);
                        statBundle.putInt(f07f15_2.ff0157(""), firstValue);
                        statBundle.putInt(f07f15_2.ff0157(""), secondValue);
                        Invoker.invokeSafely(context, f07f15_2.ff0157(""), statBundle);
                    }
                    break;
                case 55:
                    // Command 55 applies a settings bundle directly, unlike command 30 with 4096,
                    // which first takes it out of a nested bundle.
                    applyConfig(context, bundle);
                    break;
                case 56:
                    // Command 56 picks a PushSA call by matching the action against seven fixed
                    // names; an unmatched action does nothing.
                    if (f07f15_2.ff0157("").equals(action)) {
                        // Resume and pause are forwarded only when
                        // JConstants.isInstrumentationHookFailed is set; kill-process and the
                        // other calls are always forwarded.
                        if (JConstants.isInstrumentationHookFailed) {
                            PushSA.getInstance().onResume(context);
                        }
                    } else if (f07f15_2.ff0157("").equals(action)) {
                        if (JConstants.isInstrumentationHookFailed) {
                            PushSA.getInstance().onPause(context);
                        }
                    } else if (f07f15_2.ff0157("").equals(action)) {
                        PushSA.getInstance().onKillProcess(context);
                    } else if (f07f15_2.ff0157("").equals(action)) {
                        if (args != null && args.length > 0 && args[0] instanceof Boolean) {
                            PushSA.getInstance().setStatEnable((Boolean)args[0]);
                        }
                    } else if (f07f15_2.ff0157("").equals(action)) {
                        if (args != null && args.length > 0 && args[0] instanceof Long) {
                            PushSA.getInstance().setInterval((Long)args[0]);
                        }
                    } else if (f07f15_2.ff0157("").equals(action)) {
                        if (args != null && args.length > 0 && args[0] instanceof String) {
                            PushSA.getInstance().onFragmentResume(context, (String)args[0]);
                        }
                    } else if (f07f15_2.ff0157("").equals(action) && args != null && args.length > 0 && args[0] instanceof String) {
                        PushSA.getInstance().onFragmentPause(context, (String)args[0]);
                    }
                    break;
                case 57:
                    if (args != null && args.length > 0 && args[0] instanceof Integer) {
                        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + args[0]);
                        PreferenceStore.putAll(context, ConfigItem.intZeroForcedAlt().setValue((Integer)args[0]));
                    }
                    break;
                case 58:
                    result = ReportHelper.getIntInfo(context);
                    break;
                case 59:
                    threadName = f07f15_2.ff0157("");
                    sendWithKey(context, sdkType, bundle, threadName);
                    break;
                case 60:
                    // Command 60 falls back to false and a fixed tag when the arguments are
                    // missing or of other types.
                    boolean flag = false;
                    String tag = f07f15_2.ff0157("");
                    if (args != null && args.length > 0 && args[0] instanceof Boolean) {
                        flag = (Boolean)args[0];
                    }

                    if (args != null && args.length > 1 && args[1] instanceof String) {
                        tag = (String)args[1];
                    }

                    result = JConstants.isAndroidQ(context, flag, tag);
                    break;
                case 61:
                    // Command 61 needs at least eight arguments and casts each one by position
                    // without checks.
                    if (args != null && args.length > 7) {
                        ReportSender.onSendFinished(context, (Integer)args[0], (JSONObject)args[1], (byte[])args[2], (Integer)args[3], (File)args[4], (Set)args[5], (ReportCallBack)args[6], (String)args[7]);
                    }
                    break;
                case 62:
                    if (args != null && args.length > 0) {
                        // Commands 62 and 63 take target names from args as strings; command 63
                        // returns the router's reply.
                        String targetName = (String)args[0];
                        MessageRouter.getInstance().sendAction(context, targetName, action, bundle);
                    }
                    break;
                case 63:
                    if (args != null && args.length > 1) {
                        String moduleName = (String)args[0];
                        String extraName = (String)args[1];
                        result = MessageRouter.getInstance().dispatchCall(context, moduleName, action, bundle, extraName);
                    }
                    break;
                case 64:
                    if (args != null && args.length == 1 && args[0] instanceof Integer) {
                        try {
                            // Command 64 runs the device-info lookup on the executor and waits up
                            // to 2 seconds. Example: if the lookup takes 3 seconds, the timeout is
                            // logged and null comes back, and the task is not cancelled.
                            FutureTask task = new FutureTask(new DeviceInfoTask(context, (Integer)args[0]));
                            TaskExecutor.execute(f07f15_2.ff0157(""), task);
                            // Exceptions other than a timeout, such as a failure inside the
                            // lookup, reach the outer catch and also give null.
                            result = task.get(2L, TimeUnit.SECONDS);
                        } catch (TimeoutException timeout) {
                            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                        }
                    }
                    break;
                case 65:
                    if (args != null && args.length == 1 && args[0] instanceof Integer) {
                        cn.jiguang.dy.PeriodicReporter.getInstance().report(context, (Integer)args[0], "");
                    }
                    break;
                case 66:
                    if (args != null && args.length > 0) {
                        boolean enable;
                        // Before SDK version 250 the request is a Boolean and passes mode -1. From
                        // 250 on it must be an Integer mode, and any other type returns null
                        // without changing anything.
                        if (JConstants.SDK_VERSION_INT < 250 && args[0] instanceof Boolean) {
                            enable = (Boolean)args[0];
                            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + enable);
                            this.setEnabled(context, enable, -1);
                        } else {
                            if (JConstants.SDK_VERSION_INT < 250 || !(args[0] instanceof Integer)) {
                                Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                                return result;
                            }

                            int mode = (Integer)args[0];
                            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + mode);
                            // Any non-zero mode counts as enabled and is passed on unchanged; for
                            // example mode 2 enables with mode 2.
                            enable = mode != 0;
                            this.setEnabled(context, enable, mode);
                        }

                        // Enabling switches with false and no delay and logs the value 1;
                        // disabling sends the pending data with a null argument.
                        if (enable) {
                            SdkBootstrap.dispatchSwitchAction(context, false, 0L);
                            extras = new Bundle();
                            extras.putInt(f07f15_2.ff0157(""), 1);
                            sendLog(context, f07f15_2.ff0157(""), f07f15_2.ff0157(""), extras);
                        } else {
                            ReportSender.sendAsync(context, (Object)null);
                            ReportSender.reportEvent(context, sdkType, (Object)null);
                        }
                    }
                    break;
                case 67:
                    // Command 67 returns isEnabled's cross-process answer, not the local enabled
                    // field.
                    result = this.isEnabled(context);
                    break;
                case 68:
                    result = Invoker.invokeSafely(context, f07f15_2.ff0157(""), null);
                    break;
                case 69:
                    if (args != null && args.length == 1 && args[0] instanceof Integer) {
                        cn.jiguang.dy.PeriodicReporter.getInstance().report(context, (Integer)args[0]);
                    }
                    break;
                case 70:
                    // Commands 70 and 71 turn CrashHandler on and off for the application context.
                    CrashHandler.getInstance().enable(context);
                    break;
                case 71:
                    CrashHandler.getInstance().disable(context);
                    break;
                case 72:
                    // Command 72 needs exactly four arguments; args[3] is cast to Integer without
                    // a type check.
                    if (args != null && args.length == 4 && args[0] instanceof String && args[1] instanceof Integer && args[2] instanceof Integer) {
                        sendStats(context, (String)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3]);
                    }
                    break;
                case 73:
                    if (args != null && args.length > 0 && args[0] instanceof Boolean) {
                        extras = new Bundle();
                        extras.putBoolean(f07f15_2.ff0157(""), (Boolean)args[0]);
                        sendLog(context, f07f15_2.ff0157(""), f07f15_2.ff0157(""), extras);
                    }
                    // falls through to 74
                case 74:
                    // Command 74, and 73 after its log, hand a non-null bundle to one named common
                    // method.
                    if (bundle != null) {
                        Invoker.invokeSafely(context, f07f15_2.ff0157(""), bundle);
                    }
                    break;
                case 75:
                    // Commands 75 to 78 each give the runnable a different fixed thread name and
                    // leave the block, so it starts at the executor call below.
                    if (args != null && args.length > 0 && args[0] instanceof Runnable) {
                        threadName = f07f15_2.ff0157("");
                        runnable = (Runnable)args[0];
                        break dispatch;
                    }
                    break;
                case 76:
                    if (args != null && args.length > 0 && args[0] instanceof Runnable) {
                        threadName = f07f15_2.ff0157("");
                        runnable = (Runnable)args[0];
                        break dispatch;
                    }
                    break;
                case 77:
                    if (args != null && args.length > 0 && args[0] instanceof Runnable) {
                        threadName = f07f15_2.ff0157("");
                        runnable = (Runnable)args[0];
                        break dispatch;
                    }
                    break;
                case 78:
                    if (args != null && args.length > 0 && args[0] instanceof Runnable) {
                        threadName = f07f15_2.ff0157("");
                        runnable = (Runnable)args[0];
                        break dispatch;
                    }
                    break;
                case 79:
                    if (args != null && args.length > 1 && args[0] instanceof String && args[1] instanceof String) {
                        result = FileCache.writeFile(context, (String)args[0], (String)args[1]);
                    }
                    break;
                case 80:
                    handleNetworkChange(context, sdkType, bundle);
                    break;
                case 81:
                    handleToggle(context, sdkType, bundle);
                    break;
                case 82:
                    // Outside the SwitchController gate, command 82 always answers FALSE.
                    result = Boolean.FALSE;
                    break;
                case 83:
                    if (args != null && args.length > 1 && args[0] instanceof Runnable && args[1] instanceof Integer) {
                        // Command 83 schedules the runnable with the Integer in args[1] as its
                        // delay.
                        TaskExecutor.schedule(f07f15_2.ff0157(""), (Runnable)args[0], (Integer)args[1]);
                    }
                    break;
                case 84:
                case 85:
                    // Commands 84 and 85 always answer with an empty string.
                    result = "";
                    break;
                case 86:
                    result = ProfileBuilder.buildProfile(context);
                    break;
                case 89:
                case 90:
                    // Commands 89 and 90 both go to CacheActions with the action and bundle.
                    result = CacheActions.dispatch(context, action, bundle);
                    break;
                case 88:
                    // Command 88 reports only from SDK version 285 upward, with args[0] cast to
                    // String.
                    if (args != null && args.length > 0 && JConstants.SDK_VERSION_INT > 284) {
                        cn.jiguang.bm.InitStatusReporter.getInstance().report(context, 20002, 0, (String)args[0]);
                    }
                    break;
                case 91:
                    // Commands 91 and 94 pass sdkType as the name and the command number itself as
                    // the type.
                    result = this.queryBundle(context, sdkType, cmd);
                    break;
                case 92:
                    result = SdkBootstrap.startResult;
                    break;
                case 93:
                    // Command 93 passes an uncaught-exception pair on to CrashHandler; missing or
                    // mistyped arguments do nothing.
                    if (args != null && args.length >= 2 && args[0] instanceof Thread && args[1] instanceof Throwable) {
                        Thread thread = (Thread)args[0];
                        Throwable error = (Throwable)args[1];
                        CrashHandler.getInstance().handleException(thread, error);
                    }
                    break;
                case 94:
                    result = this.requestData(context, sdkType, cmd);
                    break;
                case 95:
                    result = DeviceInfo.isSourceDirPrefixed(context);
                    break;
                case 96:
                    if (args != null && args.length > 0 && args[0] instanceof Boolean) {
                        // Command 96 sets ActionGate's static flag first and then dispatches the
                        // same value.
                        boolean enableFlag = (Boolean)args[0];
                        Logger2.debug2(f07f15_2.ff0157(""), f07f15_2.ff0157("") + enableFlag);
                        cn.jiguang.ca.ActionGate.setEnabled(enableFlag);
                        sendToggle(context, enableFlag);
                    }
                    break;
                case 97:
                    // Command 97 creates an empty list, lets the named method fill it, and returns
                    // the same list.
                    ArrayList list = new ArrayList<>();
                    Invoker.invokeSafely(context, f07f15_2.ff0157(""), list);
                    result = list;
                    break;
                case 98:
                    result = cn.jiguang.ca.ActionGate.isEnabled();
                    break;
                case 99:
                    // Command 99 returns null when args is null, without reaching DeviceInfo.
                    result = getPackageInfo(context, args);
                    break;
                default:
                    // Unknown command numbers, including 13, 32, 33 and 87, return null.
                    return null;
                }

                // Every case that breaks out of the switch ends here; only the Runnable cases jump
                // past this return.
                return result;
            }

            // Reached only through break dispatch, so threadName and runnable are always set here.
            TaskExecutor.execute(threadName, runnable);
        } catch (Throwable throwable) {
            // Any exception from a handler or a cast is logged as a warning, and the method
            // answers null.
            Logger2.warn(f07f15_2.ff0157(""), f07f15_2.ff0157("") + throwable);
        }

        return null;
    }

}
