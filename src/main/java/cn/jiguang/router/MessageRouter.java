/*
 * Routes a named action to a service or broadcast receiver class, or to one special non-class
 * target, which may run in another process of the same app. sendAction finds the process that the
 * target class declares and calls dispatchCall. dispatchCall runs the action in place when that is
 * the current process. Otherwise it tries the DataShare binder, then a ContentProvider call. When
 * every route returns null, sendAction starts the component with an explicit Intent. The static
 * authorityCache maps each process name to the provider URI found for it, and all callers share
 * it.
 */
package cn.jiguang.router;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.android.IDataShare;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.dispatch.HeartbeatManager;
import cn.jiguang.internal.ActionManager;
import cn.jiguang.internal.JCoreInternalHelper;
import cn.jiguang.log3.Logger2;
import cn.jiguang.util2.DeviceInfo;

import static strings.encoded.decoder.StringDecoder.decode;

import cn.jpush.android.service.DataShare;
import cn.jpush.android.service.JCommonService;
import cn.jpush.android.service.PushReceiver;

import java.util.HashMap;
import java.util.Map;

public class MessageRouter {//消息路由

    private static MessageRouter instance;
    /**
     * Holds only non-empty URIs, so a process with no matching provider is looked up again on each
     * call.
     */
    private static Map<String, String> authorityCache = new HashMap<String, String>();

    private MessageRouter() {

    }

    /**
     * A null result means this route failed (no IDataShare for the process, or a Throwable was
     * caught), so dispatchCall goes on to the provider route. Only the target equal to the decoded
     * constant uses execute and gets a real reply. Every other target fires onAction and gets back
     * an empty Bundle as a success marker.
     */
    private Bundle toDataShareService(String targetProcess, String targetAction, Bundle extra, String processName) {
        String result = targetProcess + decode("") + targetAction;

        try {
            IDataShare dataShare = DataShare.getInstance(processName);
            if (dataShare != null) {
                Logger2.debug(decode(""), decode("") + result);
                //根据目标决定使用有返回值的调用还是无返回值的调用
                if (decode("").equals(targetProcess)) {
                    return dataShare.execute(targetProcess, targetAction, extra);
                } else {
                    dataShare.onAction(targetProcess, targetAction, extra);
                    return new Bundle();//返回一个空的bundle表示调用结束了
                }
            }
            Logger2.debug(decode(""), processName + decode("") + result);
        } catch (Throwable e) {
            Logger2.warn(decode(""), decode("") + result + decode("") + e);
        }
        return null;
    }

    /**
     * Creates the singleton lazily, re-checking inside the class lock so that two threads racing
     * past the first null check still build only one instance.
     */
    public static MessageRouter getInstance() {
        if (instance == null) {
            synchronized (MessageRouter.class) {
                if (instance == null) {
                    instance = new MessageRouter();
                }
            }
        }

        return instance;
    }


    /**
     * Tries two provider authorities, each the package name plus a suffix, and takes the first
     * whose declared process equals processName. For example, if the first provider runs in "pkg"
     * and the second in "pkg:remote", asking for "pkg:remote" picks the second. The match is
     * wrapped into URI form and cached. If neither matches, it returns "" without caching.
     */
    private static String getProcessAuthority(Context context, String processName) {
        String processAuthority = authorityCache.get(processName);
        if (!TextUtils.isEmpty(processAuthority)) {
            return processAuthority;
        }

        String authority = context.getPackageName() + decode("");
        ProviderInfo providerInfo = DeviceInfo.getProviderInfo3(context, context.getPackageName(), authority);
        //先检验默认进程是否符合
        if (!processName.equals(providerInfo != null ? providerInfo.processName : null)) {//再检验另一个provider的进程
            authority = context.getPackageName() + decode("");
            providerInfo = DeviceInfo.getProviderInfo3(context, context.getPackageName(), authority);
            if (!processName.equals(providerInfo != null ? providerInfo.processName : null)) {//否则返回空,因为配置不存在
                return "";
            }
        }

        authority = decode("") + authority + decode("");
        authorityCache.put(processName, authority);

        return authority;
    }

    /**
     * A null class (Class.forName failed in sendAction) or a class that is neither a receiver nor
     * a service yields false. The Intent is explicit and limited to this package.
     */
    private boolean startComponent(Context context, Class<?> clazz, String action, Bundle bundle) {
        if (clazz == null) {
            return false;
        }

        String key = clazz.getName() + decode("") + action;

        try {
            Intent intent = new Intent();
            intent.setClass(context, clazz);
            intent.setAction(action);
            intent.setPackage(context.getPackageName());
            if (bundle != null) {
                intent.putExtras(bundle);
            }

            // A broadcast counts as success once sent, whether or not anything receives it.
            if (BroadcastReceiver.class.isAssignableFrom(clazz)) {
                context.sendBroadcast(intent);
                Logger2.debug(decode(""), decode("") + key);
                return true;
            } else if (Service.class.isAssignableFrom(clazz)) {
                // A service counts as started only when startService returns a component name.
                ComponentName componentName = context.startService(intent);
                if (componentName != null) {
                    Logger2.debug(decode(""), decode("") + key);
                    return true;
                } else {
                    Logger2.warn(decode(""), decode("") + key + decode(""));
                }
            }
        } catch (Throwable e) {
            Logger2.warn(decode(""), decode("") + key + decode("") + e);
        }

        return false;
    }

    //通过contentProvider跨进程通信
    private Bundle toProvider(Context context, String targetProcess, String targetAction, Bundle extra, String processName) {
        String result = targetProcess + decode("") + targetAction;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                String authority = getProcessAuthority(context, processName);
                if (!TextUtils.isEmpty(authority)) {
                    Uri uri2 = Uri.parse(authority);
                    Logger2.debug(decode(""), decode("") + authority + decode("") + result);
                    return context.getContentResolver().call(uri2, targetProcess, targetAction, extra);
                } else {
                    Logger2.debug(decode(""), decode(""));
                }
            }
        } catch (Throwable e) {
            Logger2.warn(decode(""), decode("") + e);
        }
        return null;
    }

    /**
     * Returns null when processName or the current process name is empty.
     */
    public Bundle dispatchCall(Context context, String targetProcess, String targetAction, Bundle extra, String processName) {
        if (!TextUtils.isEmpty(processName)) {
            String processName2 = DeviceInfo.getProcessName(context);
            if (!TextUtils.isEmpty(processName2)) {
                // In the same process, the handleLocalCall result is returned as is, even when
                // null; the cross-process routes are not tried.
                if (processName2.equals(processName)) {
                    return handleLocalCall(context, targetProcess, targetAction, extra);
                }

                // Order matters: the binder route comes first, and the provider is only a fallback
                // when it returns null.
                Bundle result = toDataShareService(targetProcess, targetAction, extra, processName);
                if (result != null) {
                    return result;
                }

                result = toProvider(context, targetProcess, targetAction, extra, processName);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * A non-null Bundle from dispatchCall counts as success, even an empty one. Otherwise the
     * component is started directly.
     */
    public boolean sendAction(Context context, String targetProcess, String targetAction, Bundle extra) {
        String key = targetProcess + decode("") + targetAction;
        String processName = null;
        Class<?> clazz = null;

        try {
            // Only Service or BroadcastReceiver classes get a process name. For any other class,
            // or if the lookup fails, processName stays null, so dispatchCall returns null right
            // away. If forName throws, clazz also stays null and startComponent returns false.
            clazz = Class.forName(targetProcess);
            if (Service.class.isAssignableFrom(clazz)) {
                processName = DeviceInfo.getServiceProcessName(context, targetProcess);
            } else if (BroadcastReceiver.class.isAssignableFrom(clazz)) {
                processName = DeviceInfo.getReceiverProcessName(context, targetProcess);
            }
        } catch (Throwable e) {
            Logger2.debug(decode(""), key + decode("") + e);
        }

        try {
            if (dispatchCall(context, targetProcess, targetAction, extra, processName) != null) {
                return true;
            }

            if (startComponent(context, clazz, targetAction, extra)) {
                return true;
            }
        } catch (Throwable e) {
            Logger2.warn(decode(""), decode("") + key + decode("") + e);
        }

        Logger2.error(decode(""), decode("") + key);
        return false;
    }

    /**
     * Runs the action in the current process. A non-null Bundle means it was handled; null means
     * an unknown action, an unusable class or a caught Throwable.
     */
    public Bundle handleLocalCall(Context context, String targetProcess, String targetAction, Bundle extra) {
        try {
            Logger2.debug(decode(""), decode("") + targetProcess + decode("") + targetAction);
            // The special target is matched before any class lookup because it is not a class
            // name.
            if (decode("").equals(targetProcess)) {
                if (targetAction.equals(decode(""))) {
                    // Reports whether the heartbeat is running, under a single boolean key.
                    boolean ready = HeartbeatManager.getInstance().isRunning();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(decode(""), ready);

                    return bundle;
                } else if (decode("").equals(targetAction)) {
                    // extra must be non-null here, or the NullPointerException is caught and the
                    // method returns null. A missing api key reads as 0 and missing strings as
                    // null.
                    int api = extra.getInt(decode(""));
                    String appKey = extra.getString(decode(""));
                    String sdkVersion = extra.getString(decode(""));
                    Bundle data = extra.getBundle(decode(""));
                    Logger2.debug(decode(""), decode("") + api + decode("") + appKey + decode("") + sdkVersion + decode("") + data);
                    Object object = JCoreManager.onEvent(context, sdkVersion, api, appKey, data);
                    // Any reply from JCoreManager that is not a Bundle becomes null, so the caller
                    // sees this route as failed.
                    if (object instanceof Bundle) {
                        return (Bundle) object;
                    }
                    return null;
                }

                Logger2.error(decode(""), decode("") + targetProcess + decode("") + targetAction);
                return null;
            }

            Class<?> clazz = Class.forName(targetProcess);
            if (!BroadcastReceiver.class.isAssignableFrom(clazz) && !Service.class.isAssignableFrom(clazz)) {
                Logger2.error(decode(""), decode("") + targetProcess + decode("") + targetAction);
                return null;
            }

            // JCommonService subclasses are not built or started. The action and extra go to
            // JCoreInternalHelper instead, and an empty Bundle reports success.
            if (JCommonService.class.isAssignableFrom(clazz)) {
                Logger2.debug(decode(""), decode("") + targetProcess + decode("") + targetAction);
                JCoreInternalHelper.getInstance().onEvent(context, decode(""), 2, true, targetAction, extra);
                return new Bundle();
            }

            Intent intent = new Intent(targetAction);
            intent.setClass(context, clazz);
            if (extra != null) {
                intent.putExtras(extra);
            }
            intent.setPackage(context.getPackageName());

            // The package name is also added as a category, on top of the explicit class and
            // package.
            intent.addCategory(context.getPackageName());
            if (PushReceiver.class.isAssignableFrom(clazz)) {
                Logger2.debug(decode(""), decode("") + targetProcess + decode("") + targetAction);
                String messageId = null;
                if (extra != null) {
                    // With no extra, messageId stays null and is still passed to ActionManager.
                    messageId = extra.getString(decode(""));
                }

                ActionManager.getInstance().handleMessage(context, messageId, intent);
            } else if (BroadcastReceiver.class.isAssignableFrom(clazz)) {
                Logger2.debug(decode(""), decode("") + targetProcess + decode("") + targetAction);
                // Other receivers are built fresh through newInstance and run on the calling
                // thread; no system broadcast is sent.
                BroadcastReceiver receiver = (BroadcastReceiver) clazz.newInstance();
                receiver.onReceive(context, intent);
            } else {
                Logger2.debug(decode(""), decode("") + targetProcess + decode("") + targetAction);
                // A fresh service object gets only onStartCommand, with flags and startId both 0;
                // this code never calls onCreate on it.
                Service service = (Service) clazz.newInstance();
                service.onStartCommand(intent, 0, 0);
            }

            // An empty Bundle tells dispatchCall the action was handled.
            return new Bundle();
        } catch (Throwable e) {
            Logger2.error(decode(""), decode("") + e);
        }

        return null;
    }
}
