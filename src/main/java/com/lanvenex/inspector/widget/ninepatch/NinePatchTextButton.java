/*
 * Draws a Button whose background comes from a styled drawable, with the normal button text drawn
 * on top. For a nine-patch with padding, the background is scaled and centred according to a
 * stretch-direction attribute. init reads three things from styled attributes: the stretch
 * direction, the focus-zoom mode and the drawable. refreshDrawableState pushes view states into
 * the drawable, and onFocusChanged forwards focus changes to the chosen highlight handler. onDraw
 * draws the background inside a saved canvas state before the text. The first padded draw after
 * each attachment turns off clipping in all ancestor ViewGroups, so the scaled background can
 * spill past the view's edges.
 */
package com.lanvenex.inspector.widget.ninepatch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import com.lanvenex.inspector.R;
import com.lanvenex.inspector.utils.AppUtils;
import com.lanvenex.inspector.utils.InspectLog;

public class NinePatchTextButton extends Button {
    public static final String TAG = "NinePatchTextButton";
    public static final int ZOOM_WHEN_FOCUSED_NONE = 0;
    public static final int ZOOM_WHEN_FOCUSED_DEFAULT_ZOOM = 1;
    public static final int ZOOM_WHEN_FOCUSED_EASE_BACK_OUT = 2;
    public static final int STRETCH_DIRECTION_BOTH = 0;
    public static final int STRETCH_DIRECTION_HORIZONTAL = 1;
    public static final int STRETCH_DIRECTION_VERTICAL = 2;
    public static final int STRETCH_DIRECTION_NONE = 3;
    private Drawable mNinePatchDrawable = null;
    /**
     * When true, the drawable keeps its intrinsic height and is scaled to the view's height
     * instead of being stretched vertically; mFixWidth does the same horizontally.
     */
    private boolean mFixHeight = false;
    private boolean mFixWidth = false;
    /**
     * Reused on every draw to receive the current drawable's padding, so drawing allocates no
     * Rect.
     */
    private Rect mPadding = new Rect();
    private FocusHighlightHandler mFocusHighlightHandler = null;
    /**
     * Makes the ancestor walk run once; onAttachedToWindow resets it because a re-attached view
     * may have a different parent chain.
     */
    private boolean mDidRecursivelyDisableClipChildren = false;
    public NinePatchTextButton(Context context) {
        super(context);
        init(context, null, 0, 0);
    }
    public NinePatchTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }
    public NinePatchTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }
    public NinePatchTextButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle, defStyleRes);
    }

    /**
     * If reading attributes throws, the exception is logged and any values not yet read keep their
     * defaults, so the drawable stays null when the failure happens before index 0 is read. The
     * TypedArray is recycled in every case.
     */
    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.NinePatchTextButton, defStyle, defStyleRes);
            switch (a.getInteger(R.styleable.NinePatchTextButton_stretchDirection, STRETCH_DIRECTION_BOTH))
            {
                case STRETCH_DIRECTION_HORIZONTAL:
                    mFixHeight = true;
                    mFixWidth = false;
                    break;
                case STRETCH_DIRECTION_VERTICAL:
                    mFixHeight = false;
                    mFixWidth = true;
                    break;
                case STRETCH_DIRECTION_NONE:
                    mFixHeight = true;
                    mFixWidth = true;
                    break;
                case STRETCH_DIRECTION_BOTH:
                // Any unknown value is treated like STRETCH_DIRECTION_BOTH, so nothing is fixed
                // and the drawable stretches both ways.
                default:
                    mFixHeight = false;
                    mFixWidth = false;
                    break;
            }

            switch (a.getInteger(R.styleable.NinePatchTextButton_zoomWhenFocused, ZOOM_WHEN_FOCUSED_NONE))
            {
                case ZOOM_WHEN_FOCUSED_DEFAULT_ZOOM:
                    mFocusHighlightHandler = new FocusHighlightHelper.DefaultItemFocusHighlight(false);
                    break;
                case ZOOM_WHEN_FOCUSED_EASE_BACK_OUT:
                    mFocusHighlightHandler = new EaseBackOutFocusHighlight(false);
                    break;
                // Value 0 or any unknown value leaves no handler, so focus changes cause no zoom.
                default:
                    mFocusHighlightHandler = null;
                    break;
            }

            mNinePatchDrawable = a.getDrawable(R.styleable.NinePatchTextButton_ninePatchDrawable);
        } catch (Exception e) {
            InspectLog.e(TAG, e);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        // A redraw is only needed when there is a background to show.
        if (mNinePatchDrawable != null) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Restoring to the saved count undoes the scale and translate applied in
        // drawButtonBackground, so super.onDraw draws the text in unscaled view coordinates.
        int saveCount = canvas.getSaveCount();
        canvas.save();
        drawButtonBackground(canvas);
        canvas.restoreToCount(saveCount);
        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears the guard so the next padded draw disables clipping on the new parent chain.
        mDidRecursivelyDisableClipChildren = false;
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();

        int[] myDrawableState = this.getDrawableState();
        Drawable currentDrawable = this.mNinePatchDrawable;

        // setState returns true only when the drawable's appearance changed, so a redraw happens
        // only then.
        if(currentDrawable != null && currentDrawable.isStateful() && currentDrawable.setState(myDrawableState))
        {
            invalidate();
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        if (mFocusHighlightHandler != null) {
            mFocusHighlightHandler.onItemFocused(this, gainFocus);
        }
    }

    /**
     * getCurrent yields the state-specific child of a stateful drawable. Only a NinePatchDrawable
     * with non-zero padding and a non-zero intrinsic size gets its bounds recomputed; anything
     * else is drawn with the bounds it already has.
     */
    private void drawButtonBackground(Canvas canvas) {
        if (mNinePatchDrawable != null) {
            Drawable current = mNinePatchDrawable.getCurrent();
            if (current != null) {
                int drawableWidth;
                int drawableHeight;
                current.getPadding(mPadding);

                if (current instanceof NinePatchDrawable) {
                    if (mPadding.left != 0 || mPadding.right != 0 || mPadding.top != 0 || mPadding.bottom != 0) {
                        drawableWidth = current.getIntrinsicWidth();
                        drawableHeight = current.getIntrinsicHeight();
                        if (drawableWidth != 0 && drawableHeight != 0) {
                            recursivelyDisableClipChildrenAndClipPadding();

                            float innerWidthRatio = 0;
                            float innerHeightRatio = 0;
                            // The inner size is the content area, which is the intrinsic size
                            // minus the padding.
                            float innerDrawableWidth = drawableWidth - mPadding.left - mPadding.right;
                            float innerDrawableHeight = drawableHeight - mPadding.top - mPadding.bottom;
                            float width = getWidth();
                            float height = getHeight();

                            // Example: view width 200 and intrinsic width 120 with padding 10 on
                            // each side give an inner width of 100, so the ratio is 2.
                            if (mFixWidth) {
                                innerWidthRatio = width / innerDrawableWidth;
                            }
                            if (mFixHeight) {
                                innerHeightRatio = height / innerDrawableHeight;
                            }
                            // With both axes fixed, the larger ratio wins. With neither fixed,
                            // both ratios stay 0 and no scaling is applied.
                            float scale = Math.max(innerWidthRatio, innerHeightRatio);
                            if (!AppUtils.isFloatEquals(scale, 0)) {
                                canvas.scale(scale, scale);
                                // Dividing turns the view size into the scaled coordinate space,
                                // so the bounds and translation below are computed in drawable
                                // units.
                                width /= scale;
                                height /= scale;
                            }
                            Rect bounds = current.getBounds();
                            bounds.top = 0;
                            bounds.left = 0;
                            // A fixed axis uses the intrinsic size, and a free axis wraps padding
                            // around the view size. Example: an unscaled width of 200 with padding
                            // 10 gives right = 220, and the translate below shifts x by 100 - 110
                            // = -10, so the padding lies just outside the view on both sides.
                            bounds.right = mFixWidth ? drawableWidth :  (int)(mPadding.left + width + mPadding.right);
                            bounds.bottom = mFixHeight ? drawableHeight : (int)(mPadding.top + height + mPadding.bottom);

                            // Centres the bounds on the view. When bounds exceed the view the
                            // offset is negative, which is why ancestor clipping was disabled.
                            canvas.translate(width * 0.5f - bounds.right * 0.5f, height * 0.5f - bounds.bottom * 0.5f);

                            current.setBounds(bounds);
                        }
                    }
                }
                current.draw(canvas);
            }
        }
    }

    private void recursivelyDisableClipChildrenAndClipPadding() {
        if (mDidRecursivelyDisableClipChildren) {
            return;
        }
        // Walks up while parents are ViewGroups and stops at the first parent that isn't one, such
        // as the view root.
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof ViewGroup) {
                ViewGroup parentView = (ViewGroup) parent;
                parentView.setClipChildren(false);
                parentView.setClipToPadding(false);
                parent = parentView.getParent();
            } else {
                parent = null;
            }
        }
        mDidRecursivelyDisableClipChildren = true;
    }
}
