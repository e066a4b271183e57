/*
 * Holds a default focus handler that scales a view up over 150 ms when it gains focus and back
 * down over 150 ms when it loses focus, together with the FocusAnimator that runs the scale.
 * DefaultItemFocusHighlight keeps one FocusAnimator per view in a view tag, created on first use
 * with the scale in effect at that moment. Each focus change asks that animator to move toward
 * level 1 or level 0. FocusAnimator maps its level linearly to scale and advances it on
 * TimeAnimator ticks along an accelerate-decelerate curve, which stays between 0 and 1, so the
 * view does not overshoot.
 */
package com.lanvenex.inspector.widget.ninepatch;

import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.lanvenex.inspector.R;
import com.lanvenex.inspector.utils.AppUtils;
import com.nineoldandroids.animation.TimeAnimator;

public class FocusHighlightHelper {

    /**
     * Default focus highlight handler that scales the focused view.
     */
    static public class DefaultItemFocusHighlight implements FocusHighlightHandler {
        private static final float DEFAULT_SCALE = 1.1f;
        public static final int DURATION_MS = 150;
        /**
         * A negative value means unset, and getScale then uses DEFAULT_SCALE.
         */
        private float mScale = -1;
        private final boolean mUseDimmer;
        private TimeAnimator.TimeListener mAnimListener;

        public DefaultItemFocusHighlight(boolean useDimmer) {
            mUseDimmer = useDimmer;
        }

        public DefaultItemFocusHighlight(boolean useDimmer, TimeAnimator.TimeListener animListener) {
            mUseDimmer = useDimmer;
            mAnimListener = animListener;
        }

        public void setScale(float scale) {
            mScale = scale;
        }

        private float getScale() {
            return mScale < 0 ? DEFAULT_SCALE : mScale;
        }
        @Override
        public void onItemFocused(View view, boolean hasFocus) {
            view.setSelected(hasFocus);
            // Both directions animate, so losing focus shrinks the view back over the same
            // duration.
            getOrCreateAnimator(view).animateFocus(hasFocus, false);
        }

        @Override
        public void onInitializeView(View view) {
            getOrCreateAnimator(view).animateFocus(false, true);
        }

        private FocusAnimator getOrCreateAnimator(View view) {
            // This tag id differs from the one the ease-back-out handler uses, so the two keep
            // separate animators if both act on the same view.
            FocusAnimator animator = (FocusAnimator) view.getTag(R.id.lb_focus_animator);
            if (animator == null) {
                animator = new FocusAnimator(view, getScale(), mUseDimmer, DURATION_MS);
                animator.setTimeAnimationListener(mAnimListener);
                view.setTag(R.id.lb_focus_animator, animator);
            }
            return animator;
        }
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
        private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
        private TimeAnimator.TimeListener mTimeAnimationListener = null;

        FocusAnimator(View view, float scale, boolean useDimmer, int duration) {
            mView = view;
            mDuration = duration;
            // Extra scale at full focus: a scale of 1.1 gives 0.1, so scale runs from 1.0 at level
            // 0 to 1.1 at level 1.
            mScaleDiff = scale - 1f;
            mAnimator.setTimeListener(this);
        }

        public void setTimeAnimationListener(TimeAnimator.TimeListener listener) {
            mTimeAnimationListener = listener;
        }

        void animateFocus(boolean select, boolean immediate) {
            // Ending the running animation and taking the current level as the start makes a
            // reversal resume from the present scale: a view at level 0.5 that loses focus
            // animates from 0.5 with a delta of -0.5.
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
            // The external listener sees each tick before the scale changes.
            if (mTimeAnimationListener != null) {
                mTimeAnimationListener.onTimeUpdate(animation, totalTime, deltaTime);
            }
            float fraction;
            // At or past 150 ms the fraction is pinned to 1, the animator is ended, and layout and
            // redraw are requested so the final scale shows. Earlier, 75 ms gives 0.5, which the
            // accelerate-decelerate curve keeps at 0.5, so an animation from 0 to 1 is then at
            // scale 1.05 with the default 1.1.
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
