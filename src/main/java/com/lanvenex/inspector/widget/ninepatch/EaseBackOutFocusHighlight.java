/*
 * Scales a view up over 100 ms with an overshooting animation when it gains focus, and snaps it
 * back to normal size at once when focus is lost. onItemFocused and onInitializeView fetch a
 * FocusAnimator cached on the view under its own tag, creating it on first use. FocusAnimator
 * turns TimeAnimator ticks into a focus level that maps linearly to the view's scale. An optional
 * TimeListener receives every tick before the scale is applied.
 */
package com.lanvenex.inspector.widget.ninepatch;

import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

import com.lanvenex.inspector.R;
import com.lanvenex.inspector.utils.AppUtils;
import com.nineoldandroids.animation.TimeAnimator;

public class EaseBackOutFocusHighlight implements FocusHighlightHandler {
    private static final float DEFAULT_SCALE = 1.1f;
    public static final int DURATION_MS = 100;
    /**
     * A negative value means unset, and getScale then falls back to DEFAULT_SCALE.
     */
    private float mScale = -1;
    private final boolean mUseDimmer;
    private TimeAnimator.TimeListener mAnimListener;

    public EaseBackOutFocusHighlight(boolean useDimmer) {
        mUseDimmer = useDimmer;
    }

    public EaseBackOutFocusHighlight(boolean useDimmer, TimeAnimator.TimeListener animListener) {
        mUseDimmer = useDimmer;
        mAnimListener = animListener;
    }

    /**
     * Only affects animators created afterwards, because each view keeps the animator, and with it
     * the scale, from the first event handled for it.
     */
    public void setScale(float scale) {
        mScale = scale;
    }

    private float getScale() {
        return mScale < 0 ? DEFAULT_SCALE : mScale;
    }
    @Override
    public void onItemFocused(View view, boolean hasFocus) {
        view.setSelected(hasFocus);
        // Gaining focus animates (immediate is false); losing focus passes true, so the view jumps
        // straight back to level 0.
        getOrCreateAnimator(view).animateFocus(hasFocus, !hasFocus);
    }

    @Override
    public void onInitializeView(View view) {
        // Sets level 0 without animation, so the view starts unscaled.
        getOrCreateAnimator(view).animateFocus(false, true);
    }

    private FocusAnimator getOrCreateAnimator(View view) {
        FocusAnimator animator = (FocusAnimator) view.getTag(R.id.lb_focus_animator_easebackout);
        if (animator == null) {
            animator = new FocusAnimator(view, getScale(), mUseDimmer, DURATION_MS);
            animator.setTimeAnimationListener(mAnimListener);
            view.setTag(R.id.lb_focus_animator_easebackout, animator);
        }
        return animator;
    }

    /**
     * Animates the scale of a view.
     */
    public static class FocusAnimator implements TimeAnimator.TimeListener {
        private final View mView;
        private float mFocusLevel = 0f;
        private float mFocusLevelStart;
        private float mFocusLevelDelta;
        private final int mDuration;
        private final float mScaleDiff;
        private final TimeAnimator mAnimator = new TimeAnimator();
        /**
         * A tension of 4 makes the level pass 1 before settling: halfway through, the curve gives
         * 1.375, which is scale 1.1375 with the default 1.1.
         */
        private final Interpolator mInterpolator = new EaseBackOutInterpolator(4);
        private TimeAnimator.TimeListener mTimeAnimationListener = null;

        FocusAnimator(View view, float scale, boolean useDimmer, int duration) {
            mView = view;
            mDuration = duration;
            // Extra scale at full focus: for 1.1 this is 0.1, so level 1 maps to scale 1.1 and
            // level 0 to 1.0.
            mScaleDiff = scale - 1f;
            mAnimator.setTimeListener(this);
        }

        public void setTimeAnimationListener(TimeAnimator.TimeListener listener) {
            mTimeAnimationListener = listener;
        }

        void animateFocus(boolean select, boolean immediate) {
            // Ending any running animation and starting from the current level lets a new request
            // continue from the view's present scale rather than from 0 or 1.
            endAnimation();
            final float end = select ? 1f : 0f;
            if (immediate) {
                setFocusLevel(end);
            } else if (!AppUtils.isFloatEquals(mFocusLevel, end)) {
                mFocusLevelStart = mFocusLevel;
                mFocusLevelDelta = end - mFocusLevelStart;
                mAnimator.start();
            }
        }

        void setFocusLevel(float level) {
            mFocusLevel = level;
            float scale = 1f + mScaleDiff * level;
            mView.setScaleX(scale);
            mView.setScaleY(scale);
            if (Build.VERSION.SDK_INT <= 18 && mView.getRootView() != null) {
                mView.getRootView().invalidate();
            }
        }

        float getFocusLevel() {
            return mFocusLevel;
        }

        void endAnimation() {
            mAnimator.end();
        }

        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            if (mTimeAnimationListener != null) {
                mTimeAnimationListener.onTimeUpdate(animation, totalTime, deltaTime);
            }
            float fraction;
            // Once elapsed time reaches the duration, the fraction is pinned to 1 and the animator
            // is ended, so the last frame lands exactly on the end level. Before that, the
            // fraction is elapsed time over duration: 50 ms of 100 gives 0.5.
            if (totalTime >= mDuration) {
                fraction = 1;
                mAnimator.end();
                mView.requestLayout();
                mView.invalidate();
            } else {
                fraction = (float) ((double) totalTime / mDuration);
            }
            if (mInterpolator != null) {
                fraction = mInterpolator.getInterpolation(fraction);
            }
            setFocusLevel(mFocusLevelStart + fraction * mFocusLevelDelta);
        }
    }
}
