/*
 * Abstract entry point of the push implementation: activities, receivers and API classes call
 * get() and hand their work to the instance it returns. get() builds that instance once by
 * reflection from a fixed class name with its no-argument constructor. It returns null when the
 * class cannot be loaded or built, and every caller shown checks for that null.
 */
package cn.jpush.android.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Set;

import cn.jpush.android.api.CallBackParams;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * The push action: what the public interface, the components and the core hand on to.
 * The implementation is loaded by class name, as the core loads its actions.
 */
public abstract class JPushAction {

    public static final String ACTION_INIT = "init";
    /**
     * Must name a concrete subclass with an accessible no-argument constructor.
     */
    private static final String IMPL = "cn.jpush.android.action.ActionHandler";
    private static JPushAction instance;

    public static synchronized JPushAction get() {
        // A failed load leaves instance null, so the next get() tries again.
        if (instance == null) {
            try {
                instance = (JPushAction) Class.forName(IMPL).getDeclaredConstructor().newInstance();
            } catch (Throwable t) {
                Logger.ww("JPushAction", "no push action: " + t);
            }
        }
        return instance;
    }

    public abstract String getSdkVersion(String name);

    public abstract Object beforLogin(Context context, String appkey, int customChannelId, String info);

    /**
     * A generic entry taking an action name such as ACTION_INIT and an argument.
     */
    public abstract Object handleAction(Context context, String action, Object object);

    /**
     * JNotifyActivity passes the intent it was started with.
     */
    public abstract void handleNotificationIntent(Context context, Intent intent);

    public abstract void setAliasAndTags(Context context, String alias, Set<String> tags, CallBackParams params);

    /**
     * TagAliasReceiver passes the sequence and code read from its broadcast, plus the intent.
     */
    public abstract void onTagAliasResponse(Context context, long sequence, int actionError, Intent intent);

    public abstract void onActivityLifeCallback(Activity activity, String lifeCall);

    /**
     * A null result makes PopWinActivity finish at once.
     */
    public abstract ProxyActivityAction getPopWinActivity(Context context);

    /**
     * A null result makes PushActivity finish at once.
     */
    public abstract ProxyActivityAction getPushActivity(Context context);

    public abstract void onNotifyMessageArrived(Context context, NotificationMessage message);

    public abstract void onNotifyMessageOpened(Context context, NotificationMessage message);

    public abstract void onMultiAction(Context context, Intent data);

    public abstract void onMessage(Context context, CustomMessage message);

    public abstract void onInAppMessageArrived(Context context, NotificationMessage message);

    public abstract void onInAppMessageClick(Context context, NotificationMessage message);

    /**
     * JPushMessageReceiver.onReceive passes itself and each broadcast here when an action exists.
     */
    public abstract void onJPushMessageReceive(Context context, JPushMessageReceiver receiver, Intent data);
}
