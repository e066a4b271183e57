/*
 * Stand-in for the host app's UI kit: its FrameLayout base for TV views, here a plain FrameLayout.
 */
package com.tencent.qqlivetv.uikit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TVCompatFrameLayout extends FrameLayout {
    public TVCompatFrameLayout(Context context) {
        super(context);
    }

    public TVCompatFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TVCompatFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
