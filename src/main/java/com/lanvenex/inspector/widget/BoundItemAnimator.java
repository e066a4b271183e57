/*
 * Plays a short decaying shake of a view along one axis. A view caches at most one animator per
 * boundary, stored as a view tag. Each animator is built on first request from the shared time and
 * distance ratios and reused afterwards. animate fetches or builds the animator and starts it only
 * when it is idle. On API levels up to 18, a listener invalidates the root view on every pre-draw
 * pass while the shake runs.
 */
package com.lanvenex.inspector.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.lanvenex.inspector.R;
import com.lanvenex.inspector.utils.InspectLog;

import java.lang.ref.WeakReference;

/**
 * The helper class for animator.
 */
public class BoundItemAnimator {
    private static final String TAG = "BoundItemAnimator";

    public static enum Boundary {
        LEFT, RIGHT, UP, DOWN
    };
    /**
     * Shared by all callers. The four-argument getOrCreateAnimator overwrites these ratios, but
     * they shape only animators built later. A value of 1 means base amplitudes of 12.5, 10 and 3
     * dp and a 1000 ms duration.
     */
    private static float mDistanceRatio = 1;
    private static float mTimeRatio = 1;

    private final View mView;
    private final Boundary mBoundary;
    private final Interpolator mInterpolator = new DecelerateInterpolator();
    private final AnimatorSet mAnimSet = new AnimatorSet();
    private final int mDuration;
    private Animator mAnimator;

    public BoundItemAnimator(View view, int duration, Boundary boundary,
                             Animator.AnimatorListener listener) {
        mView = view;
        mDuration = duration;
        mBoundary = boundary;

        mAnimator = createAnimator(view, boundary);

        // The set holds only this one keyframe animator, so the decelerating interpolator and the
        // millisecond duration apply to the whole shake.
        mAnimSet.playTogether(mAnimator);
        mAnimSet.setInterpolator(mInterpolator);
        mAnimSet.setDuration(duration);
        if (listener != null) {
            mAnimSet.addListener(listener);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Redraw the root view while the animation runs on older platforms.
            mAnimSet.addListener(new Listener(view));
        }
    }

    public boolean isAnimationRunning() {
        return mAnimSet.isRunning();
    }

    public void startAnimation() {
        mAnimSet.start();
    }

    public void endAnimation() {
        mAnimSet.end();
    }

    /**
     * Keyframes run 0, -large, large, -medium, medium, -small, small, 0, so the swings shrink and
     * the view ends at zero translation. LEFT and UP swing negative first, and RIGHT and DOWN
     * swing positive first. With a distance ratio of 0.5 at density 2.0, large is 6.25 dp, which
     * becomes 12 px; medium is 10 px and small is 3 px.
     */
    private Animator createAnimator(View view, Boundary boundary) {
        if (view == null) {
            return null;
        }

        Resources res = view.getResources();
        int largeValue = dpToPx(mDistanceRatio * 12.5f, res);
        int mediumValue = dpToPx(mDistanceRatio * 10.0f, res);
        int smallValue = dpToPx(mDistanceRatio * 3f, res);
        if (boundary == Boundary.LEFT) {
            return ObjectAnimator.ofFloat(view, "translationX", 0, -largeValue, largeValue, -mediumValue,
                    mediumValue, -smallValue, smallValue, 0);
        } else if (boundary == Boundary.UP) {
            return ObjectAnimator.ofFloat(view, "translationY", 0, -largeValue, largeValue, -mediumValue,
                    mediumValue, -smallValue, smallValue, 0);
        } else if (boundary == Boundary.RIGHT) {
            return ObjectAnimator.ofFloat(view, "translationX", 0, largeValue, -largeValue, mediumValue,
                    -mediumValue, smallValue, -smallValue, 0);
        } else if (boundary == Boundary.DOWN) {
            return ObjectAnimator.ofFloat(view, "translationY", 0, largeValue, -largeValue, mediumValue,
                    -mediumValue, smallValue, -smallValue, 0);
        }
        return null;
    }

    /**
     * The ratios are stored in the shared statics before lookup, so they also affect what the
     * two-argument overload builds later.
     */
    public static BoundItemAnimator getOrCreateAnimator(View view, Boundary boundary,float timeRatio, float distanceRatio) {
        mDistanceRatio = distanceRatio;
        mTimeRatio = timeRatio;
        return getOrCreateAnimator(view, boundary);
    }
    /**
     * Get the existed or create new animator.
     */
    public static BoundItemAnimator getOrCreateAnimator(View view, Boundary boundary) {
        if (view == null) {
            InspectLog.e(TAG, "getOrCreateAnimator:view is null");
            return null;
        }

        // Each boundary has its own tag id, so one view can cache up to four animators. key stays
        // -1 only for a null boundary.
        int key = -1;
        if (boundary == Boundary.LEFT) {
            key = R.id.lb_animator_boundary_left;
        } else if (boundary == Boundary.RIGHT) {
            key = R.id.lb_animator_boundary_right;
        } else if (boundary == Boundary.UP) {
            key = R.id.lb_animator_boundary_up;
        } else if (boundary == Boundary.DOWN) {
            key = R.id.lb_animator_boundary_down;
        }

        if (key == -1) {
            InspectLog.e(TAG, "getOrCreateAnimator:key is null");
            return null;
        }
        // A cached animator is reused as it is, so a later call with other ratios still plays the
        // first duration and distances. A time ratio of 1.3 at creation gives (int)(1.3 * 1000) =
        // 1300 ms.
        BoundItemAnimator animator = (BoundItemAnimator) view.getTag(key);
        if (animator == null) {
            animator = new BoundItemAnimator(view, (int) (mTimeRatio * 1000), boundary, null);
            view.setTag(key, animator);
        }

        return animator;
    }

    /**
     * Start the content animation.
     */
    public static void animate(View view, Boundary boundary) {
        BoundItemAnimator animator = getOrCreateAnimator(view, boundary);

        // Don't start the animation if one is running.
        if (animator != null && !animator.isAnimationRunning()) {
            animator.startAnimation();
        }
    }

    /**
     * Start the content animation.
     */
    public static void animate(View view, Boundary boundary, float timeRatio, float distanceRatio) {
        BoundItemAnimator animator = getOrCreateAnimator(view, boundary, timeRatio, distanceRatio);

        // Don't start the animation if one is running.
        if (animator != null && !animator.isAnimationRunning()) {
            animator.startAnimation();
        }
    }

    /**
     * Holds the view weakly, and every callback returns early once the view has been collected.
     */
    private static class Listener implements Animator.AnimatorListener,
            ViewTreeObserver.OnPreDrawListener {
        private final WeakReference<View> mTarget;

        private Listener(View target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            View target = mTarget.get();
            if (target == null) {
                return;
            }
            // Removing before adding keeps a single registration when start or repeat fires again.
            // isAlive is checked first because calls on a dead observer throw.
            if (target.getViewTreeObserver().isAlive()) {
                target.getViewTreeObserver().removeOnPreDrawListener(this);
                target.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            View target = mTarget.get();
            if (target == null) {
                return;
            }
            // End and cancel both detach the listener, so root invalidation stops once the shake
            // finishes or is cut short.
            if (target.getViewTreeObserver().isAlive()) {
                target.getViewTreeObserver().removeOnPreDrawListener(this);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            View target = mTarget.get();
            if (target == null) {
                return;
            }
            if (target.getViewTreeObserver().isAlive()) {
                target.getViewTreeObserver().removeOnPreDrawListener(this);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            View target = mTarget.get();
            if (target == null) {
                return;
            }
            if (target.getViewTreeObserver().isAlive()) {
                target.getViewTreeObserver().removeOnPreDrawListener(this);
                target.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }

        @Override
        public boolean onPreDraw() {
            View target = mTarget.get();
            if (target == null) {
                return true;
            }
            // Invalidates the root view rather than the target, so the whole window redraws.
            // Returning true lets the current draw go ahead.
            target = target.getRootView();
            if (target == null) {
                return true;
            }

            target.postInvalidate();
            return true;
        }
    }

    /**
     * The int cast truncates toward zero, so 3 dp at density 1.5 gives 4.5, stored as 4 px.
     */
    public static final int dpToPx(float dp, Resources res) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                res.getDisplayMetrics());
    }
}
