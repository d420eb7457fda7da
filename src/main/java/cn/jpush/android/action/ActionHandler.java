/*
 * Routes push-SDK commands into the notification, third-party push, location, tag/alias and badge
 * helpers, and adapts lifecycle, intent and receiver callbacks to those helpers. handleAction is
 * the main entry: it checks once per instance whether the SDK is supported, records the action for
 * statistics, and then picks a branch by matching the action string. Server replies arrive in that
 * entry as JPushResponse objects and go to dispatchResponse, which switches on the command number.
 * Timeouts for the same command numbers go to handleTimeout, so pending requests end through
 * either a reply or a timeout. The handler's own state is the cached support flag, the application
 * context taken on the first supported check, and a one-shot initialisation flag.
 */
package cn.jpush.android.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.internal.JConstants;
import cn.jpush.android.api.CallBackParams;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.cache.CacheUtils;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.channel.BadgeQueue;
import cn.jpush.android.channel.NotiScheduleManager;
import cn.jpush.android.channel.NotificationHelper;
import cn.jpush.android.channel.NotificationRecords;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.PushStatusHelper;
import cn.jpush.android.helper.ReceiverHelper;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.lbs.ByteResponse;
import cn.jpush.android.lbs.JsonResponse;
import cn.jpush.android.lifecycle.ActivityTracker;
import cn.jpush.android.local.JPushAction;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.local.JPushResponse;
import cn.jpush.android.local.ProxyActivityAction;
import cn.jpush.android.location.LocationManager2;
import cn.jpush.android.message.MessageDispatcher;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.messaging.ThirdPushManager;
import cn.jpush.android.messaging.ThirdPushRegistry;
import cn.jpush.android.operate.PendingActionManager;
import cn.jpush.android.operate.TagAliasAction;
import cn.jpush.android.y.DataResponse;
import cn.jpush.android.y.MessageResponse;
import cn.jpush.android.y.StatusResponse;
import cn.jpush.android.cache.NotificationScheduler;
import cn.jpush.android.service.JPushMessageReceiver;
import cn.jpush.android.storage.MessageCache;
import cn.jpush.android.ui.PopWinActivityAction;
import cn.jpush.android.ui.PushActivityAction;
import cn.jpush.android.ups.UPSPushHelper;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.OpenEventDispatcher;
import cn.jpush.android.version.PushEnabler;

import strings.core.decoder.StringDecoder;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Each instance keeps its own support flag, init flag and activity tracker, so the once-only
 * checks in checkEnabled and initialize hold per instance.
 */
public class ActionHandler extends JPushAction {

    /**
     * Set only by checkEnabled on the first call with a non-null context; handleAction falls back
     * to it when a caller passes a null context.
     */
    private Context 				appContext;
    /**
     * Stays null until initialize runs; after that its non-null value alone makes later initialize
     * calls return at once, whether or not the earlier run finished.
     */
    private Boolean 				initialized;
    /**
     * Tri-state cache: null means not yet checked, so a call with a null context leaves it unset
     * and a later call with a real context can still decide.
     */
    private Boolean					sdkEnabled;
    
    /**
     * One tracker receives every activity lifecycle callback forwarded by onActivityLifeCallback.
     */
    private ActivityTracker			lifecycleTracker = new ActivityTracker();
    
    @Override
    public String getSdkVersion(String name) {
        // The name argument is ignored; every caller gets the same version name.
        return PushEnabler.versionName;
    }

    
    @Override
    public Object beforLogin(Context context, String appkey, int customChannelId, String info) {
        // The support result is not used here: this call only fills the cached flag and
        // appContext, so the branches below run even when the SDK is unsupported.
        checkEnabled(context);
        if (context == null) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        
        // With a non-empty info, the result depends on which of the two compared strings it
        // equals; any other value returns null.
        if (TextUtils.isEmpty(info) == false) {
            if (StringDecoder.decode("").equals(info)) {
                
                // Channel ids below 16 return null, the same as an unknown info value.
                if (customChannelId >= 16) {
                    return ThirdPushManager.getInstance().getRomTypes(context);
                }
            
            } else if (StringDecoder.decode("").equals(info)) {
                
                return ThirdPushManager.getInstance().getRegId(context);
                
            }
            return null;
        }
        
        Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
    	return null;
    }
    
    @Override
    public Object handleAction(Context context, String action, Object object) {
        // Every path in this method returns null, including the catch below, so callers get no
        // result from it; the work is all side effects.
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + action);
        try {
            // 检查是否支持
            if (checkEnabled(context) == false) {
                // An unsupported SDK or a first call with a null context ends here before the
                // action is logged to statistics.
                return null;
            }
            
            final Bundle bundle;
            
            // A null context can reach this point only when checkEnabled had already cached a
            // result, in which case appContext was set by an earlier call with a real context.
            if (context == null) {
                context = appContext;
            }
            
            if (TextUtils.isEmpty(action)) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                return null;
            }
            
            // Recorded before any branch is chosen, so actions that match no branch are still
            // counted.
            cn.jpush.android.z.ApiStatistics.getInstance().record(context, action);
            
            // 获取bundle
            if (object instanceof Bundle) {
                bundle = (Bundle) object;
            } else {
                bundle = null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                // Runs the once-only setup; repeat calls reach initialize but it returns at once.
                initialize(context);
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
            	
                // When state 0 is locked, the request is refused: the broadcast reports result 1
                // and the stored push state stays as it was.
                if (CacheUtils.isStateLocked(context, 0)) {
                    NotificationHelper.sendActionBroadcast(context, 2006, 1, StringDecoder.decode(""));
                    return null;
                } else {
                    // Accepted path: broadcast code 2006 with result 0, store push state 0, then
                    // raise the core event with value 1.
                    NotificationHelper.sendActionBroadcast(context, 2006, 0, StringDecoder.decode(""));
                    CacheUtils.setPushState(context, 0);
                    
                    JCoreManager.onEvent(context, StringDecoder.decode(""), 1, null, null);
                }
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
            	
                // Mirror of the previous branch: code 2007, and on success it stores push state 1
                // and raises the event with value 0.
                if (CacheUtils.isStateLocked(context, 0)) {
                    NotificationHelper.sendActionBroadcast(context, 2007, 1, StringDecoder.decode(""));
                    return null;
                } else {
                    Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
                    NotificationHelper.sendActionBroadcast(context, 2007, 0, StringDecoder.decode(""));
                    CacheUtils.setPushState(context, 1);
                    
                    JCoreManager.onEvent(context, StringDecoder.decode(""), 0, null, null);
                }
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                NotificationHelper.drainNotificationQueue(context);
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                CacheUtils.setUpdateChecked(context, false);
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                if (bundle != null) {
                    // -1 is the default for a missing key, so a timeout is passed on only when the
                    // bundle carries some other request id.
                    long requestId = bundle.getLong(StringDecoder.decode(""), -1L);
                    if (requestId != -1L) {
                        LocationManager2.getInstance(context).notifyTimeout(requestId);
                        return null;
                    }
                }
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                handleCacheLimit(context, bundle);
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                PushStatusHelper.getInstance().handleRequest(context, bundle);
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                handleCheckedUpdate(context, bundle);
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                handleStringUpdate(context, bundle);
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                if (bundle != null) {
                    // Only a positive value changes the priority; a missing key (read as -1), zero
                    // or a negative value is ignored.
                    int time = bundle.getInt(StringDecoder.decode(""), -1);
                    if (time > 0) {
                        LocationManager2.getInstance(context).setPriority(time);
                        return null;
                    }
                }
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                do {
                    if (bundle == null) {
                        break;
                    }
                    
                    // A missing key reads as true. The value is stored first, then true pauses the
                    // location manager and false resumes it.
                    boolean auto = bundle.getBoolean(StringDecoder.decode(""), true);
                    CacheUtils.setAutoCollect(context, auto);
                    
                    if (auto) {
                        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
                        LocationManager2.getInstance(context).pause();
                    } else {
                        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
                        LocationManager2.getInstance(context).resume();
                    }
                } while (false);
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                do {
                    if (bundle == null) {
                        break;
                    }
                    
                    // A missing key reads as false, so a bundle without it stores false.
                    boolean open = bundle.getBoolean(StringDecoder.decode(""), false);
                    
                    CacheUtils.setOpen(context, open);
                } while (false);
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                do {
                    if (bundle == null) {
                        break;
                    }
                    // A missing key reads as true. The value is compared with the cached one so
                    // storage and the report happen only on a real change; for example, cached
                    // true and incoming true breaks out with nothing written.
                    boolean thirdPushEnable = bundle.getBoolean(StringDecoder.decode(""), true);
                    
                    
                    Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + thirdPushEnable);
                    
                    boolean oldEnable = CacheUtils.isThirdPushEnabled(context);
                    if (oldEnable == thirdPushEnable) {
                        break;
                    }
                    
                    oldEnable = thirdPushEnable;
                    Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + oldEnable);
                    CacheUtils.setThirdPushEnabled(context, oldEnable);
                    
                    
                    ReportHelper.reportThirdPushState(context, oldEnable);
                } while (false);
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                do {
                    if (bundle == null) {
                        break;
                    }
                    boolean enabled = bundle.getBoolean(StringDecoder.decode(""), true);
                    boolean pushEnabled = PushEnabler.isEnabled();
                    
                    // 判断是否是其他进程
                    String currProcess = AppUtils.getProcessName(context);
                    // The process check only chooses which line is logged; both paths then apply
                    // the same enable or disable.
                    if (!context.getPackageName().equals(currProcess)) {
                        Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + enabled + StringDecoder.decode("") + pushEnabled);
                        
                    } else {
                        Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + enabled);
                    }
                    
                    // The static flag is written before the manager call, so ThirdPushManager sees
                    // the new value during enableThirdPush or disableThirdPush.
                    try {
                        JPushConstants.THIRD_ENABLE = enabled;
                    } catch (Throwable e) {
                    }
                    if (enabled) {
                        ThirdPushManager.getInstance().enableThirdPush(context);
                        
                    } else {
                        ThirdPushManager.getInstance().disableThirdPush(context);
                    }
                } while (false);
                
                return null;
            }
            if (action.equals(StringDecoder.decode(""))) {
                do {
                    if (bundle == null) {
                        break;
                    }
                    
                    String phoneNumber = bundle.getString(StringDecoder.decode(""));
                    // An empty or missing value is dropped, so the location manager's tag is never
                    // cleared through this branch.
                    if (TextUtils.isEmpty(phoneNumber)) {
                        break;
                    }
                    
                    LocationManager2.getInstance(context).setTag(phoneNumber);
                    
                } while (false);
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                do {
                    if (bundle == null) {
                        break;
                    }
                    
                    // A missing key reads as 0. The count is saved first and then passed as both
                    // count arguments, so a bundle without the key sets the badge to 0.
                    int totalBadge = bundle.getInt(StringDecoder.decode(""));
                    
                    Sp.set(context, Key.BadgeCurNum().set(totalBadge));
                    
                    NotificationHelper.setBadgeByVendor(context, null, totalBadge, totalBadge);
                } while (false);
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                do {
                    // This branch ignores the bundle; object must itself be a JPushResponse, and
                    // anything else returns null.
                    if (object instanceof JPushResponse == false) {
                        break;
                    }
                    
                    JPushResponse response = (JPushResponse) object;
                    
                    dispatchResponse(context, response);
                    
                } while (false);
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                do {
                    if (bundle == null) {
                        break;
                    }
                    // Both values fall back to -1; a cmd of -1 matches no case in handleTimeout,
                    // so a bundle without a cmd does nothing.
                    int cmd = bundle.getInt(StringDecoder.decode(""), -1);
                    long requestId = bundle.getLong(StringDecoder.decode(""), -1L);
                    
                    handleTimeout(context, cmd, requestId);
                } while (false);
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                TagAliasAction.handleActionBundle(context, bundle);
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                if (bundle != null) {
                    // The serializable is cast without a check; a missing key passes null to the
                    // scheduler, and a value of another type throws ClassCastException, which the
                    // outer catch logs.
                    JPushLocalNotification notification = (JPushLocalNotification) bundle.getSerializable(StringDecoder.decode(""));
                    NotificationScheduler scheduler = NotificationScheduler.getInstance(context);
                    scheduler.addNotification(context, notification);
                }
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                if (bundle != null) {
                    // A missing key reads as 0, and that id is still passed to removeNotification.
                    long notificationId = bundle.getLong(StringDecoder.decode(""));
                    NotificationScheduler scheduler = NotificationScheduler.getInstance(context);
                    scheduler.removeNotification(context, notificationId);
                }
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                NotificationScheduler scheduler = NotificationScheduler.getInstance(context);
                scheduler.clearAllNotifications(context);
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                // While push is stopped, payloads are logged and dropped before the bundle is
                // read.
                if (CacheUtils.isPushStopped(context)) {
                    Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
                    return null;
                }
                do {
                    if (bundle == null) {
                        break;
                    }
                    
                    String msg = bundle.getString(StringDecoder.decode(""));
                    if (TextUtils.isEmpty(msg)) {
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                        break;
                    }
                    
                    
                    // The package name and app key come from this app, and the trailing 0L is the
                    // same value the custom-message branch below passes.
                    PushMessage pushMessage = PushMessage.buildFromPayload(msg, context.getPackageName(),
                        JCoreHelper.getAppKey(context), 0L);
                    
                    if (pushMessage != null) {
                        // State is restored from context before dispatch, so the dispatcher sees
                        // the restored state rather than the bare parsed payload.
                        pushMessage.restoreState(context);
                        NotificationHelper.dispatchNotification(context, pushMessage);
                    }
                } while (false);
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                do {
                	if (bundle == null) {
                        break;
                    }
                    
                    int messageId = bundle.getInt(StringDecoder.decode(""), -1);
                    String extras = bundle.getString(StringDecoder.decode(""));
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + messageId + StringDecoder.decode("") + extras);
                    // Both parts are required: a negative or missing id (default -1) or empty
                    // extras saves nothing; valid pairs are stored under the id's decimal text,
                    // e.g. 42 becomes "42".
                    if (messageId >= 0 && TextUtils.isEmpty(extras) == false) {
                        CacheUtils.saveExtra(context, "" + messageId, extras);
                    }
                    
                } while (false);
                
                return null;
            }
            
            if (StringDecoder.decode("").equals(action)) {
                do {
                    if (bundle == null) {
                        break;
                    }
                    ThirdPushManager.getInstance().handleMessage(context, bundle);
                } while (false);
                
                return null;
            }
            
            if (StringDecoder.decode("").equals(action)) {
                do {
                    // This branch reads the bundle without a null check, so a null bundle throws
                    // here and the outer catch logs it.
                    String compId = bundle.getString(StringDecoder.decode(""));
                    String uuid = bundle.getString(StringDecoder.decode(""));
                    String extra = bundle.getString(StringDecoder.decode(""));
                    
                    // A missing key reads as 0; the byte is passed on unchanged and cast to int
                    // only for the log line.
                    byte sound = bundle.getByte(StringDecoder.decode(""));
                    
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + compId + StringDecoder.decode("") + uuid + StringDecoder.decode("") + extra + StringDecoder.decode("") + (int) sound);
                    
                    if (TextUtils.isEmpty(extra)) {
                        break;
                    }
                    
                    
                    // Empty compId and uuid fall back to this app's package name and app key, so
                    // partial extras still dispatch under this app.
                    MessageDispatcher.dispatchMessage(context, 2, extra,
                        TextUtils.isEmpty(compId) ? context.getPackageName() : compId,
                        TextUtils.isEmpty(uuid) ? JCoreHelper.getAppKey(context) : uuid,
                        0L, sound);
                    
                } while (false);
                
                return null;
            }
            
            if (StringDecoder.decode("").equals(action)) {
                do {
                    if (bundle == null) {
                        break;
                    }
                    
                    boolean background = bundle.getBoolean(StringDecoder.decode(""));
                    
                    // The pause happens only while isForeGround still holds -1, a value this
                    // branch never writes, so at most the first report here can trigger it, and
                    // only when that report is background.
                    if (JPushConstants.isForeGround == -1 && background) {
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                        LocationManager2.getInstance(context).pause();
                    }
                    
                    // Stored as 0 for background and 1 for foreground, the same values read by the
                    // check above on later calls.
                    JPushConstants.isForeGround = background ? 0 : 1;
                    
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + JPushConstants.isForeGround);
                    if (background) {
                        NotificationHelper.onNotificationSettingChanged(context, 1, false);
                    }
                    
                } while (false);
                
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                boolean isPushStopped = CacheUtils.isPushStopped(context);
                // Result 1 means push is stopped and 0 means running; each case sends its own
                // message string.
                NotificationHelper.sendActionBroadcast(context, 2003, isPushStopped ? 1 : 0,
                    isPushStopped ? StringDecoder.decode("")
                        : StringDecoder.decode(""));
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                // The sense is inverted from the branch above: result 0 means connected and 1
                // means not connected.
                boolean isTcpConnected = JPushConstants.isTcpConnected();
                NotificationHelper.sendActionBroadcast(context, 2004, isTcpConnected ? 0 : 1,
                    isTcpConnected ? StringDecoder.decode("")
                        : StringDecoder.decode(""));
                return null;
            }
            
            if (action.equals(StringDecoder.decode(""))) {
                // Result 0 always, with the registration ID as the broadcast message.
                NotificationHelper.sendActionBroadcast(context, 2005, 0, JCoreHelper.getRegistrationID(context));
                return null;
            }
            
            if (StringDecoder.decode("").equals(action)) {
                if (bundle == null) {
                    return null;
                }
                try {
                    int code = bundle.getInt(StringDecoder.decode(""));
                    int result = bundle.getInt(StringDecoder.decode(""));
                    String message = bundle.getString(StringDecoder.decode(""));
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + code + StringDecoder.decode("") + result
                        + StringDecoder.decode("") + message);
                    // Only -1, 0, 1, 2000, 2001 and 2002 go further; any other code is dropped
                    // with no broadcast, and code 19 also triggers an async scheduler refresh.
                    if (code != -1 && code != 0 && code != 1 && code != 2000 && code != 2001 && code != 2002) {
                        if (code == 19) {
                            NotificationScheduler.getInstance(context).refreshAsync(context);
                        }
                        return null;
                    }
                    // UPS codes: 2000 clears the UPS registered flag and calls back; the other
                    // three set the flag first.
                    if (code == 2000 || code == 2001 || code == 0 || code == 2002) {
                        if (code == 2000) {
                            Sp.set(context, Key.UPSRegister().set(Boolean.FALSE));
                            UPSPushHelper.upsCallBack(context, 0, StringDecoder.decode(""), result, message);
                            return null;
                        }
                        Sp.set(context, Key.UPSRegister().set(Boolean.TRUE));
                        // Java groups this as (result != 1 && code == 2001) || code == 2002. So
                        // 2002 always, and 2001 with a result other than 1, call back and return
                        // with no broadcast. 2001 with result 1 skips the callback and reaches the
                        // broadcast.
                        if (result != 1 && code == 2001 || code == 2002) {
                            UPSPushHelper.upsCallBack(context, 0, StringDecoder.decode(""), result, message);
                            return null;
                        }
                        // Code 0 is the only UPS code that both calls back and goes on to the
                        // broadcast.
                        if (code == 0) {
                            UPSPushHelper.upsCallBack(context, 0, StringDecoder.decode(""), result, message);
                        }
                    }
                    // Reached by -1, 0, 1 and 2001 with result 1. Connection state changes only
                    // after the broadcast.
                    NotificationHelper.sendActionBroadcast(context, code, result, message);
                    // On connect, the flag is set before the managers are told, so they see the
                    // connected state, and then statistics are sent if due.
                    if (code == 1) {
                        JPushConstants.setTcpConnected(true);
                        ThirdPushManager.getInstance().onConnected(context);
                        LocationManager2.getInstance(context).onConnected();
                        cn.jpush.android.z.ApiStatistics.getInstance().reportIfDue();
                        return null;
                    }
                    // Disconnect clears the TCP flag and tells the location manager.
                    if (code == -1) {
                        JPushConstants.setTcpConnected(false);
                        LocationManager2.getInstance(context).onDisconnected();
                    }
                    return null;
                } catch (Throwable e) {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                    return null;
                }
            }
            
            
            if (StringDecoder.decode("").equals(action)) {
                do {
                    // This branch needs an Intent in object; any other type returns null.
                    if (object instanceof Intent == false) {
                        return null;
                    }
                    
                    Intent intent = (Intent) object;
                    
                    
                    String intentAction = intent.getAction();
                    Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + intentAction);
                    
                    if (StringDecoder.decode("").equals(intentAction)) {
                        // Only intents whose action equals the compared string forward their
                        // extras; other intents are just logged.
                        ThirdPushManager.getInstance().handleIntentExtras(context, intent == null ? new Bundle() : intent.getExtras());
                    }

                } while (false);
                return null;
            }
            
            
            if (StringDecoder.decode("").equals(action)) {
                
                // The bundle goes to the manager as is, and it may be null.
                ThirdPushManager.getInstance().onAction(context, bundle);
                
                return null;
            }
            
            if (StringDecoder.decode("").equals(action)) {

                
                ThirdPushManager.getInstance().onRegistered(context);
                
                return null;
            }
            
            if (StringDecoder.decode("").equals(action)) {
                
                ThirdPushManager.getInstance().syncState(context);
                
                return null;
            }
            
            
            if (StringDecoder.decode("").equals(action)) {
                
                ThirdPushManager.getInstance().resetState(context);
                
                return null;
            }
            
            if (StringDecoder.decode("").equals(action)) {
            	 if (bundle != null) {
                     int notifyId = bundle.getInt(StringDecoder.decode(""));

                     ThirdPushManager.getInstance().cancelNotification(context, notifyId);
                 }
                 return null;
            }
            
            
            if (StringDecoder.decode("").equals(action)) {
                if (bundle != null) {
                    String regId = bundle.getString(StringDecoder.decode(""));
                    
                    ThirdPushManager.getInstance().onTokenReceived(context, regId, bundle);
                }
                return null;
            }
            
            
            if (StringDecoder.decode("").equals(action)) {
                // Uses the same call as the end of initialize, with no bundle data.
                NotiScheduleManager.getInstance().addSchedule(context, null);
                return null;
            }
            
            if (StringDecoder.decode("").equals(action)) {
                do {
                    if (bundle != null) {
                        // A missing key reads as 0 for the callback's message id.
                        int mId = bundle.getInt(StringDecoder.decode(""));
                        
                        // Locked state 1 refuses the request: the callback reports 1 with the
                        // registration ID, and the UPS state and event stay unchanged.
                        if (CacheUtils.isStateLocked(context, 1)) {
                            
                            UPSPushHelper.upsCallBack(context, mId, StringDecoder.decode(""), 1, JCoreHelper.getRegistrationID(context));
                            return null;
                        } else {
                            
                            UPSPushHelper.upsCallBack(context, mId, StringDecoder.decode(""), 0, JCoreHelper.getRegistrationID(context));
                        }
                    }
                    
                    // Reached after a success callback, or straight away when no bundle was given,
                    // so a call without a bundle still sets the UPS state without any callback.
                    CacheUtils.setUpsState(context, true);
                    JCoreManager.onEvent(context, StringDecoder.decode(""), 1, null, null);
                } while (false);
                
                return null;
            }
            
            
            
            // Matched only to end here; this action does nothing beyond the statistics record
            // above.
            if (StringDecoder.decode("").equals(action)) {
                return null;
            }
            
            // Mirror of the earlier UPS branch: same lock check and callbacks, but it stores false
            // and raises the event with value 0.
            if (StringDecoder.decode("").equals(action)) {
                do {
                    if (bundle != null) {
                        int mId = bundle.getInt(StringDecoder.decode(""));
                        
                        if (CacheUtils.isStateLocked(context, 1)) {
                            
                            UPSPushHelper.upsCallBack(context, mId, StringDecoder.decode(""), 1, JCoreHelper.getRegistrationID(context));
                            return null;
                        } else {
                            
                            UPSPushHelper.upsCallBack(context, mId, StringDecoder.decode(""), 0, JCoreHelper.getRegistrationID(context));
                        }
                    }
                    CacheUtils.setUpsState(context, false);
                    
                    JCoreManager.onEvent(context, StringDecoder.decode(""), 0, null, null);
                } while (false);
                
                return null;
            }
            
            if (StringDecoder.decode("").equals(action)) {
                // Uses the dispatch package's MessageDispatcher, a different class from the
                // message package's dispatcher imported above.
                cn.jpush.android.dispatch.MessageDispatcher.getInstance().refresh(context);
                
                return null;
            }
            
            if (StringDecoder.decode("").equals(action)) {
                do {
                    if (bundle == null) {
                        break;
                    }
                    
                    String extra = bundle.getString(StringDecoder.decode(""));
                    
                    if (TextUtils.isEmpty(extra)) {
                        break;
                    }
                    
                    // Unlike the payload branch above, this parses stored JSON with fromJson and
                    // persists the message, with no push-stopped check.
                    PushMessage pushMessage = PushMessage.fromJson(extra);
                    if (pushMessage != null) {
                        cn.jpush.android.dispatch.MessageDispatcher.getInstance().persist(context, pushMessage);
                    }
                    
                } while (false);
                
                return null;
            }
            
            if (StringDecoder.decode("").equals(action)) {
                
                do {
                    if (bundle == null) {
                        return null;
                    }
                    
                    String extra = bundle.getString(StringDecoder.decode(""));
                    
                    if (TextUtils.isEmpty(extra)) {
                        return null;
                        
                    }
                    // Same parsing as the previous branch, but the message is added to
                    // MessageCache instead of being persisted by the dispatcher.
                    PushMessage pushMessage = PushMessage.fromJson(extra);
                    
                    if (pushMessage != null) {
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                        MessageCache.addMessage(context, pushMessage);
                    }
                    
                } while (false);
                return null;
            }
            
            return null;
        } catch (Throwable e) {
            // Any exception from a branch ends here and is logged only with its message; the
            // caller still gets null.
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return null;
    }
    
    /**
     * Ends a pending request with TIMEOUT, using the same command groups as dispatchResponse, so
     * each request ends through one of the two paths. Commands not listed, including the -1
     * default, do nothing.
     */
    private static void handleTimeout(Context context, int cmd, long requestId) {

        switch(cmd) {
        
        case 10:
        case 28:
        case 29:
        case 38:
            // The pending action is removed from the manager first, and whatever removeAction
            // returns for that id is passed into the error broadcast.
            TagAliasAction.sendErrorBroadcast(context, PendingActionManager.getInstance().removeAction(requestId), JPushInterface.ErrorCode.TIMEOUT, requestId);
            break;
            
        case 37:
            // Passing a null response with the TIMEOUT code tells the location manager that no
            // data came back.
            LocationManager2.getInstance(context).request(requestId, JPushInterface.ErrorCode.TIMEOUT, null);
            break;
        
            
        case 26:
            PushStatusHelper.getInstance().onResult(context, requestId, JPushInterface.ErrorCode.TIMEOUT);
            break;
            
        case 27:
            ThirdPushRegistry.getInstance().onError(context, requestId);
            break;
        }
        
    }
    
    /**
     * Brings the shown notifications down to a new cache limit. For example, a limit of 3 with 5
     * queued entries cancels 3 - 5 = -2 in reverse, i.e. 2 notifications; a limit of 5 or more
     * cancels none. The new limit is stored in every non-null case.
     */
    private static void handleCacheLimit(Context context, Bundle bundle) {
        if (bundle == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        
        // A missing key reads as 0, which cancels every queued notification and stores 0.
        int count = bundle.getInt(StringDecoder.decode(""));
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + count);
        
        int originBundleCount = BadgeQueue.getCount();
        Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + originBundleCount);
        // 只有当过来的缓存值小于当前队列的值才需要检查删除
        if (count < originBundleCount) {
            final int dismissCount = originBundleCount - count;
            Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + dismissCount);
            NotificationHelper.cancelNotifications(context, dismissCount);
        }
        CacheUtils.setCacheCount(context, count);
    }
    
    /**
     * Decodes the generic reply by command number into a typed response and routes it to the
     * helper waiting for it; command numbers with no case are only logged.
     */
    private static void dispatchResponse(Context context, JPushResponse response) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + response);
        
        if (response == null) {
            return;
        }
        switch(response.getCmd()) {
        case 3:
            do {
                DataResponse dataResponse = new DataResponse(response);
                
                // While push is stopped, only data responses of type 20 still reach
                // processCommand; every other type is dropped.
                if (CacheUtils.isPushStopped(context)) {
                	Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                	if (dataResponse.getType() != 20) {
                		break;
                	}
                }
                
                MessageDispatcher.processCommand(context, dataResponse);
            } while(false);
            
            break;
            
        case 10:
        case 28:
        case 29:
        case 38:
            do {
                MessageResponse msgResponse = new MessageResponse(response);
                
                int cmd = response.getCmd();
                // Maps the command to a receipt action: 28 gives 1, 38 gives 3, and 10 or 29 give
                // 2. For example, cmd 29 is neither 28 nor 38, so action is 2.
                int action = cmd != 28 ? (cmd != 38 ? 2 : 3) : 1;
                
                TagAliasAction.dispatchReceipt(context, msgResponse.getMessage(), action, response.getRquestId(), msgResponse.errorCode);
                
                
            } while (false);
            break;
            
        case 26:
            do {
                StatusResponse msg = new StatusResponse(response);
                long requestId = msg.getRquestId();
                int status = msg.getStatus();
                
                PushStatusHelper.getInstance().onResult(context, requestId, status);
            } while (false);
            break;
            
        case 27:
        	do {
        		StatusResponse msg = new StatusResponse(response);
        		// Status 0 counts as success; any other status is passed on as the failure reason.
        		if (msg.getStatus() == 0) {
        			ThirdPushRegistry.getInstance().onSuccess(context, response.getRquestId());
        		} else {
        			ThirdPushRegistry.getInstance().onFailure(context, response.getRquestId(), msg.getStatus());
        		}
        		
        	} while(false);
            break;
            
        case 37:
            do {
                JsonResponse locationResponse = new JsonResponse(response);
                
                // Passes error code 0 with the parsed response; the timeout path calls the same
                // method with TIMEOUT and null.
                LocationManager2.getInstance(context).request(response.getRquestId(), 0, locationResponse);
            } while (false);
            break;
            
        case 36:
            do {
                ByteResponse byteResponse = new ByteResponse(response);
                LocationManager2.getInstance(context).handleByteResponse(byteResponse);
            } while (false);
            break;
            
        
        case 25:
            
            do {
                // A body that cannot be parsed yields null and the reply is dropped.
                JSONObject jsonObject = parseJsonPayload(response.getBody());
                if (jsonObject == null) {
                    break;
                }
                
                // The inner type field selects the handler; a missing field reads as 0 and falls
                // to the default log, and type 57 is accepted but does nothing.
                switch (jsonObject.optInt(StringDecoder.decode(""))) {
                case 56:
                    LocationManager2.getInstance(context).handleMessage(jsonObject);
                    break;
                    
                case 57:
                    break;
                case 59:
                    handleAppList(context, jsonObject);
                    break;
                    
                case 60:
                    NotificationHelper.onNotificationSettingChanged(context, 2, true);
                    break;
                
                default:
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                    break;
                }
                
                
            } while (false);
            break;
            
        default:
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + response.getCmd());
            break;
        }
    }
    
    /**
     * Takes a separated list of package names from a nested object and clears their notifications
     * in two ways: entries recently shown are cancelled by a derived id, and the others are
     * cancelled through a matched record or the ROM channel. Each non-empty entry is then saved as
     * cancelled, after the raw list goes to the dispatcher.
     */
    private static void handleAppList(Context context, JSONObject jsonObject) {
        try {
            // getJSONObject throws if the nested object is missing, and the catch below then logs
            // it, so nothing is cancelled or saved.
            String appList = jsonObject.getJSONObject(StringDecoder.decode("")).optString(StringDecoder.decode(""));
            if (TextUtils.isEmpty(appList)) {
                return;
            }
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + appList);
            String[] packages = appList.split(StringDecoder.decode(""));

            List<String> returnPackagesList = new LinkedList<String>();
            for (String p : packages) {
                // Empty pieces, such as one from a doubled separator, are skipped and not saved.
                if (TextUtils.isEmpty(p)) {
                    continue;
                }

                boolean isCancel = NotificationRecords.isRecentlyShown(context, p);
                if (isCancel) {
                    // The notification id is derived from the entry text with stringToId and a
                    // base of 0, so the same entry always maps to the same id.
                    int notificationId = NotificationHelper.stringToId(p, 0);
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + p + StringDecoder.decode("") + notificationId);
                    // Only a notification still showing is cancelled and reported with 1068; if it
                    // is already gone, nothing is reported.
                    if (NotificationHelper.isNotificationActive(context, notificationId)) {
                        NotificationHelper.cancelNotificationId(context, notificationId);
                        String[] pkgKey = packages;
                        String appKey = p;
                        if (pkgKey.length == 2) {
                            appKey = pkgKey[1];
                        }
                        ReportHelper.reportAction(appKey, 1068, context);
                    }
                } else {
                    // A matched cancel record takes priority; the ROM channel is tried only when
                    // no record matched.
                    boolean cancelById = NotificationRecords.removeMatchedCancel(context, p, null);
                    if (!cancelById) {
                        byte state = ThirdPushManager.getInstance().clearRomNotification(context, p);
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + p + StringDecoder.decode("") + (int) state);
                        
                        // A state of -1 is not reported; any other state is reported with action
                        // 1069.
                        if (state != -1) {
                        	ReportHelper.reportAction(p, "", state, 1069, context);
                        }
                    } else {
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                    }
                }

                // Added whatever happened above, so every non-empty entry is recorded as handled.
                returnPackagesList.add(p);
            }

            cn.jpush.android.dispatch.MessageDispatcher.getInstance().invokeAction(context, appList);

            // Saved only after all entries have been handled and the dispatcher has been told.
            NotificationRecords.saveCancelled(context, returnPackagesList);
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
    }
    
    /**
     * Reads a length-prefixed JSON body. The layout is an 8-byte value that is skipped, a 2-byte
     * length, then that many bytes of text. For example, a length of 120 reads bytes 10 through
     * 129. Any failure returns null.
     */
    private static JSONObject parseJsonPayload(ByteBuffer payload) {
        try {
            // wrap covers the whole backing array from index 0, so the payload's own position has
            // no effect; a buffer with no accessible array throws, and the catch below handles it.
            ByteBuffer data = ByteBuffer.wrap(payload.array());
            
            data.getLong();
            // getShort is signed, so a length above 32767 comes back negative and the array
            // allocation throws, which the catch turns into null; bytes past the length are
            // ignored.
            int length = data.getShort();
            byte[] jsonPayload = new byte[length];
            data.get(jsonPayload);
            String jsonString = new String(jsonPayload, StringDecoder.decode(""));
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + jsonString);
            return new JSONObject(jsonString);
        } catch (Exception e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return null;
    }
    
    
    private static void handleStringUpdate(Context context, Bundle bundle) {
        if (bundle == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            // The value is saved even when the key is missing, so a null can be written to the
            // cache.
            String info = bundle.getString(StringDecoder.decode(""));
            Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + info);
            
            CacheUtils.saveInfo(context, info);
        }
    }
    
    private static void handleCheckedUpdate(Context context, Bundle bundle) {
        if (bundle == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            // Marked checked before the value is validated, so even a value that fails the pattern
            // leaves the flag set.
            CacheUtils.setUpdateChecked(context, true);
            
            String info = bundle.getString(StringDecoder.decode(""));
            
            String nochange = StringDecoder.decode("");
            // The pattern is built from fixed pieces with the same middle segment inserted three
            // times. A null info makes matcher throw, and that reaches handleAction's catch.
            Pattern infoPattern = Pattern.compile(StringDecoder.decode("") + nochange + StringDecoder.decode("") + nochange + StringDecoder.decode("") + nochange + StringDecoder.decode(""));
            if (infoPattern.matcher(info).matches()) {
                
                // 检查与磁盘数据是否一致
                String cacheData = CacheUtils.getCheckedInfo(context);
                
                // Disk is written only when the value differs from the cached one, so repeated
                // identical updates cause no writes.
                if (info.equals(cacheData)) {
                    Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + cacheData);
                } else {
                    Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + info);
                    CacheUtils.saveCheckedInfo(context, info);
                }
                
                
            } else {
                Logger.ee(StringDecoder.decode(""), StringDecoder.decode("") + info);
            }
            
        }
    }
    
    /**
     * Returns the cached result when there is one. Otherwise a null context returns false without
     * caching, and a real context stores its application context and the support check result for
     * all later calls.
     */
    private boolean checkEnabled(Context context) {
        if (sdkEnabled != null) {
            return sdkEnabled;
        }
        if (context == null) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }
        appContext = context.getApplicationContext();
        
        sdkEnabled = AppUtils.isSupported(context);
        
        return sdkEnabled;
    }

    /**
     * One-time setup, started by a handleAction branch. The flag is set before any work, and every
     * exception is swallowed, so a failure partway is never retried on this instance.
     */
    private void initialize(Context context) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        try {
            // 首先检查是否已经进行初始化
            if (initialized != null) {
                return;
            }
            initialized = true;
           
            // The dynamic update runs only when both the support flag and a core SDK version of at
            // least 220 hold.
            if (JPushConstants.SUPPORT_DY 
                    && JConstants.SDK_VERSION_INT >= 220) {
                JCoreHelper.updateDy(context, 2);
            }
            
            
            NotificationHelper.onNotificationSettingChanged(context, 0, true);
            
            OpenEventDispatcher.getInstance().init(context);
            
            
            loadDyModule(context);
            
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            
            // uiEnable is 2 when an SDK name is set, else 0. systemEnable is 2 unless the version
            // codes match, and then 1 for core version 220 or above, else 0. For example, matching
            // codes on core 219 report 0, 0 when no SDK name is set.
            int uiEnable = 0;
            if (!TextUtils.isEmpty(JPushConstants.SDK_NAME)) {
                uiEnable = 2;
            }
            int systemEnable = 2;
            if (PushEnabler.versionCode == JPushConstants.SDK_VERSION_CODE) {
                systemEnable = JConstants.SDK_VERSION_INT >= 220 ? 1 : 0;
            }
            
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + uiEnable + StringDecoder.decode("") + systemEnable);
            NotiScheduleManager.getInstance().addSchedule(context, null);
            JCoreHelper.reportSdkType(context, StringDecoder.decode(""), uiEnable, systemEnable, PushEnabler.versionCode);
            
            // When location may be read in the background, the location manager is paused right
            // after setup.
            if (JPushConstants.canGetLbsInBackGround(context)) {
                LocationManager2.getInstance(context).pause();
            }
        } catch (Throwable e) {
        }
    }
    
    /**
     * Looks up a class by name and invokes a static method on it that takes a Context; if the
     * class or method is absent or the call fails, nothing is reported.
     */
    private void loadDyModule(Context context) {
        
        try {
            Class<?> clazz = Class.forName(StringDecoder.decode(""));
            Method m = clazz.getDeclaredMethod(StringDecoder.decode(""), Context.class);
            m.invoke(null, context);
        } catch (Throwable e) {
        }
    }

    @Override
    public void handleNotificationIntent(Context context, Intent intent) {
        // The intent is parsed into a push message first. Intents that yield none go to the
        // open-event dispatcher instead.
        PushMessage msg = NotificationHelper.parseMessageFromIntent(context, intent);
        Logger.i(StringDecoder.decode(""), StringDecoder.decode("") + msg);
        if (msg == null) {
            OpenEventDispatcher.getInstance().handleIntent(context, intent);
            Logger.i(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        
        // Intents whose action equals the compared string are treated as opens; any other action
        // is forwarded with the parsed message as a notification event.
        if (StringDecoder.decode("").equals(intent.getAction())) {
            OpenEventDispatcher.getInstance().handleOpened(context, msg, intent);
            
        } else {
            NotificationHelper.sendNotificationEvent(context, intent.getAction(), msg, intent);
            
        }
        
        
    }
    

    
    @Override
    public void setAliasAndTags(Context context, String action, Set<String> tagAliasParam, CallBackParams msgParam) {
        TagAliasAction.sendTagAliasAction(context, action, tagAliasParam, msgParam);
    }
    
    @Override
    public void onTagAliasResponse(Context context, long sequence, int actionError, Intent intent) {
        
        // The application context is passed on, so the callback manager never holds the caller's
        // own context.
        cn.jpush.android.aa.TagAliasCallbackManager.getInstance().onTagAliasResponse(context.getApplicationContext(), sequence, actionError, intent);
    }

    @Override
    public void onActivityLifeCallback(final Activity activity, final String lifeCall) {
        // Stays -1 for an unknown callback name, and the second switch then does nothing.
        int index = -1;
        try {
            // Switching on hashCode first narrows the choice, and the equals check in each case
            // guards against another string with the same hash. A null lifeCall throws here and is
            // caught and logged below.
            switch (lifeCall.hashCode()) {
            case -1897185151:
                if (lifeCall.equals(StringDecoder.decode(""))) {
                    index = 0;
                }
                break;
            case -1884319283:
                if (lifeCall.equals(StringDecoder.decode(""))) {
                    index = 3;
                }
                break;
            case -995321554:
                if (lifeCall.equals(StringDecoder.decode(""))) {
                    index = 2;
                }
                break;
            case 1097547223:
                if (lifeCall.equals(StringDecoder.decode(""))) {
                    index = 1;
                }
                break;
            case 1986762265:
                if (lifeCall.equals(StringDecoder.decode(""))) {
                    index = 4;
                }
                break;
            default:
                break;
            }
            
            switch(index) {
            case 0:
                lifecycleTracker.onActivityStarted(activity);
                break;
                
            case 1:
                lifecycleTracker.onActivityResumed(activity);
                break;
                
            case 2:
                lifecycleTracker.onActivityPaused(activity);
                break;
                
            case 3:
                lifecycleTracker.onActivityStopped(activity);
                break;
            case 4:
                lifecycleTracker.onActivityDestroyed(activity);
                break;
            }
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    @Override
    public ProxyActivityAction getPopWinActivity(Context context) {
        // Returns a new instance on every call, so no activity action is shared between callers.
        return new PopWinActivityAction();
    }

    @Override
    public ProxyActivityAction getPushActivity(Context context) {
        return new PushActivityAction();
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        // The arrived and opened notification callbacks, and the two in-app message callbacks, all
        // reach the same helper, told apart only by the string passed as the last argument.
        ReceiverHelper.onNotificationMessage(context, message, StringDecoder.decode(""));
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        ReceiverHelper.onNotificationMessage(context, message, StringDecoder.decode(""));
    }

    @Override
    public void onMultiAction(Context context, Intent data) {
        ReceiverHelper.onMultiAction(context, data);
    }

    @Override
    public void onMessage(Context context, CustomMessage message) {
        ReceiverHelper.onMessage(context, message);
    }

    @Override
    public void onInAppMessageArrived(Context context, NotificationMessage message) {
        ReceiverHelper.onNotificationMessage(context, message, StringDecoder.decode(""));
    }

    @Override
    public void onInAppMessageClick(Context context, NotificationMessage message) {
        ReceiverHelper.onNotificationMessage(context, message, StringDecoder.decode(""));
    }

    
    @Override
    public void onJPushMessageReceive(Context context, JPushMessageReceiver receiver, Intent data) {
        // The application context is passed instead of the caller's, together with the receiver
        // that should handle the intent.
        ReceiverHelper.getInstance().onReceive(context.getApplicationContext(), receiver, data);
    }
}
