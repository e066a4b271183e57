/*
 * Shows the plug-in's short messages as toasts at the bottom of the screen, one at a time: a new
 * message replaces the one still showing.
 */
package com.lanvenex.inspector.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastTips {
    private static final ToastTips sInstance = new ToastTips();
    private Toast mToast;

    public static ToastTips getInstance() {
        return sInstance;
    }

    public void showToastTipsBottom(Context context, String msg) {
        showToastTipsBottom(context, msg, Toast.LENGTH_SHORT);
    }

    public void showToastTipsBottom(Context context, String msg, int duration) {
        if (context == null) {
            return;
        }
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context.getApplicationContext(), msg, duration);
        mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                context.getResources().getDisplayMetrics().heightPixels / 10);
        mToast.show();
    }
}
