/*
 * Finds which of the app's services is a JCommonService subclass, and the process it runs in, and
 * keeps both in static caches. getServiceClassName first asks for services that match a decoded
 * action inside the app's own package, then scans the package's components. getProcessName and
 * isMainProcess build on that result. Actions are sent to that service through MessageRouter,
 * handed to SdkBootstrap when no service is found, or handled in the current process through
 * ActionDispatcher.
 */
package cn.jiguang.router;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.internal.JConstants;
import cn.jiguang.log3.Logger2;
import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.util2.DeviceInfo;
import cn.jpush.android.service.JCommonService;

import strings.protect.decoder.StringDecoder;

public class ServiceDispatcher {

    /**
     * Double-checked creation: the volatile field together with the lock makes sure only one
     * instance is ever published.
     */
    private static volatile ServiceDispatcher instance;
    private static final Object lock = new Object();
    /**
     * Once set, even to the empty string, this is returned at once, so the lookup runs only until
     * it first completes.
     */
    private static String serviceClassName = null;
    private static String processName = null;

    public static ServiceDispatcher getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ServiceDispatcher();
                }
            }
        }

        return instance;
    }

    /**
     * Cached after the first call. With no service it falls back to the package name; otherwise it
     * takes the process declared for that service.
     */
    public static String getProcessName(Context context) {
        if (processName != null) {
            return processName;
        }
        String serviceClassName = getServiceClassName(context);
        if (TextUtils.isEmpty(serviceClassName)) {
            processName = context.getPackageName();
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + processName);
        } else {
            processName = DeviceInfo.getServiceProcessName(context, serviceClassName);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + processName);
        }

        return processName;
    }

    /**
     * True when the current process name equals the service's process, which is the package-named
     * process when no service exists.
     */
    public static boolean isMainProcess(Context context) {
        String serviceProcessName = getProcessName(context);
        return DeviceInfo.getProcessName(context).equals(serviceProcessName);
    }

    public static String getServiceClassName(Context context) {
        try {
            //利用配置文件配置的class
            if (serviceClassName != null) {
                return serviceClassName;
            }
            // The intent is limited to the app's own package, so only services declared by this
            // app can match.
            Intent intent = new Intent();
            intent.setAction(StringDecoder.decode(""));
            intent.setPackage(context.getPackageName());
            String serviceClassNameTmp = DeviceInfo.getServiceClassName(context, intent, "");
            if (!TextUtils.isEmpty(serviceClassNameTmp)) {
                // Accepts the match only if it extends JCommonService. A class that fails to load
                // throws, and the catch below lets the scan run instead.
                if (JCommonService.class.isAssignableFrom(Class.forName(serviceClassNameTmp))) {
                    serviceClassName = serviceClassNameTmp;
                    Logger2.info2(StringDecoder.decode(""), StringDecoder.decode("") + serviceClassName + StringDecoder.decode(""));
                }
            }
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }

        //自动扫描的class
        if (TextUtils.isEmpty(serviceClassName)) {
            // Fallback: scans the package's declared components for one of type JCommonService.
            ComponentInfo serviceInfo = DeviceInfo.getComponentInfo(context, context.getPackageName(), JCommonService.class);
            if (serviceInfo != null) {
                serviceClassName = serviceInfo.name;
                Logger2.info2(StringDecoder.decode(""), StringDecoder.decode("") + serviceClassName + StringDecoder.decode(""));
            }
        }

        // Turning null into the empty string makes the cache non-null, so a failed lookup is not
        // repeated.
        if (TextUtils.isEmpty(serviceClassName)) {
            serviceClassName = "";
        }

        return serviceClassName;
    }

    /**
     * Any Throwable is caught and logged, so callers never see an error from dispatching.
     */
    public void dispatchToService(Context context, String action, Bundle dispatchData) {
        try {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + action + StringDecoder.decode("") + (dispatchData == null ? StringDecoder.decode("") : dispatchData.toString()));
            String serviceClassName = getServiceClassName(context);
            // With no service found, the action goes to SdkBootstrap instead of being routed to a
            // component.
            if (TextUtils.isEmpty(serviceClassName)) {
                SdkBootstrap.postAction(context, action, dispatchData);
                return;
            }

            MessageRouter.getInstance().sendAction(context, serviceClassName,
                    action, dispatchData);
        } catch (Throwable e) {
            Logger2.error3(StringDecoder.decode(""), StringDecoder.decode(""), e);
        }
    }

    /**
     * Handles the action in the current process with no service hop; errors are caught and logged
     * just as in dispatchToService.
     */
    public void dispatchLocal(Context context, String action, Bundle dispatchData) {
        try {
            Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + action + StringDecoder.decode("") +
                    (dispatchData == null ? StringDecoder.decode("") : dispatchData.toString()));
            cn.jiguang.events.ActionDispatcher.handleAction(JConstants.getAppContext(context), action, dispatchData);
        } catch (Throwable e) {
            Logger2.error3(StringDecoder.decode(""), StringDecoder.decode(""), e);
        }
    }
}
