package cn.jpush.android.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import cn.jpush.android.util.f;
import cn.jpush.android.message.d;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.popup.b;
import cn.jpush.android.popup.e;
import cn.jpush.android.lifecycle.c;

import stringguard.runtime.text.StringDecoder;

public class InAppManager implements b.a {
    private static volatile InAppManager instance;
    private b pendingMessage;
    private e store = new e();
    private c timer;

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

    private void dismiss(Context context, int code, d message, boolean handle) {
        if (message != null && code > 0) {
            reportMessage(context, message, false);
            cn.jpush.android.helper.c.a(message.d, code, context);
        }
        if (handle) {
            dismissOnMainThread(context);
        }
    }

    // Lets the timeout callback reach the private dismiss.
    public static void dismissFor(InAppManager manager, Context context, int code, d message, boolean handle) {
        manager.dismiss(context, code, message, handle);
    }

    private void stopTimer() {
        if (timer != null) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            timer.a();
        }
    }

    private void dismissOnMainThread(Context context) {
        try {
            stopTimer();
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                releasePending(context);
            } else {
                cn.jpush.android.t.a.a().b(context, null, 1003);
            }
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    public static void processMessage(Context context, d message, boolean notifyAction) {
        reportMessage(context, message, notifyAction);
    }

    private void releasePending(Context context) {
        if (this.store == null) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        try {
            this.store.b(context, this.pendingMessage);
            this.pendingMessage.a((b.a) null);
            this.pendingMessage = null;
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    private static void reportMessage(Context context, d message, boolean notifyAction) {
        if (context == null || message == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + context);
            return;
        } else if (message.aw == 104) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + message.aw + StringDecoder.decode("") + cn.jpush.android.ac.a.c(context));
            cn.jpush.android.t.a.a().b(context, message, StringDecoder.decode(""));
        }
        if (!notifyAction) {
            showIfForeground(context, message);
        }
    }

    private boolean hasPending() {
        return this.store != null && this.store.b(this.pendingMessage);
    }

    public static boolean checkCanShow(Context context, d message) {
        return validate(context, message);
    }

    private static void showIfForeground(Context context, d message) {
        if (context == null || message == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + context);
        } else if (cn.jpush.android.ac.a.j(context)) {
            cn.jpush.android.t.a.a().b(context, message, StringDecoder.decode(""));
        }
    }

    private void startTimeout(final Context context, final d message) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        stopTimer();
        this.timer = new c();
        this.timer.a(new c.a() {
            @Override
            public void a() {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
                InAppManager.dismissFor(InAppManager.this, context, 1604, message, true);
            }
        }, 10000L, 1000L);
    }

    private static boolean validate(Context context, d message) {
        if (context == null || message == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        } else if (cn.jpush.android.u.c.a(message)) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            cn.jpush.android.helper.c.a(message.d, 1603, context);
            return false;
        } else if (cn.jpush.android.u.d.a(context, message) != null) {
            return true;
        } else {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            cn.jpush.android.helper.c.a(message.d, 1604, context);
            return false;
        }
    }

    public void clearPending(Context context) {
        if (context != null) {
            releasePending(context);
        }
    }

    @Override
    public void a(Context context, View view) {
    }

    @Override
    public void a(Context context, View view, Object tag) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
        if (this.pendingMessage != null) {
            showIfForeground(context, this.pendingMessage.a());
        }
        dismissOnMainThread(context);
    }

    public void show(Context context, d message) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
        if (context == null || message == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + context);
        } else {
            try {
                cn.jpush.android.u.c.a(context, message);
                if (hasPending()) {
                    cn.jpush.android.t.a.a().b(context, message, StringDecoder.decode(""));
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
                cn.jpush.android.w.a config = cn.jpush.android.u.c.a(context);
                if (config == null) {
                    dismiss(context, 1604, message, false);
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
                this.pendingMessage = new b(config, message);
                if (this.pendingMessage.a(context)) {
                    startTimeout(context, message);
                    this.pendingMessage.a(this);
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

    public void dismiss(Context context, d message, boolean result) {
        stopTimer();
        if (context == null || message == null || !result) {
            dismiss(context, 1604, message, true);
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + context + StringDecoder.decode("") + message + StringDecoder.decode("") + result);
            return;
        }
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
        cn.jpush.android.t.a.a().b(context, message, 1002);
    }

    public void handleTag(Context context, String activityTag) {
        if (context != null && this.store != null && this.pendingMessage != null && this.store.a(activityTag) && this.store.a(this.pendingMessage)) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + activityTag);
            dismissOnMainThread(context);
        }
    }

    public void notifyIfIdle(Context context, boolean waitCallback) {
        if (waitCallback && !hasPending()) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            cn.jpush.android.t.a.a().b(context, null, StringDecoder.decode(""));
        }
    }

    public void showInActivity(Context context, d message) {
        try {
            if (context == null || message == null) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + context);
                dismiss(context, 1604, message, true);
            } else if (!cn.jpush.android.ac.a.j(context)) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
                dismiss(context, 1604, message, true);
            } else if (cn.jpush.android.q.d.a(context, message.d, "")) {
                Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
                dismiss(context, 1602, message, true);
            } else {
                Activity activity = cn.jpush.android.v.a.a(context);
                if (activity == null || !this.store.a(activity, this.pendingMessage)) {
                    Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
                    dismiss(context, 1604, message, true);
                    return;
                }
                Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
                cn.jpush.android.helper.c.a(message.d, 1600, context);
                reportMessage(context, message, true);
                cn.jpush.android.u.c.b(context, message.aY);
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
        String[] messageKeys = extra.split(StringDecoder.decode(""));
        for (String messageKey : messageKeys) {
            if (!TextUtils.isEmpty(messageKey)) {
                if (cn.jpush.android.s.b.a(context, messageKey)) {
                    // For a two-part entry the report uses the second part.
                    if (messageKeys.length == 2) {
                        messageKey = messageKeys[1];
                    }
                    cn.jpush.android.helper.c.a(messageKey, 1602, context);
                } else {
                    d msg = new d();
                    msg.d = messageKey;
                    cn.jpush.android.q.b.a(context, StringDecoder.decode(""), msg, (Intent) null);
                }
            }
        }
    }

    public void onMessageTapped(Context context, d targetMessage) {
        d pending;
        if (context != null && targetMessage != null) {
            String tappedMessageId = targetMessage.d;
            if (hasPending() && this.pendingMessage != null && (pending = this.pendingMessage.a()) != null) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + tappedMessageId + StringDecoder.decode("") + pending.d);
                if (TextUtils.equals(tappedMessageId, pending.d)) {
                    cn.jpush.android.t.a.a().b(context, pending, 1003);
                }
            }
        }
    }

    public void dispatchMessage(Context context, d message) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
        if (message == null || context == null) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + context);
        } else {
            f.a().a(context, message);
        }
        dismissOnMainThread(context);
    }

    public static class ShowTask extends cn.jpush.android.ac.e {
        public Context context;
        public d message;

        public ShowTask(Context context, d message) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void a() {
            try {
                if (InAppManager.checkCanShow(this.context, this.message)) {
                    cn.jpush.android.t.a.a().a(this.context, this.message, StringDecoder.decode(""));
                } else {
                    InAppManager.processMessage(this.context, this.message, false);
                }
            } catch (Throwable e) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            }
        }
    }
}
