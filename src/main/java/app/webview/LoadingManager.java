/*
 * Shows a loading dialog with a spinning icon and a message over an activity, and hides it on
 * request or after a timeout. show2 runs on the UI thread. It builds a single LoadingDialog the
 * first time, shows it, and schedules a dismiss message 30 seconds later on a main-looper handler.
 * dismissDialog, called by callers or by that handler, drops the pending message and dismisses on
 * the UI thread. LoadingDialog is an inner class, so its view reads this manager's message and
 * activity. After release clears both references, show2 and dismissDialog do nothing.
 */
package app.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import app.device.TraceLogger;
import app.initcheck.CodecLogger;
import app.util.StringDecoder;

public class LoadingManager {
    public static final String textConstantA = StringDecoder.decode("");

    public static final String textConstantB = StringDecoder.decode("");

    public static final String textConstantC = StringDecoder.decode("");

    /**
     * Encoded icon image that decodeIcon turns into the spinner drawable when a dialog builds its
     * view.
     */
    public static String iconData = StringDecoder.decode("");

    private LoadingDialog dialog;

    private long lastShownTime = -1;

    private final int dismissMessageId = 0x01;      //消息标识, 对话框消失

    private final long timeoutMillis = 30 * 1000L;  //对话框生存期, 超时会自动消失

    /**
     * Applied only when show2 first creates the dialog, so changing it later does not affect a
     * dialog that already exists.
     */
    private boolean cancelable = false;

    /**
     * dispatchMessage is overridden, so any message delivered to this handler dismisses the
     * dialog, whatever its id.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            dismissDialog();
        }
    };

    private Activity activity;
    private String message;

    public LoadingManager(Activity activity) {
        this.activity = activity;
    }

    public LoadingManager(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    /**
     * Work is posted through runOnUiThread so callers on any thread can dismiss. The pending
     * timeout is removed first, so a stale timer cannot later close a dialog shown again.
     */
    public void dismissDialog() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        try {
                            handler.removeMessages(dismissMessageId);
                            dialog.dismiss();
                        } catch (Exception e) {
                            TraceLogger.logException(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only drops references; it does not dismiss a dialog that is showing.
     */
    public void release() {
        activity = null;
        dialog = null;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public void setCancelable2(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * If activity is null, for example after release, nothing happens.
     */
    public void show2() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is created once and then reused, so its view and text are built
                    // only on its first show.
                    if (dialog == null) {
                        dialog = new LoadingDialog(activity);
                        dialog.setCancelable(cancelable);
                    }

                    try {
                        // The timeout is scheduled only when the dialog actually goes from hidden
                        // to shown, so repeated calls do not stack extra timers.
                        if (!dialog.isShowing()) {
                            dialog.show();
                            handler.sendEmptyMessageDelayed(dismissMessageId, timeoutMillis);
                        }
                    } catch (Exception e) {
                        TraceLogger.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Non-static, so buildContentView can call getMessage and use the outer activity.
     */
    public class LoadingDialog extends AlertDialog {
        public LoadingDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Dialog calls onCreate once per instance, on its first show, which is why setMessage
            // after that first show has no visible effect.
            super.onCreate(savedInstanceState);
            View contentView = buildContentView(getContext());
            setContentView(contentView);

            //背景设置空白
            Window window = getWindow();
            if (window != null) {
                // Fully transparent window background, so only the rounded container below is
                // visible.
                Drawable drawable = new ColorDrawable(0);
                window.setBackgroundDrawable(drawable);
            }
        }

        private View buildContentView(Context context) {
            //内容容器
            LinearLayout contentContainer = new LinearLayout(context);
            // Height is fixed at 50dp and width wraps the icon plus text. The outer FrameLayout
            // centers the container.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(context, 50f));
            params.gravity = Gravity.CENTER;
            contentContainer.setOrientation(LinearLayout.HORIZONTAL);
            contentContainer.setLayoutParams(params);

            //背景
            GradientDrawable gradientDrawable = new GradientDrawable();
            // ARGB color with alpha 0xe5, about 90 percent opaque.
            gradientDrawable.setColor(0xe51f2337);
            gradientDrawable.setCornerRadius(dpToPx(context, 5f));
            contentContainer.setBackgroundDrawable(gradientDrawable);

            //图标
            ImageView icon = new ImageView(context);
            LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(dpToPx(context, 20f), dpToPx(context, 20f));
            iconLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            iconLayoutParams.setMargins(dpToPx(activity, 17f), dpToPx(activity, 10f), dpToPx(activity, 8f), dpToPx(activity, 10f));
            icon.setLayoutParams(iconLayoutParams);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A source density of 480 makes BitmapFactory scale the image to the screen. The 20dp
            // FIT_CENTER view then fits whatever size results.
            Drawable drawable = decodeIcon(context, iconData, 480);
            icon.setImageDrawable(drawable);

            //动画
            RotateAnimation rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(900);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            icon.startAnimation(rotateAnimation);

            //文本
            TextView textView = new TextView(context);
            // A null or empty message falls back to a default decoded string.
            textView.setText(TextUtils.isEmpty(getMessage()) ? StringDecoder.decode("") : getMessage());
            // The float overload uses sp units, so the size follows the user's font scale.
            textView.setTextSize(16f);
            textView.setTextColor(0xffffffff);

            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            textLayoutParams.setMargins(0, 0, dpToPx(context, 17f), 0);
            textView.setLayoutParams(textLayoutParams);

            //添加至 Container
            contentContainer.addView(icon);
            contentContainer.addView(textView);

            FrameLayout contentView = new FrameLayout(context);
            contentView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            contentView.addView(contentContainer);

            return contentView;
        }

        /**
         * dp转px
         *
         * @param context 上下文
         * @param dpValue dp
         * @return 转换后的值
         */
        private int dpToPx(Context context, float dpValue) {
            // With no context, falls back to system display metrics.
            Resources resources = context == null ? Resources.getSystem() : context.getResources();
            float scale = resources.getDisplayMetrics().density;
            // The cast truncates. For example, 50dp at density 2.75 gives 137.5, which becomes
            // 137px.
            return (int) (dpValue * scale);
        }

        /**
         * 将编码的图片数据解码为 Drawable, 按给定密度缩放 (不大于 0 时使用 240)
         */
        private Drawable decodeIcon(Context context, String base64, int density) {
            Bitmap bitmap;
            Drawable drawable = null;
            InputStream inputStream = null;

            try {
                inputStream = new ByteArrayInputStream(CodecLogger.decode(base64));

                BitmapFactory.Options options = new BitmapFactory.Options();
                // BitmapFactory scales by inTargetDensity divided by inDensity. For example, on a
                // 320dpi screen with density 480, a 120px-wide image decodes to 80px.
                options.inDensity = density <= 0 ? 240 : density;
                options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;

                bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                drawable = new BitmapDrawable(context.getResources(), bitmap);
            } catch (Throwable e) {
                TraceLogger.logException(e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
            return drawable;
        }
    }
}
