/*
 * Shows one in-app popup per push message and tears it down again. ShowTask checks a message with
 * validate(), then hands it to the dispatcher. show() builds a PopupView from the cached
 * ActivityProfile, loads it and starts a timeout. showInActivity() attaches that same view to the
 * current activity through the OverlayWindow and reports it. Every close path ends in
 * dismissOnMainThread(), which stops the timer and releases the view. The singleton's
 * pendingMessage, store and timer are shared by all paths, so showInActivity() relies on show()
 * having set pendingMessage first.
 */
package cn.jpush.android.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import cn.jpush.android.channel.NotificationHelper;
import cn.jpush.android.channel.NotificationRecords;
import cn.jpush.android.dispatch.MessageDispatcher;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.lifecycle.ActivityTracker;
import cn.jpush.android.lifecycle.CountdownTimer;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.popup.OverlayWindow;
import cn.jpush.android.popup.PopupConfigCache;
import cn.jpush.android.popup.PopupView;
import cn.jpush.android.popup.ResourceCache;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.ExceptionReportingTask;
import cn.jpush.android.util.OpenEventDispatcher;
import cn.jpush.android.w.ActivityProfile;

import stringguard.runtime.text.StringDecoder;

public class InAppManager implements PopupView.PopupListener {
    /**
     * Volatile so the double-checked locking in getInstance() never hands out a partly built
     * instance.
     */
    private static volatile InAppManager instance;
    /**
     * The popup view currently loaded or shown; it is set by show() and cleared only by
     * releasePending().
     */
    private PopupView pendingMessage;
    private OverlayWindow store = new OverlayWindow();
    private CountdownTimer timer;

    /**
     * The second null check inside the lock keeps two racing threads from each creating an
     * instance.
     */
    public static InAppManager getInstance() {
        if (instance == null) {
            synchronized (InAppManager.class) {
                if (instance == null) {
                    instance = new InAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reports only when a message is given and the code is positive: reportMessage(false) may send
     * actions, then the code is recorded. Closing the view happens only when handle is true; with
     * false, the view and timer are left as they are.
     */
    private void dismiss(Context context, int code, PushMessage message, boolean handle) {
        if (message != null && code > 0) {
            reportMessage(context, message, false);
            ReportHelper.report(message.msgId, code, context);
        }
        if (handle) {
            dismissOnMainThread(context);
        }
    }

    // Lets the timeout callback reach the private dismiss.
    public static void dismissFor(InAppManager manager, Context context, int code, PushMessage message, boolean handle) {
        manager.dismiss(context, code, message, handle);
    }

    /**
     * The field is not cleared here; startTimeout() replaces it after stopping the old one.
     */
    private void stopTimer() {
        if (timer != null) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            timer.stop();
        }
    }

    /**
     * Release runs directly only on the main thread because it removes a view. Other threads post
     * message 1003 with no payload through the dispatcher. Exceptions are logged rather than
     * thrown, so a close never fails its caller.
     */
    private void dismissOnMainThread(Context context) {
        try {
            stopTimer();
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                releasePending(context);
            } else {
                MessageDispatcher.getInstance().scheduleMessage(context, null, 1003);
            }
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    public static void processMessage(Context context, PushMessage message, boolean notifyAction) {
        reportMessage(context, message, notifyAction);
    }

    /**
     * After the store removes the view, its listener is cleared so later touches no longer call
     * back into this manager. Nulling the field lets the next show() start fresh.
     */
    private void releasePending(Context context) {
        if (this.store == null) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        try {
            this.store.dismiss(context, this.pendingMessage);
            this.pendingMessage.setListener(null);
            this.pendingMessage = null;
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * With notifyAction true, only the msgIndex 104 branch can act. For example, a 104 message
     * with false while in the foreground sends two actions: one unconditionally and one from
     * showIfForeground().
     */
    private static void reportMessage(Context context, PushMessage message, boolean notifyAction) {
        if (context == null || message == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + context);
            return;
        } else if (message.msgIndex == 104) {
            // The foreground state is only logged here; the action below is sent either way.
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + message.msgIndex + StringDecoder.decode("") + AppUtils.isInForeground(context));
            MessageDispatcher.getInstance().sendAction(context, message, StringDecoder.decode(""));
        }
        if (!notifyAction) {
            showIfForeground(context, message);
        }
    }

    /**
     * A popup counts as pending only when the store accepts the current view as valid.
     */
    private boolean hasPending() {
        return this.store != null && this.store.isValid(this.pendingMessage);
    }

    public static boolean checkCanShow(Context context, PushMessage message) {
        return validate(context, message);
    }

    private static void showIfForeground(Context context, PushMessage message) {
        if (context == null || message == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + context);
        } else if (AppUtils.isInForeground(context)) {
            MessageDispatcher.getInstance().sendAction(context, message, StringDecoder.decode(""));
        }
    }

    /**
     * The old timer is stopped before a new one is made, so a timeout from an earlier message
     * cannot close the new popup.
     */
    private void startTimeout(final Context context, final PushMessage message) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        stopTimer();
        this.timer = new CountdownTimer();
        this.timer.start(new CountdownTimer.TickListener() {
            @Override
            public void onTick() {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
                // Uses code 1604 with handle true, so the message is reported and the popup is
                // released.
                InAppManager.dismissFor(InAppManager.this, context, 1604, message, true);
            }
        }, 10000L, 1000L);
    }

    /**
     * Null input fails without a report. Rejection by PopupConfigCache.isDisplayable reports 1603,
     * and failed resource preparation reports 1604. Only a non-null result from prepareResources
     * passes.
     */
    private static boolean validate(Context context, PushMessage message) {
        if (context == null || message == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        } else if (PopupConfigCache.isDisplayable(message)) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            ReportHelper.report(message.msgId, 1603, context);
            return false;
        } else if (ResourceCache.prepareResources(context, message) != null) {
            return true;
        } else {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            ReportHelper.report(message.msgId, 1604, context);
            return false;
        }
    }

    /**
     * A null context is ignored, so nothing is released without one.
     */
    public void clearPending(Context context) {
        if (context != null) {
            releasePending(context);
        }
    }

    /**
     * No work on show; reporting happens in showInActivity() once store.show() succeeds.
     */
    @Override
    public void onShow(Context context, View view) {
    }

    @Override
    public void onTouch(Context context, View view, Object tag) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
        // Sends the action for the touched message before closing, while pendingMessage still
        // holds it.
        if (this.pendingMessage != null) {
            showIfForeground(context, this.pendingMessage.getMessage());
        }
        dismissOnMainThread(context);
    }

    public void show(Context context, PushMessage message) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
        if (context == null || message == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + context);
        } else {
            try {
                // Configs are cached before the pending check, so even a message turned away below
                // updates the cache.
                PopupConfigCache.cacheConfigs(context, message);
                // A popup that is already pending wins; the new message only gets an action and no
                // view.
                if (hasPending()) {
                    MessageDispatcher.getInstance().sendAction(context, message, StringDecoder.decode(""));
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
                ActivityProfile config = PopupConfigCache.getConfig(context);
                if (config == null) {
                    // Failure paths here pass handle false, reporting 1604 without the main-thread
                    // release.
                    dismiss(context, 1604, message, false);
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
                this.pendingMessage = new PopupView(config, message);
                // The timeout and listener are set only when the view loads; otherwise the load
                // failure is reported.
                if (this.pendingMessage.load(context)) {
                    startTimeout(context, message);
                    this.pendingMessage.setListener(this);
                    Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
                dismiss(context, 1604, message, false);
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            } catch (Throwable e) {
                dismiss(context, 1604, message, false);
                Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            }
        }
    }

    /**
     * The timer is stopped first so the timeout cannot fire on either path. A null argument or a
     * false result reports 1604 and closes. Success schedules message 1002 carrying the message.
     */
    public void dismiss(Context context, PushMessage message, boolean result) {
        stopTimer();
        if (context == null || message == null || !result) {
            dismiss(context, 1604, message, true);
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + context + StringDecoder.decode("") + message + StringDecoder.decode("") + result);
            return;
        }
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
        MessageDispatcher.getInstance().scheduleMessage(context, message, 1002);
    }

    public void handleTag(Context context, String activityTag) {
        // Closes only when the store ties the pending view to the given activity tag and the view
        // is showing.
        if (context != null && this.store != null && this.pendingMessage != null && this.store.isFromActivity(activityTag) && this.store.isShowing(this.pendingMessage)) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + activityTag);
            dismissOnMainThread(context);
        }
    }

    public void notifyIfIdle(Context context, boolean waitCallback) {
        // Sends the action with a null message only when the caller asks for it and no popup is
        // pending.
        if (waitCallback && !hasPending()) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            MessageDispatcher.getInstance().sendAction(context, null, StringDecoder.decode(""));
        }
    }

    /**
     * The checks run in order: arguments, foreground, matching cancel record (code 1602), current
     * activity, store.show(). Each failure reports and closes with handle true, so the view from
     * show() is released.
     */
    public void showInActivity(Context context, PushMessage message) {
        try {
            if (context == null || message == null) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + context);
                dismiss(context, 1604, message, true);
            } else if (!AppUtils.isInForeground(context)) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
                dismiss(context, 1604, message, true);
            } else if (NotificationRecords.removeMatchedCancel(context, message.msgId, "")) {
                Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
                dismiss(context, 1602, message, true);
            } else {
                Activity activity = ActivityTracker.getCurrentActivity(context);
                if (activity == null || !this.store.show(activity, this.pendingMessage)) {
                    Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
                    dismiss(context, 1604, message, true);
                    return;
                }
                Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
                // On success, code 1600 is reported. reportMessage() with notifyAction true sends
                // at most the msgIndex 104 action. The next show time is then stored from
                // inAppRetry.
                ReportHelper.report(message.msgId, 1600, context);
                reportMessage(context, message, true);
                PopupConfigCache.saveNextShowTime(context, message.inAppRetry);
            }
        } catch (Throwable e) {
            dismiss(context, 1604, message, true);
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    public void dispatchTags(Context context, String extra) {
        if (context == null || TextUtils.isEmpty(extra)) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + extra);
            return;
        }
        // Empty pieces from the split are skipped below.
        String[] messageKeys = extra.split(StringDecoder.decode(""));
        for (String messageKey : messageKeys) {
            if (!TextUtils.isEmpty(messageKey)) {
                if (NotificationRecords.isRecentlyShown(context, messageKey)) {
                    // For a two-part entry the report uses the second part.
                    if (messageKeys.length == 2) {
                        // With extra split into two keys that were both shown recently, both
                        // iterations report the second key.
                        messageKey = messageKeys[1];
                    }
                    ReportHelper.report(messageKey, 1602, context);
                } else {
                    // A key not recently shown gets a notification event through a bare message
                    // that carries only its id.
                    PushMessage msg = new PushMessage();
                    msg.msgId = messageKey;
                    NotificationHelper.sendNotificationEvent(context, StringDecoder.decode(""), msg, (Intent) null);
                }
            }
        }
    }

    public void onMessageTapped(Context context, PushMessage targetMessage) {
        PushMessage pending;
        if (context != null && targetMessage != null) {
            String tappedMessageId = targetMessage.msgId;
            // Acts only when a popup is pending and its message id equals the tapped id. It then
            // posts the same message code, 1003, that dismissOnMainThread() uses off the main
            // thread, this time with the pending message.
            if (hasPending() && this.pendingMessage != null && (pending = this.pendingMessage.getMessage()) != null) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + tappedMessageId + StringDecoder.decode("") + pending.msgId);
                if (TextUtils.equals(tappedMessageId, pending.msgId)) {
                    MessageDispatcher.getInstance().scheduleMessage(context, pending, 1003);
                }
            }
        }
    }

    public void dispatchMessage(Context context, PushMessage message) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
        if (message == null || context == null) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + context);
        } else {
            // The opened event is dispatched only for valid input, but the popup is closed in
            // every case.
            OpenEventDispatcher.getInstance().handleOpened(context, message, null);
        }
        dismissOnMainThread(context);
    }

    /**
     * Runs the validate() check from the caller's task: a passing message goes to the dispatcher's
     * service, and a failing one goes through reportMessage(false).
     */
    public static class ShowTask extends ExceptionReportingTask {
        public Context context;
        public PushMessage message;

        public ShowTask(Context context, PushMessage message) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void doWork() {
            try {
                if (InAppManager.checkCanShow(this.context, this.message)) {
                    MessageDispatcher.getInstance().runService(this.context, this.message, StringDecoder.decode(""));
                } else {
                    InAppManager.processMessage(this.context, this.message, false);
                }
            } catch (Throwable e) {
                // Errors are logged so a failed check does not escape the task.
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            }
        }
    }
}
