/*
 * Turns an upward vertical drag on a popup's web view into a swipe-to-dismiss gesture. onTouch
 * tracks each gesture from down to up. A drag clearly more vertical than horizontal and upward
 * past the touch slop moves and fades the view, and it takes the touch away from the web view and
 * its parent. On release past half the view height, slideAway animates the view off the screen,
 * collapse shrinks its width, and the callback's onDismiss runs. A shorter release slides it back.
 * Animations and the touch handler share the transient fields, which are reset at the end of each
 * gesture.
 */
package cn.jpush.android.lifecycle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.popup.PopupView;

import codec.codec.strings.StringDecoder;

public class SwipeDismissListener implements View.OnTouchListener {

    /**
     * canSwipe is asked on each down event and decides whether the gesture is tracked; onDismiss
     * is called once the collapse animation ends.
     */
    public interface SwipeCallback {
        boolean canSwipe(Object data);
        void onDismiss(View view, Object data);
    }

    // Cached ViewConfiguration and system-wide constant values
    private int gestureState = 1;
    /**
     * Starts at 1 so that the first touch event reads the real height, and then keeps the first
     * value of 2 or more.
     */
    private int viewHeight = 1;
    /**
     * Scaled distance a finger must move before a drag becomes a swipe; also the size of
     * swipeOffset.
     */
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    /**
     * Milliseconds used for both the slide and the collapse animations.
     */
    private long animationDuration;

    // Transient properties
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    /**
     * Vertical distance of the current swipe from its down point; each incoming event is moved by
     * it first, and it is reset to 0 on up or cancel.
     */
    private float dragOffset;
    private float dragVelocity;
    /**
     * Subtracted from the drag so that the view starts moving from 0 where the slop was crossed.
     * Only upward swipes set it, so it is always -touchSlop.
     */
    private int swipeOffset;
    private Object data;

    private SwipeCallback callback;
    private View view;

    /**
     * Touch constants come from the web view's context; the listener acts on the web view, not on
     * the PopupView itself.
     */
    public SwipeDismissListener(PopupView popupView, Object data, SwipeCallback callback) {
        View view = popupView.getWebView();
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = 1000;
        this.view = view;
        this.data = data;
        this.callback = callback;
    }

    /**
     * A 0-to-1 animator drives both values. Each frame sets start plus the animated fraction times
     * the delta, so the motion follows the animator's interpolation. Example: start Y 0, end -300,
     * fraction 0.5 gives Y -150.
     */
    private void animateTranslation(final float endY, final float endAlpha, final AnimatorListenerAdapter listener) {
        try
        {
            final float startY = getTranslationY();
            final float deltaY = endY - startY;
            final float startAlpha = view.getAlpha();
            final float deltaAlpha = endAlpha - startAlpha;
            Logger.i(StringDecoder.decode(""), StringDecoder.decode("")+startY+StringDecoder.decode("")+deltaY+StringDecoder.decode("")+deltaAlpha);

            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            if (null != animator) {
                animator.setDuration(animationDuration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float translationY = startY + (valueAnimator.getAnimatedFraction() * deltaY);
                        float alpha = startAlpha + (valueAnimator.getAnimatedFraction() * deltaAlpha);
                        setTranslationY2(translationY);
                        setAlpha2(alpha);
                    }
                });
                if (listener != null) {
                    animator.addListener(listener);
                }
                animator.start();
            }
        }catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("")+e.getMessage());
        }
    }

    /**
     * Animates the layout width down to 1 px, then calls onDismiss. It then puts alpha,
     * translation and width back so the same view can be shown again.
     */
    private void collapse() {
        try {
            if (view != null) {
                final ViewGroup.LayoutParams lp = view.getLayoutParams();
                view.getHeight();
                final int originalWidth = view.getWidth();

                ValueAnimator animator = ValueAnimator.ofInt(originalWidth, 1).setDuration(animationDuration);

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                        if (callback != null) {
                            callback.onDismiss(view, data);
                        }

                        // Reset view presentation
                        view.setAlpha(1f);
                        view.setTranslationY(0f);
                        lp.width = originalWidth;

                        view.setLayoutParams(lp);
                    }
                });

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Each frame writes the animated width back through setLayoutParams so
                        // that the layout is redone.
                        lp.width = (Integer) valueAnimator.getAnimatedValue();
                        view.setLayoutParams(lp);
                    }
                });

                animator.start();
            }
        }catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("")+e.getMessage());
        }
    }

    public float getTranslationY() {
        return view.getTranslationY();
    }

    public void setTranslationY2(float translationY) {
        view.setTranslationY(translationY);
    }

    public void setAlpha2(float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Moves one full view height up or down while fading to 0, then chains into collapse once the
     * slide ends.
     */
    public void slideAway(boolean isUp) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("")+isUp+StringDecoder.decode("")+viewHeight);
        float endY = isUp ? -viewHeight:viewHeight;
        animateTranslation(endY, 0.0f, new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                collapse();
            }
        });
    }

    /**
     * Simply slide back to the origin
     */
    public void slideBack() {
        animateTranslation(0f, 1f, null);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        try
        {
            // Shifts the event by the current drag offset before its coordinates are read; outside
            // a swipe the offset is 0.
            motionEvent.offsetLocation(0f, dragOffset);
            if (viewHeight < 2) {
                viewHeight = this.view.getHeight();
            }
            boolean isUp = false;
            boolean isToEnd = false;
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();

                    // No velocity tracker is made unless the callback allows swiping. A null
                    // tracker makes the other actions return false and leaves the touch to the
                    // view. Down always returns false so the web view still sees it.
                    if (callback != null && callback.canSwipe(data))
                    {
                        velocityTracker = VelocityTracker.obtain();

                        velocityTracker.addMovement(motionEvent);
                    }

                    return false;
                case MotionEvent.ACTION_UP:
                    if (velocityTracker == null) {
                        return false;
                    }

                    float deltaY = motionEvent.getRawY() - downY;
                    velocityTracker.addMovement(motionEvent);
                    velocityTracker.computeCurrentVelocity(1000);

                    // Integer half-height threshold: for viewHeight 300, the finger must have
                    // moved more than 150 px while swiping. The direction comes from the sign of
                    // the total drag.
                    if (Math.abs(deltaY) > viewHeight / 2 && swiping) {
                        isToEnd = true;
                        isUp = deltaY < 0;
                    }

                    if (isToEnd) {
                        slideAway(isUp);
                    }
                    else if (swiping) {
                        slideBack();
                    }

                    // Recycles the tracker and clears all per-gesture state so that the next down
                    // starts fresh.
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                    }
                    velocityTracker = null;
                    dragVelocity = 0f;
                    dragOffset = 0f;
                    downX = 0f;
                    downY = 0f;
                    swiping = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (velocityTracker == null) {
                        return false;
                    }

                    velocityTracker.recycle();
                    velocityTracker = null;
                    dragVelocity = 0f;
                    dragOffset = 0f;
                    downX = 0f;
                    downY = 0f;
                    swiping = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (velocityTracker == null) {
                        return false;
                    }
                    velocityTracker.addMovement(motionEvent);
                    float deltaX = motionEvent.getRawX() - downX;
                    float deltaY1 = motionEvent.getRawY() - downY;
                    // Vertical must dominate: for touchSlop 16, dy -40 and dx 10, 40 > 16 and 10 <
                    // 20, so it is a swipe. A downward drag returns at once and never starts one.
                    if (Math.abs(deltaY1) > touchSlop && Math.abs(deltaX) < Math.abs(deltaY1)/2) {
                        if (deltaY1 > 0)
                            return false;
                        swiping = true;
                        swipeOffset = deltaY1 > 0 ? touchSlop:-touchSlop;

                        // The parent may no longer intercept this gesture. A cancel copy carrying
                        // the pointer index in the action's index bits makes the web view drop its
                        // own handling of the touch.
                        this.view.getParent().requestDisallowInterceptTouchEvent(true);
                        MotionEvent eventCopy = MotionEvent.obtain(motionEvent);
                        int cable = motionEvent.getActionIndex();
                        eventCopy.setAction(MotionEvent.ACTION_CANCEL|(cable<<8));

                        this.view.onTouchEvent(eventCopy);
                        eventCopy.recycle();
                    }

                    if (swiping) {
                        dragOffset = deltaY1;
                        setTranslationY2(deltaY1 - swipeOffset);
                        // Alpha is 1 - 2|dy|/height, clamped to [0, 1]. For height 300 and dy -75
                        // it is 0.5, and it reaches 0 at half the height, the same distance that
                        // triggers dismissal.
                        setAlpha2(Math.max(0, Math.min(1,1 - Math.abs(deltaY1) * 2 /viewHeight)));
                        // Returning true consumes the move while swiping.
                        return true;
                    }
                    break;
            }

            return false;
        }catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("")+e.getMessage());
        }
        return false;
    }



}
