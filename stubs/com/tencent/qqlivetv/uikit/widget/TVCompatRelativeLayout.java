/*
 * Stand-in for the host app's UI kit: its RelativeLayout base for TV views, here a plain
 * RelativeLayout.
 */
package com.tencent.qqlivetv.uikit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TVCompatRelativeLayout extends RelativeLayout {
    public TVCompatRelativeLayout(Context context) {
        super(context);
    }

    public TVCompatRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TVCompatRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
