/*
 * Hosts one in-app push message in a transparent WebView and moves it like a banner. load builds
 * and configures the WebView, installs a script bridge bound to the message, and starts loading
 * the page. show then slides the view down from above, attaches a swipe handler and starts a
 * timer; when the timer fires, the view slides back up and destroy tears it down. The
 * ActivityProfile supplies the timings, and the listener hears when the entry animation ends and
 * when the view is swiped away. load must have built the WebView before show, otherwise show only
 * logs.
 */
package cn.jpush.android.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.lifecycle.ActivityTracker;
import cn.jpush.android.lifecycle.CountdownTimer;
import cn.jpush.android.lifecycle.SwipeDismissListener;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.w.ActivityProfile;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.IoUtils;
import cn.jiguang.util2.Reflection;
import cn.jpush.android.webview.bridge.HostJsScope;
import cn.jpush.android.webview.bridge.WebChromeHandler;
import cn.jpush.android.webview.bridge.WebViewHelper;

import textguard.runtime.decoder.StringDecoder;

public class PopupView {

    /**
     * Public because the swipe callback reads it directly to report the touched message.
     */
    public PushMessage message;

    private ActivityProfile config;

    /**
     * May stay null; every call site checks it first.
     */
    public PopupListener listener;

    /**
     * Built on the first load, reused by later loads, and reset to null by destroy.
     */
    private WebView webView;

    /**
     * Created lazily by scheduleSlideOut and stopped in destroy.
     */
    private CountdownTimer timer;

    /**
     * Replaced on every load and also stored in HostJsScope, so the most recent load's bridge is
     * the one in effect there.
     */
    private WebViewHelper jsBridge;

    public PopupView(ActivityProfile config, PushMessage message) {
        this.config = config;
        this.message = message;
    }

    /**
     * 获取消息。
     *
     * @return PushMessage
     */
    public PushMessage getMessage() {
        return message;
    }

    /**
     * 获取配置。
     *
     * @return ActivityProfile
     */
    public ActivityProfile getConfig() {
        return config;
    }

    /**
     * 设置监听器。
     *
     * @param listener PopupListener
     */
    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    /**
     * 加载页面以及其内容。
     *
     * @param context Context
     * @return 加载成功为true，失败为false
     */
    public boolean load(Context context) {
        // Fails before any WebView is created.
        if (context == null || message == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }

        try {
            // The page address is taken from popupColor; an empty value makes load return false.
            String url = message.popupColor;
            if (TextUtils.isEmpty(url)) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }

            // An existing WebView is reused; the transparent background leaves only the page
            // content visible over the activity.
            if (webView == null) {
                webView = new WebView(context);
                webView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }

            // 关闭水平和垂直滚动条。
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setScrollbarFadingEnabled(true);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            // 设置 WebView 的 WebSettings。
            WebSettings settings = webView.getSettings();
            AppUtils.configureWebSettings(settings);
            AppUtils.hardenWebView(webView);
            AppUtils.enableWebDebugging(settings);

            // 注册 WebViewHelper。
            Activity activity = ActivityTracker.getCurrentActivity(context);
            jsBridge = new WebViewHelper(activity, message);
            // HostJsScope gets its helper before the chrome client and the page load below, so it
            // is ready when loading starts.
            HostJsScope.setWebViewHelper(jsBridge);
            // The bridge is injected only on API 17 and later; older releases skip that step.
            if (Build.VERSION.SDK_INT >= 17) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                injectJsBridge();
            }
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeHandler(StringDecoder.decode(""), HostJsScope.class, null, null));

            // 开始加载页面以及其内容。
            webView.loadUrl(url);
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + url);
            return true;
        } catch (Throwable throwable) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + throwable.getMessage());
        }
        return false;
    }

    /**
     * 获取 WebView。
     *
     * @return View
     */
    public View getWebView() {
        return webView;
    }

    /**
     * 显示内部消息。
     * 1) 播放进入动画。
     * 2) 设置触摸响应。
     * 3) 在指定的时间后滑出。
     *
     * @param context Context
     */
    public void show(Context context) {
        try {
            View webView = getWebView();
            ActivityProfile config = getConfig();
            // Both the loaded WebView and a config are required; otherwise both values are logged
            // and nothing is shown.
            if (webView != null && config != null) {
                // The timer delay includes the entry duration, so the slide-out is timed from the
                // start of the entry animation.
                onShow(context, webView);
                attachTouchListener(context, webView);
                scheduleSlideOut(context, webView);
            } else {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + webView + StringDecoder.decode("") + config);
            }
        } catch (Throwable throwable) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + throwable.getMessage());
        }
    }

    /**
     * 销毁 WebView。
     */
    public void destroy() {
        try {
            if (webView != null) {
                // The view is detached from its parent before being destroyed, so the hierarchy no
                // longer holds a destroyed WebView.
                ViewParent parent = webView.getParent();
                if (parent != null) {
                    try {
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + parent);
                        ((ViewGroup) parent).removeView(webView);
                    } catch (Throwable ignore) {
                        Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                    }
                }
                // JavaScript is turned off and cached state cleared before destroy(). Nulling the
                // field afterwards lets a later load build a fresh WebView.
                webView.getSettings().setJavaScriptEnabled(false);
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearView();
                webView.removeAllViews();
                webView.clearSslPreferences();
                webView.destroy();
                webView = null;
            }
            // The timer is stopped even when there is no WebView, so a pending slide-out cannot
            // fire after teardown.
            stopTimer();
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch (Throwable throwable) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + throwable.getMessage());
        }
    }

    private void onShow(Context context, View view) {
        // The start point sits one banner height (94 dp converted to pixels) above the resting
        // position, so the view slides down into place at (0, 0).
        int height = IoUtils.dpToPx(context, 94);
        Point from = new Point(0, -height);
        Point to = new Point(0, 0);
        // The same duration also lengthens the slide-out delay in scheduleSlideOut.
        long duration = config.getDuration();
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + from + StringDecoder.decode("") + to + StringDecoder.decode("") + duration);
        AnimationUtil.fadeInTranslate(view, from, to, duration, new AnimationUtil.AnimationCallback() {
            @Override
            public void onFinished() {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                if (listener != null) {
                    listener.onShow(context, view);
                }
            }
        });
    }

    private void scheduleSlideOut(final Context context, final View view) {
        if (timer == null) {
            timer = new CountdownTimer();
        }
        // The entry duration is added to the display delay; for example, a display delay of 3000
        // and a duration of 500 give the timer 3500.
        long delay = config.getDisplayDelay() + config.getDuration();
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + delay);
        timer.start(new CountdownTimer.TickListener() {
            @Override
            public void onTick() {
                try {
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                    // The view slides back to the same offset it entered from.
                    int height = IoUtils.dpToPx(context, 94);
                    Point point = new Point(0, -height);
                    long duration = configOf(PopupView.this).getSlideOutDuration();
                    AnimationUtil.translateView(view, point, duration, new AnimationUtil.AnimationCallback() {
                        @Override
                        public void onFinished() {
                            // destroy runs only after the slide-out animation ends; it removes the
                            // view and stops this timer.
                            destroy();
                        }
                    });
                } catch (Throwable throwable) {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + throwable.getMessage());
                }
            }
        }, delay, 1000L);
    }

    private void attachTouchListener(final Context context, final View view) {
        // canSwipe always returns true, so any swipe may dismiss the view. onDismiss only reports
        // to the listener and does not destroy the popup itself.
        view.setOnTouchListener(new SwipeDismissListener(this, null, new SwipeDismissListener.SwipeCallback() {
            @Override
            public boolean canSwipe(Object token) {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                if (listener != null) {
                    listener.onTouch(context, view, message);
                }
            }
        }));
    }

    private void injectJsBridge() {
        try {
            // The argument values must match the declared parameter types (Object, String) for the
            // reflective method lookup to succeed.
            Object[] args = new Object[]{jsBridge, StringDecoder.decode("")};
            Class[] clazz = new Class[]{Object.class, String.class};
            // A failure is only logged, and load still goes on to set up the clients and load the
            // page.
            Reflection.invokeMethod(webView, StringDecoder.decode(""), args, clazz);
        } catch (Throwable throwable) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + throwable.toString());
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.stop();
        }
    }

    /**
     * A static accessor that the slide-out timer callback uses to read this popup's config.
     */
    public static ActivityProfile configOf(PopupView view) {
        return view.config;
    }

    /**
     * 自定义视图监听器。
     */
    public interface PopupListener {

        /**
         * 显示回调。
         *
         * @param context Context
         * @param view    View
         */
        void onShow(Context context, View view);

        /**
         * 触摸回调。
         *
         * @param context Context
         * @param view    View
         * @param message PushMessage
         */
        void onTouch(Context context, View view, Object message);
    }
}
