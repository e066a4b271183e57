/*
 * Maps animation time t in [0, 1] along an ease-back-out curve that gives 0 at t = 0 and 1 at t =
 * 1 but rises above 1 in between for positive s.
 */
package com.lanvenex.inspector.widget.ninepatch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

/**
 * Interpolator that overshoots.
 *
 */
public class EaseBackOutInterpolator implements Interpolator {
    private float s = 1.70158f;

    /**
     * Uses the default overshoot amount.
     */
    public EaseBackOutInterpolator() {}

    public EaseBackOutInterpolator(Context context, AttributeSet attrs) {}

    /**
     * Specifies the overshoot amount.
     *
     * @param s larger values cause greater overshoot
     */
    public EaseBackOutInterpolator(float s) {
        this.s = s;
    }

    /**
     * With u = t - 1 the result is u²((s+1)u + s) + 1; for s = 4 and t = 0.5, u is -0.5 and the
     * result is 0.25 × 1.5 + 1 = 1.375.
     */
    public float getInterpolation(float t) {
        t -= 1.0f;
        return t * t * ((s + 1.0f) * t + s) + 1.0f;
    }
}
