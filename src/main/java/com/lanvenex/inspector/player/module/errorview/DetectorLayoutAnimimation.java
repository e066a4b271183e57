/*
 * Animates a view's FrameLayout margins from their current values to targets, either top and left
 * or bottom alone, by rewriting the layout params on every frame. Each constructor records the
 * start margins, computes the distance to travel and makes the view visible. The static
 * startAnimation helpers set the duration, add an overshoot interpolator when given a duration for
 * a visible view, and start the animation. A top/left animation with isVisible false ends by
 * making the view INVISIBLE.
 */
package com.lanvenex.inspector.player.module.errorview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.lanvenex.inspector.utils.AppUtils;

public class DetectorLayoutAnimimation extends Animation {
    /**
     * Duration in milliseconds used by the overloads that take no duration argument.
     */
    public static final int DURATION_TIME  = 500;
    /**
     * Tension for OvershootInterpolator: the view passes its target and then settles back.
     */
    private static final float OVER_SHOOT = 2.0f;

    private View mView;
    private int targetTop;
    private int targetBottom;
    private int targetLeft;

    private int originalTop;
    private int originalBottom;
    private int originalLeft;

    private int extraTop;
    private int extraBottom;
    private int extraLeft;

    /**
     * True selects top/left mode and false selects bottom mode in applyTransformation.
     */
    private boolean mbTopOrBottom;

    private boolean mIsVisible;

    public DetectorLayoutAnimimation(View view, int top, int left, boolean isVisible) {
        mView = view;
        targetTop = top;
        targetLeft = left;

        // The view's params must be FrameLayout.LayoutParams for this cast. Null params leave the
        // start margins at 0, so the distance equals the target.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        if(lp != null)
        {
            originalTop = lp.topMargin;
            originalLeft = lp.leftMargin;
        }

        // For example, a start top of 100 and a target of 40 give extraTop -60.
        extraTop = targetTop - originalTop;
        extraLeft = targetLeft - originalLeft;
        mbTopOrBottom = true;
        mView.setVisibility(View.VISIBLE);
        mIsVisible = isVisible;
    }

    /**
     * Bottom mode ignores isVisible and sets mIsVisible true, so this form never hides the view at
     * the end.
     */
    public DetectorLayoutAnimimation(View view, int bottom, boolean isVisible) {
        mView = view;
        targetBottom = bottom;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        if(lp != null)
        {
            originalBottom = lp.bottomMargin;
        }

        extraBottom = targetBottom - originalBottom;
        mbTopOrBottom = false;
        mView.setVisibility(View.VISIBLE);
        mIsVisible = true;
    }

    public static void startAnimation(View view,int top, int left, boolean isVisible){
        DetectorLayoutAnimimation anim = new DetectorLayoutAnimimation(view, top, left, isVisible);
        anim.setDuration(DURATION_TIME);
        view.startAnimation(anim);
    }

    /**
     * The overshoot applies only to showing; a hiding animation keeps the default interpolator.
     */
    public static void startAnimation(View view,int top, int left, boolean isVisible, int duration){
        DetectorLayoutAnimimation anim = new DetectorLayoutAnimimation(view, top, left, isVisible);
        anim.setDuration(duration);
        if (isVisible) {
            anim.setInterpolator(new OvershootInterpolator(OVER_SHOOT));
        }

        view.startAnimation(anim);
    }

    public static void startAnimation(View view,int bottom, boolean isVisible){
        DetectorLayoutAnimimation anim = new DetectorLayoutAnimimation(view, bottom, isVisible);
        anim.setDuration(DURATION_TIME);
        view.startAnimation(anim);
    }
    public static void startAnimation(View view,int bottom, boolean isVisible, int duration){
        DetectorLayoutAnimimation anim = new DetectorLayoutAnimimation(view, bottom, isVisible);
        anim.setDuration(duration);
        if (isVisible) {
            anim.setInterpolator(new OvershootInterpolator(OVER_SHOOT));
        }

        view.startAnimation(anim);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (mbTopOrBottom) {

            // Runs from the start margin at time 0 to the target at 1. With target 40, extra -60
            // and time 0.5: 40 + 60 * 0.5 = 70. The int cast truncates, and overshoot times above
            // 1 move past the target.
            int top = (int) (targetTop - extraTop * (1-interpolatedTime));
            int left = (int) (targetLeft - extraLeft * (1-interpolatedTime));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mView.getLayoutParams();
            if(lp != null)
            {
                // setMargins also sets the right and bottom margins to 0.
                lp.setMargins(left, top, 0, 0);
            }
        }else{
            int bottom = (int) (targetBottom - extraBottom * (1-interpolatedTime));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mView.getLayoutParams();
            if(lp != null)
            {
                // Sets the left, top and right margins to 0.
                lp.setMargins(0, 0, 0, bottom);
            }
        }
        // On the final frame of a hiding animation the view is made INVISIBLE instead of laid out
        // again. Every other frame requests layout so the new margins take effect.
        if (AppUtils.isFloatEquals(interpolatedTime, 1.0f) && !mIsVisible) {
            // 结束动画时，如果该view不可见时，设为INVISIBLE
            mView.setVisibility(View.INVISIBLE);
        }else{
            mView.requestLayout();
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

    }
}
