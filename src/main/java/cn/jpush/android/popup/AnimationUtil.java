/*
 * Wraps ViewPropertyAnimator moves used by the popup: a plain slide to a target offset, and a
 * fade-in slide. The fade-in slide first jumps the view to a start offset, then animates to the
 * target while raising alpha to full. Both report completion through AnimationCallback.
 */
package cn.jpush.android.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.view.View;

import cn.jpush.android.helper.Logger;

import textguard.runtime.decoder.StringDecoder;

public class AnimationUtil {

    /**
     * 平移动画
     *
     * @param view      View
     * @param target    Point
     * @param duration  Long
     * @param callback  AnimationCallback
     */
    public static void translateView(final View view, final Point target, long duration, final AnimationCallback callback) {
        // With a null view the callback is never called, so a caller waiting on onFinished gets no
        // signal.
        if (view == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        // The target must be non-null; translation values are offsets from the view's layout
        // position, not absolute coordinates.
        view.animate().translationX(target.x).translationY(target.y).setDuration(duration).setListener(finishedListener(callback));
    }

    /**
     * 动画结束时回调 callback。
     */
    private static AnimatorListenerAdapter finishedListener(final AnimationCallback callback) {
        // Exceptions thrown by the callback are swallowed, so they never reach the animation
        // framework.
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                try {
                    if (callback != null) {
                        callback.onFinished();
                    }
                } catch (Throwable ignore) {
                }
            }
        };
    }

    /**
     * 渐渐浮现并且平移。
     *
     * @param view      View
     * @param from      Point
     * @param target    Point
     * @param duration  Long
     * @param callback  AnimationCallback
     */
    public static void fadeInTranslate(final View view, final Point from, final Point target, final long duration, final AnimationCallback callback) {
        if (view == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        // Alpha goes to zero first, so the view stays invisible while it jumps to the start
        // offset.
        view.setAlpha(0.0f);
        // This 10 ms move places the view at from; the visible animation starts only after it
        // ends.
        view.animate().translationX(from.x).translationY(from.y).setDuration(10).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                try {
                    // The second stage uses the caller's duration, and its listener replaces the
                    // first one on the shared animator.
                    view.animate().translationX(target.x).translationY(target.y).alpha(1.0f).setDuration(duration).setListener(finishedListener(callback));
                } catch (Throwable ignore) {
                }
            }
        });
    }

    public interface AnimationCallback {

        /**
         * 动画完成。
         */
        void onFinished();
    }
}
