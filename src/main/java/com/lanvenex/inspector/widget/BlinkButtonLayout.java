/*
 * Shakes the focused child when a D-pad arrow key finds no next focus in its direction, and
 * consumes that key. dispatchKeyEvent turns the arrow into a focus direction and a
 * BoundItemAnimator boundary, then asks the focused view for its next focus. When there is none,
 * it starts the shake. Otherwise normal dispatch runs, and this layout's own onKeyDown is the
 * fallback.
 */
package com.lanvenex.inspector.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;

import com.tencent.qqlivetv.uikit.widget.TVCompatRelativeLayout;

public class BlinkButtonLayout extends TVCompatRelativeLayout{
    public BlinkButtonLayout(Context context) {
        super(context);
    }

    public BlinkButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlinkButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // -1 marks a key that is not handled here. The FOCUS_* constants are all positive, so
            // the check below passes only for an arrow key pressed with no modifiers.
            int direction = -1;
            BoundItemAnimator.Boundary boundary = BoundItemAnimator.Boundary.LEFT;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (event.hasNoModifiers()) {
                        direction = FOCUS_UP;
                       boundary = BoundItemAnimator.Boundary.UP;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (event.hasNoModifiers()) {
                        direction = FOCUS_DOWN;
                        boundary = BoundItemAnimator.Boundary.DOWN;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.hasNoModifiers()) {
                        direction = FOCUS_LEFT;
                        boundary = BoundItemAnimator.Boundary.LEFT;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.hasNoModifiers()) {
                        direction = FOCUS_RIGHT;
                        boundary = BoundItemAnimator.Boundary.RIGHT;
                    }
                    break;
                default:
                    break;
            }
            if (direction > 0) {
                // If nothing inside is focused, nextFocus is null too. animate then gets null,
                // logs and starts nothing, but the key is still consumed.
                View nextFocus = findFocus() == null ? null : findFocus().focusSearch(direction);
                if (nextFocus == null) {
                    // No focus target in that direction: shake the focused view instead.
                    BoundItemAnimator.animate(findFocus(), boundary, 1.3f,0.5f);
                    // Returning true stops the key here. A time ratio of 1.3 gives a 1300 ms
                    // shake, and a distance ratio of 0.5 halves the swing amplitudes.
                    return true;
                }
            }
        }
        // Keys that were not intercepted go through normal dispatch. If no child handled an
        // ACTION_DOWN, this layout's onKeyDown gets a chance.
        boolean res = super.dispatchKeyEvent(event);
        if (!res && event.getAction() == KeyEvent.ACTION_DOWN) {
            res = onKeyDown(event.getKeyCode(), event);
        }
        return res;
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        ViewParent ret = super.invalidateChildInParent(location, dirty);
        // Fires only when the reported dirty area is non-empty and not fully inside 0,0 to
        // width,height.
        if (!dirty.isEmpty() && !dirty.contains(0, 0, this.getWidth(), this.getHeight())
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Force a redraw on older platforms when the dirty area reaches outside this layout.
            postInvalidate();
        }
        return ret;
    }
}
