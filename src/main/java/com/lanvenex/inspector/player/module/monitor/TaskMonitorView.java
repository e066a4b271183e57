/*
 * Inflates the given stub into a tips text and a round progress bar that TaskExecMonitor drives.
 * It shows or hides both together, sets the total seconds, then pushes remaining seconds as both a
 * number and a fraction of the total.
 */
package com.lanvenex.inspector.player.module.monitor;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.lanvenex.inspector.R;
import com.lanvenex.inspector.player.core.DetectorPlayerMgr;
import com.lanvenex.inspector.widget.RoundProgressBar;
import com.tencent.qqlivetv.uikit.widget.TVCompatFrameLayout;

/**
 * task结束时间/页面信息 展现View
 */
public class TaskMonitorView extends TVCompatFrameLayout {
    private final static String TAG = "TaskMonitorView";

    private TextView mTipsText;
    private RoundProgressBar mProgressBar;
    /**
     * Total seconds from initTimer, stored as a float so that updateTimer's division yields a
     * fraction.
     */
    private float mTotalTime;


    public TaskMonitorView(Context context, ViewStub stub, DetectorPlayerMgr playerMgr) {
        super(context);
        onCreateView(context, stub);
    }

    private void onCreateView(Context context, ViewStub stub) {
        // A ViewStub inflates only once; TaskExecMonitor builds this view only while its own
        // reference is null.
        View root = stub.inflate();
        mTipsText = root.findViewById(R.id.video_tips);
        mProgressBar = root.findViewById(R.id.time_counter_round_progressbar);
        mProgressBar.bringToFront();
    }

    protected void showVideoTips(boolean bShow) {
        if (null != mTipsText) {
            // INVISIBLE keeps the views' layout space while hidden.
            mTipsText.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
            mProgressBar.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void initTimer(int seconds) {
        mTotalTime = seconds;
        mProgressBar.setAvailableValue(seconds);
    }

    protected void updateTimer(int remainingSeconds) {
        mProgressBar.setAvailableValue(remainingSeconds);
        // Example: 19 remaining of 30 gives progress of about 0.633.
        mProgressBar.setProgress(remainingSeconds / mTotalTime);
    }

    protected void updateVideoTips(String text) {
        if (mTipsText != null) {
            mTipsText.setText(text);
        }
    }
}
