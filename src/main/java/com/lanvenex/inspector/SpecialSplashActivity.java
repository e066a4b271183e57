/*
 * Starts a detection run by asking DetectTaskManager to schedule the first task; if none can
 * start, it shows a toast and closes unsuccessfully. A static reference to the live instance lets
 * the close helpers set the plugin result and finish it from elsewhere.
 */
package com.lanvenex.inspector;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lanvenex.inspector.utils.InspectLog;
import com.lanvenex.inspector.utils.ToastTips;
import com.tencent.qqlivetv.dynamicload.core.DLBasePluginFragmentActivity;

public class SpecialSplashActivity extends DLBasePluginFragmentActivity {
    private static final String TAG = "SpecialSplashActivity";
    private static SpecialSplashActivity sInstance;

    public static void close(int resultCode, Intent data) {
        InspectLog.i(TAG, "close detect with result code" + resultCode + ", data:" + data);
        if (sInstance != null && !sInstance.isFinishing()) {
            sInstance.setPluginResult(resultCode, data);
            sInstance.finish();
        }
        // The reference is cleared even when the activity is already finishing, so a second close
        // does nothing.
        sInstance = null;
    }

    public static void close(boolean isSuccess, Intent data) {
        InspectLog.i(TAG, "close detect, isSuccess:" + isSuccess + ", data:" + data);
        if (sInstance != null && !sInstance.isFinishing()) {
            sInstance.setPluginResult(isSuccess ? RESULT_OK : RESULT_CANCELED, data);
            sInstance.finish();
        }
        sInstance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_special_splash);
        sInstance = this;
        // scheduleNextTask returns false while the task group is still loading, so init's load
        // must finish before this runs.
        if (!DetectTaskManager.getInstance().scheduleNextTask(this)) {
            InspectLog.e(TAG, "schedule device detect task failed");
            ToastTips.getInstance().showToastTipsBottom(mContext, "无可用检测任务", Toast.LENGTH_SHORT);
            close(false, null);
        }
    }
}
