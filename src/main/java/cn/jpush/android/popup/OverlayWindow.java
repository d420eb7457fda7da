/*
 * Shows a PopupView's web view as a separate window through WindowManager and later removes it.
 * The window's size, gravity and extra flags come from the popup's ActivityProfile. show records
 * which Activity it was shown from and sets an attached flag. isShowing needs both that flag and
 * the view being shown, and dismiss uses that check before removing the view and destroying the
 * popup.
 */
package cn.jpush.android.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.w.ActivityProfile;

import codec.codec.strings.StringDecoder;

public class OverlayWindow {
    private WindowManager windowManager;
    /**
     * Set only after addView and popupView.show both succeed, and cleared only when dismiss
     * removes the view.
     */
    private boolean attached = false;
    /**
     * Canonical name of the Activity passed to show; empty when show got a non-Activity context or
     * after dismiss.
     */
    private String activityName = "";

    /**
     * Returns 48 px if the context is null or if the resource lookup throws; a zero resource id
     * makes getDimensionPixelSize throw, which also leaves 48.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 48;
        if (context != null) {
            int resourceId = 0;
            try {
                resourceId = context.getResources().getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
                height = context.getResources().getDimensionPixelSize(resourceId);
            } catch (Throwable e) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            }
        }
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + height);
        return height;
    }

    /**
     * The profile's flags are ORed with flags that keep the window from taking key focus and let
     * touches outside it reach the windows behind. The window is an attached-dialog type with a
     * translucent pixel format, offset down by the status bar height relative to its gravity. No
     * window animation is used.
     */
    private WindowManager.LayoutParams createLayoutParams(Context context, ActivityProfile config) {
        if (config == null || context == null) return null;
        try {
            int flags = config.getFlags() |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    config.getWidth(), config.getHeight(),
                    WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                    flags,
                    PixelFormat.TRANSLUCENT);

            params.x = 0;
            params.y = getStatusBarHeight(context);
            params.dimAmount = 0.3f;
            params.gravity = config.getGravity();
            params.windowAnimations = 0;
            return params;
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            return null;
        }
    }

    private WindowManager getWindowManager(Context context) {
        if (context == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        return (WindowManager) context.getSystemService(StringDecoder.decode(""));
    }

    /**
     * 显示弹窗视图
     */
    public boolean show(Context ctx, PopupView popupView) {
        // The window manager comes from the context as passed in, before an Activity context is
        // swapped for its application context. The application context is then used for the layout
        // params and for popupView.show.
        try {
            // Cleared first so that a show from a non-Activity context does not keep the name from
            // an earlier show.
            activityName = "";
            ActivityProfile config = popupView.getConfig();
            View webView = popupView.getWebView();
            if (webView == null) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }
            windowManager = getWindowManager(ctx);

            if (ctx instanceof Activity) {
                activityName = ctx.getClass().getCanonicalName();
                ctx = ctx.getApplicationContext();
            }

            if (windowManager == null) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }

            WindowManager.LayoutParams params = createLayoutParams(ctx, config);
            if (params == null) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }
            windowManager.addView(webView, params);
            popupView.show(ctx);
            attached = true;
            return true;
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return false;
    }

    public boolean isShowing(PopupView popupView) {
        boolean isShow = false;
        if (popupView != null && popupView.getWebView() != null) {
            isShow = popupView.getWebView().isShown();
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + isShow + StringDecoder.decode("") + attached);
            // A view can be shown without this object having added it, so both must hold.
            isShow = isShow && attached;
        }
        return isShow;
    }

    /**
     * Compares with the name recorded by show; TextUtils.equals also treats two nulls as equal.
     */
    public boolean isFromActivity(String name) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + activityName + StringDecoder.decode("") + name);
        return TextUtils.equals(name, activityName);
    }

    /**
     * 移除弹窗视图
     */
    public void dismiss(Context context, PopupView popupView) {
        try {
            if (popupView == null || context == null) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + popupView);
                return;
            }
            View webView = popupView.getWebView();
            if (webView != null) {
                if (windowManager != null) {
                    // The view is removed only if it is shown and attached, and removal happens at
                    // once rather than later.
                    if (isShowing(popupView)) {
                        windowManager.removeViewImmediate(webView);
                        attached = false;
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                    }
                }
                // The popup is destroyed whenever it has a web view, whether or not it was
                // attached.
                popupView.destroy();
            }
            activityName = "";
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }


    public boolean isValid(PopupView popupView) {
        return popupView != null && popupView.getWebView() != null;
    }
}
