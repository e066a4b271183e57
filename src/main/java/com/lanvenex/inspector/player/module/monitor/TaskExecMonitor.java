/*
 * Runs a countdown for each detection section from the player's event bus and ends the task with
 * an answer sheet dialog. On "prepared" it creates the monitor view, reads the section duration,
 * and posts a one-second UI tick plus a one-shot timeout to a main-thread handler. Activity pause
 * and the back dialog bank the elapsed time and cancel both callbacks; resume reposts the timeout
 * for only the remaining time. Completion, stop, or a timeout on the last section shows the answer
 * sheet unless an error occurred, and defers it while the back dialog is open.
 */
package com.lanvenex.inspector.player.module.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewStub;

import com.lanvenex.inspector.DetectTaskManager;
import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.player.core.DetectorPlayerMgr;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEvent;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;
import com.lanvenex.inspector.player.eventbus.IDetectorPlayerEventListener;
import com.lanvenex.inspector.player.module.DetectorBaseIntermediary;
import com.lanvenex.inspector.utils.InspectLog;
import com.lanvenex.inspector.widget.FullScrennBlurDialog;
import com.tencent.qqlivetv.plugincenter.proxy.StatisticUtil;

import java.util.ArrayList;

/**
 * task执行监控
 */
public class TaskExecMonitor extends DetectorBaseIntermediary {

    private final static String TAG = "TaskExecMonitor";
    private DetectorPlayerMgr mDetectorPlayerMgr;
    private TaskMonitorView mMonitorView;

    /**
     * Set by "error" and cleared by "openPlay"; while true, completion, stop and timeout hide the
     * counter but show no answer sheet.
     */
    private boolean isErrHappened = false;

    private FullScrennBlurDialog mAnswerSheetDialog = null;
    /**
     * Set when the answer sheet is requested while the back dialog is open; "backDialogClose"
     * shows the sheet and clears it.
     */
    private boolean isAnswerSheetWaiting = false;
    private boolean isBackDialogOpen = false;

    private boolean isActivityPause = false;

    /**
     * Set on the first full start and never reset here, so a "prepared" or "activityResume" after
     * an activity pause resumes the remaining time instead of restarting.
     */
    private boolean isStarted = false;
    /**
     * True from a section's start until the counter is stopped; only a running counter is resumed.
     */
    private boolean isCounting = false;

    /**
     * Section length in milliseconds, read from DetectTaskManager at each start.
     */
    private long mCurDuration;
    private static final long UPDATE_TIME_INTERVAL = 1000L;
    // 更新UI倒计时
    private UpdateTimeRunnable mUpdateTimeRunnable = new UpdateTimeRunnable();

    private class UpdateTimeRunnable implements Runnable {
        /**
         * Elapsed time is timePast plus (now minus scheduleTime): scheduleTime marks the last
         * start or resume, timePast holds milliseconds banked at earlier pauses.
         */
        private long scheduleTime = 0L; // ms
        private long timePast = 0L; // ms
        @Override
        public void run() {
            // Reposts itself every second until removeCallbacks cancels it or the handler is null
            // after onExit.
            updateCounter();

            if (mHandler != null) {
                mHandler.postDelayed(mUpdateTimeRunnable, UPDATE_TIME_INTERVAL);
             }
        }
    }

    // 时间到自动结束task
    private Runnable mTaskOverranRunnable = new Runnable() {
        @Override
        public void run() {
            // The timeout ends the task only on the last section; otherwise it does nothing.
            if (!DetectTaskManager.getInstance().hasNextSection()) {
                if (null != mDetectorPlayerMgr) {
                    InspectLog.e(TAG, "task overran: stop task");
                    mDetectorPlayerMgr.stop(false);
                    stopAndHideCounter();
                    if (!isErrHappened) {
                        if (DetectTaskManager.getInstance().isDetect4K()) {
                            StatisticUtil.reportUAStream("playtestpage", null, null, null, null, null, "overtest_page_show", null, null, "show", null);
                        }
                        showAnswerSheetDialog();
                    }
                }
            }
        }
    };
    /**
     * Main looper, so the tick, the timeout and the view updates all run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public TaskExecMonitor(ViewStub stub, Context context) {
        super(stub, context);
    }

    @Override
    public void onEnter(DetectorPlayerEventBus bus) {
        super.onEnter(bus);
        ArrayList<String> events = new ArrayList<>();
        events.add(DetectorPlayerConstants.EventName.OPEN_PLAY);
        events.add(DetectorPlayerConstants.EventName.PREPARED);
        events.add(DetectorPlayerConstants.EventName.COMPLETION);
        events.add(DetectorPlayerConstants.EventName.STOP);
        events.add(DetectorPlayerConstants.EventName.ERROR);
        events.add(DetectorPlayerConstants.EventName.BACK_DIALOG_OPEN);
        events.add(DetectorPlayerConstants.EventName.BACK_DIALOG_CLOSE);
        events.add(DetectorPlayerConstants.EventName.ACTIVITY_PAUSE);
        events.add(DetectorPlayerConstants.EventName.ACTIVITY_RESUME);
        getEventBus().addBatchEventListener(events, this);
    }

    @Override
    public void onExit() {
        InspectLog.i(TAG, "onExit");
        super.onExit();
        mDetectorPlayerMgr = null;
        mAnswerSheetDialog = null;
        stopAndHideCounter();
        // Set to null after stopAndHideCounter has removed the callbacks; the later handler calls
        // check for null.
        mHandler = null;
    }

    @Override
    public IDetectorPlayerEventListener.EventResult onEvent(DetectorPlayerEvent event) {

        InspectLog.i(TAG, "event=" + event.getEvent());
        if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.OPEN_PLAY)) {
            // Element 0 of the source vector carries the player manager; if it is null the method
            // returns null without calling super.onEvent.
            mDetectorPlayerMgr = (DetectorPlayerMgr)(event.getSourceVector().get(0));
            if (null == mDetectorPlayerMgr) {
                InspectLog.e(TAG, "error, mTVPlayerMgr is empty");
                return null;
            }
            isErrHappened = false;
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.PREPARED)) {
            // If the view came back after an activity pause and the section is already running,
            // resume the banked time instead of restarting. If the back dialog is still open,
            // pause the counter and the player again.
            if (isActivityPause) {
                isActivityPause = false;
                if (isStarted) { // monitor is already started
                    resumeCounter();
                    if (isBackDialogOpen) {
                        pauseCounter();
                        mDetectorPlayerMgr.pause(false);
                    }
                    return null;
                }
            }

            // Otherwise a new section starts counting from its full duration.
            mDetectorPlayerMgr = (DetectorPlayerMgr) (event.getSourceVector().get(0));
            createMonitorView();
            startAndShowCounter();
            isStarted = true;
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.ERROR)) {
            isErrHappened = true;
            stopAndHideCounter();
            if (null != mMonitorView) {
                mMonitorView.showVideoTips(false);
            }
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.COMPLETION)
                || TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.STOP)) {
            stopAndHideCounter();
            if (!isErrHappened) {
                showAnswerSheetDialog();
            }
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.ACTIVITY_PAUSE)) {
            isActivityPause = true;
            // When the back dialog is open the counter is already paused, and a second
            // pauseCounter would add the same interval to timePast twice.
            if (!isBackDialogOpen) {
                pauseCounter();
            }
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.ACTIVITY_RESUME)) {
            if (isActivityPause) {
                isActivityPause = false;
                if (isStarted) { // monitor is already started
                    resumeCounter();
                    if (isBackDialogOpen) {
                        pauseCounter();
                        mDetectorPlayerMgr.pause(false);
                    }
                    return null;
                }
            }
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.BACK_DIALOG_OPEN)) {
            isBackDialogOpen = true;
            pauseCounter();
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.BACK_DIALOG_CLOSE)) {
            isBackDialogOpen = false;
            // A finishing activity gets no dialog and no counter resume.
            if ((null != getContext()) && (getContext() instanceof Activity) && ((Activity) getContext()).isFinishing()) {
                return null;
            }
            if (isAnswerSheetWaiting) {
                mAnswerSheetDialog.show();
                isAnswerSheetWaiting = false;
            }
            resumeCounter();
        }

        return super.onEvent(event);
    }

    /**
     * 每个section开始启动计时task
     */
    private void startAndShowCounter() {
        // Example: 30000 ms gives initTimer(30), a tick after 1 s and a timeout after 30 s. The
        // int cast applies before the division.
        mCurDuration = DetectTaskManager.getInstance().getSectionDuration();
        InspectLog.d(TAG, "startTaskOverranRunnable, overran after " + mCurDuration / 1000 + " seconds");
        if (null != mMonitorView) {
            mMonitorView.initTimer((int)mCurDuration / 1000);
        }
        mUpdateTimeRunnable.scheduleTime = SystemClock.elapsedRealtime();
        mUpdateTimeRunnable.timePast = 0L;
        isCounting = true;
        if (null != mMonitorView) {
            mMonitorView.showVideoTips(true);
        }
        // Draws the full time at once instead of waiting one second for the first tick.
        updateCounter();

        if (null != mHandler) {
            // Removing before posting keeps a restart from leaving two ticks or two timeouts
            // queued.
            mHandler.removeCallbacks(mUpdateTimeRunnable);
            mHandler.postDelayed(mUpdateTimeRunnable, UPDATE_TIME_INTERVAL);
            mHandler.removeCallbacks(mTaskOverranRunnable);
            mHandler.postDelayed(mTaskOverranRunnable, mCurDuration);
        }
    }

    private void pauseCounter() {
        // Banks the time since the last start or resume. Example: started at 10000 and paused at
        // 17500, timePast grows by 7500.
        mUpdateTimeRunnable.timePast += SystemClock.elapsedRealtime() - mUpdateTimeRunnable.scheduleTime;
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeRunnable);
            mHandler.removeCallbacks(mTaskOverranRunnable);
        }
    }

    private void resumeCounter() {
        // A section that completed, failed or never started is not counted again.
        if (null != mHandler && isCounting) {
            mHandler.removeCallbacks(mTaskOverranRunnable);
            mHandler.removeCallbacks(mUpdateTimeRunnable);

            mUpdateTimeRunnable.scheduleTime = SystemClock.elapsedRealtime();
            // With 30000 ms and 7500 banked, the timeout fires after 22500 ms. The max clamps an
            // overrun to 0, so the timeout then fires at once.
            mHandler.postDelayed(mTaskOverranRunnable, Math.max(mCurDuration - mUpdateTimeRunnable.timePast, 0L));
            mHandler.postDelayed(mUpdateTimeRunnable, UPDATE_TIME_INTERVAL);
        }
        updateCounter();
    }

    private void stopAndHideCounter() {
        isCounting = false;
        if (null != mHandler) {
            mHandler.removeCallbacks(mTaskOverranRunnable);
            mHandler.removeCallbacks(mUpdateTimeRunnable);
        }
        if (null != mMonitorView) {
            mMonitorView.showVideoTips(false);
        }
    }

    /**
     * 创建监控View
     */
    private void createMonitorView() {
        if (null == mMonitorView && null != mDetectorPlayerMgr) {
            InspectLog.i(TAG, "createMonitorView");
            mMonitorView = new TaskMonitorView(getContext(), getViewStub(), mDetectorPlayerMgr);
        }
    }

    private void updateCounter() {
        if (null != mMonitorView) {
            // Example: 7500 banked plus 3200 since resume gives 10700, capped at the duration. It
            // rounds to 11 of 30 seconds, so updateTimer(19), which never goes negative.
            long timePastSinceStart = mUpdateTimeRunnable.timePast + SystemClock.elapsedRealtime() - mUpdateTimeRunnable.scheduleTime;
            timePastSinceStart = (timePastSinceStart > mCurDuration) ? mCurDuration : timePastSinceStart;
            String videoTips = DetectTaskManager.getInstance().getWaitingTips();
            int secondsPast = Math.round(timePastSinceStart / 1000.0f);
            int secondsDuration = Math.round(mCurDuration / 1000.0f);
            // An empty tip keeps the text already shown.
            if (!TextUtils.isEmpty(videoTips)) {
                mMonitorView.updateVideoTips(videoTips);
            }
            mMonitorView.updateTimer(secondsDuration - secondsPast);
        }
    }

    /**
     * 显示答卷页
     */
    private void showAnswerSheetDialog() {
        // Dialogs are not shown on a finishing activity.
        if ((null != getContext()) && (getContext() instanceof Activity) && ((Activity) getContext()).isFinishing()) {
            return;
        }

        if (null == mAnswerSheetDialog) {
            // Built once and cached, so repeated calls reuse the same dialog and isShowing
            // prevents showing it twice.
            mAnswerSheetDialog = DetectTaskManager.getInstance().getAnswerSheetDialog(getContext());
        }
        if (null != mAnswerSheetDialog) {
            // Not cancelable, so Back reaches the key listener below instead of dismissing the
            // sheet.
            mAnswerSheetDialog.setCancelable(false);
            mAnswerSheetDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // 处理返回键监听
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        // On Back release the sheet closes and an exit dialog opens; its negative
                        // button calls this method again to bring the cached sheet back. The
                        // listener returns false, so the key is not consumed.
                        mAnswerSheetDialog.dismiss();

                        FullScrennBlurDialog.Builder exitDialogBuilder = DetectTaskManager.getInstance().getExitDialogBuilder(getContext());
                        exitDialogBuilder.setOnNegativeListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showAnswerSheetDialog();
                            }
                        }).setPositiveButtonFocusDefault();
                        FullScrennBlurDialog exitDialog = exitDialogBuilder.create();
                        exitDialog.show();
                    }

                    return false;
                }
            });
            // While the back dialog is open, the sheet waits for "backDialogClose".
            if (isBackDialogOpen) {
                isAnswerSheetWaiting = true;
            } else {
                if (!mAnswerSheetDialog.isShowing()) {
                    mAnswerSheetDialog.show();
                }
            }
        }
    }
}
