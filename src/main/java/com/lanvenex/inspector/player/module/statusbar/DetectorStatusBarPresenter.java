/*
 * Keeps the player's status bar in step with playback and turns held forward or rewind keys into
 * one seek. It reacts to events from the player event bus. "openPlay" and "videosUpdate" hand over
 * the player manager, "prepared" builds the bar and shows it, and buffering events switch a
 * once-a-second network speed poll on and off. Key-down events add up a seek offset, and the seek
 * runs 200 ms after the key is released. All timed work runs through one main-looper handler, and
 * onEnter must register the listeners before any event can arrive.
 */
package com.lanvenex.inspector.player.module.statusbar;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;

import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.player.core.DetectorPlayerMgr;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEvent;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;
import com.lanvenex.inspector.player.eventbus.IDetectorPlayerEventListener;
import com.lanvenex.inspector.player.model.DetectorKeyEventCommon;
import com.lanvenex.inspector.player.model.DetectorVideoInfo;
import com.lanvenex.inspector.player.module.DetectorBaseIntermediary;
import com.lanvenex.inspector.utils.AppUtils;
import com.lanvenex.inspector.utils.InspectLog;

import java.util.ArrayList;

public class DetectorStatusBarPresenter extends DetectorBaseIntermediary {
    private static final String TAG = "DetectorStatusBarPresenter";
    /**
     * Fixed step per key-down when speed-up mode is off, and the constant part added to every step
     * on videos of 20 minutes or longer.
     */
    private static final long CLICK_SPEED_DURATION_MILLISECOND = 5 * 1000;
    private static final long UPDATE_PLAYING_DURATION = 800;

    private DetectorStatusBarView mStatusBar;
    private DetectorPlayerMgr mTVPlayerMgr;
    private DetectorVideoInfo mVideoInfo;

    /**
     * Static, so every presenter instance shares the mode; while true, getFastForwardDuration
     * makes the steps grow, and while false each step is a flat 5 s.
     */
    private static boolean isSpeedUpMode = true;//加速快进，线性快进
    private boolean isBuffering;
    private Handler mHandler;
    /**
     * Copies the player's position into its video info and re-posts itself every 800 ms; the
     * duration is copied only when above zero, so an unknown duration of 0 never replaces a known
     * one.
     */
    private Runnable mPositionSyncRunnable = new Runnable() {
        @Override
        public void run() {
            mTVPlayerMgr.getTvVideoInfo().setCurrentPosition(mTVPlayerMgr.getCurrentPosition());
            if (mTVPlayerMgr.getDuration() > 0) {
                mTVPlayerMgr.getTvVideoInfo().setDuration(mTVPlayerMgr.getDuration());
            }
            getHandler().postDelayed(mPositionSyncRunnable, UPDATE_PLAYING_DURATION);
        }
    };

    /**
     * Polls the network speed into the bar once a second until stopNetWorkRunnable removes it; the
     * view check lets the poll run before the bar exists.
     */
    private Runnable mNetSyncRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStatusBar != null) {
                mStatusBar.setSpeedText(mTVPlayerMgr.getNetWorkSpeed());
            }
            getHandler().postDelayed(mNetSyncRunnable, 1 * 1000);
        }
    };

    //快进参数
    private float mSpeedUpRate = 0;// 加速模式下的倍速
    private int mSeekValue = 0;// 快进or快退的时间，注意不能超过视频范围
    /**
     * Target position of the current seek, already clamped to [0, duration]; stopSeekProgress
     * reads it and then clears it.
     */
    private long mSeekPosition = 0;
    private boolean mInFastSeek = false;// 快进or快退中
    /**
     * Direction of the latest key-down, read by fastSeekProgress.
     */
    private boolean mIsForward;

    /**
     * Delay in ms after a key release before the seek is applied; a new key-down within this
     * window cancels it, so the next press keeps adding to the same seek.
     */
    private int ffrKeyReleaseDuration = 200;

    /**
     * Runs only from the handler after fastCancel; it ends the seek sequence and applies the
     * accumulated position.
     */
    private Runnable mFFRrunnable = new Runnable() {
        @Override
        public void run() {
            stopSeekProgress(null, false);
        }
    };

    public DetectorStatusBarPresenter(ViewStub viewStub, Context context) {
        super(viewStub, context);
    }

    /**
     * The batch names must match the event strings that onEvent compares against; a name missing
     * here is never delivered.
     */
    @Override
    public void onEnter(DetectorPlayerEventBus eventBus) {
        super.onEnter(eventBus);

        getEventBus().addFastRewindEventListener(this);
        getEventBus().addFastForwardEventListener(this);
        ArrayList<String> eventArray = new ArrayList<String>();
        eventArray.add(DetectorPlayerConstants.EventName.OPEN_PLAY);
        eventArray.add(DetectorPlayerConstants.EventName.PREPARED);
        eventArray.add(DetectorPlayerConstants.EventName.START_BUFFER);
        eventArray.add(DetectorPlayerConstants.EventName.END_BUFFER);
        eventArray.add(DetectorPlayerConstants.EventName.VIDEOS_UPDATE);
        eventArray.add(DetectorPlayerConstants.EventName.ERROR);
        eventArray.add(DetectorPlayerConstants.EventName.STOP);
        eventArray.add(DetectorPlayerConstants.EventName.COMPLETION);
        eventArray.add(DetectorKeyEventCommon.getKeyEventName(KeyEvent.KEYCODE_ENTER,
                                                              KeyEvent.ACTION_UP));
        eventArray.add(DetectorPlayerConstants.EventName.KEY_EVENT_FORWARD);
        eventArray.add(DetectorPlayerConstants.EventName.KEY_EVENT_REWIND);
        eventArray.add(DetectorPlayerConstants.EventName.MENU_VIEW_OPEN);
        eventArray.add(DetectorPlayerConstants.EventName.PLAY);
        eventArray.add(DetectorPlayerConstants.EventName.PAUSE);
        eventArray.add(DetectorPlayerConstants.getKeyEventName(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP));
        getEventBus().addBatchEventListener(eventArray, this);
    }

    /**
     * Builds the view only once, because the ViewStub it inflates can be inflated only once; it
     * also waits until "openPlay" or "videosUpdate" has supplied a player manager.
     */
    private void createStatusBar() {
        Context context = getContext();
        if (mStatusBar == null && mTVPlayerMgr != null && context != null) {
            InspectLog.i(TAG, "createStatusBar");
            mStatusBar = new DetectorStatusBarView(context, getViewStub(), mTVPlayerMgr, this);
        }

    }

    /**
     * Created lazily on the application's main looper, so the polling runnables and view updates
     * run on the UI thread.
     */
    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(AppUtils.getApplication().getMainLooper());
        }
        return mHandler;
    }

    @Override
    public void onExit() {
        super.onExit();
        reset();

    }

    /**
     * Every branch returns null. The player manager comes from index 0 of the event's source
     * vector, and the KeyEvent comes from index 1.
     */
    @Override
    public IDetectorPlayerEventListener.EventResult onEvent(DetectorPlayerEvent event) {
        InspectLog.i(TAG, "onEvent " + event.getEvent());
        if (TextUtils.equals(DetectorPlayerConstants.EventName.OPEN_PLAY, event.getEvent())) {
            // A null manager here leaves the bar uncreated until a later event supplies one.
            mTVPlayerMgr = (DetectorPlayerMgr) event.getSourceVector().get(0);
            if (mTVPlayerMgr == null) {
                InspectLog.e(TAG, "error, mTVPlayerMgr is empty");
                return null;
            }
        } else if (TextUtils.equals(DetectorPlayerConstants.EventName.PREPARED, event.getEvent())) {
            if (mTVPlayerMgr == null || mTVPlayerMgr.getTvVideoInfo() == null) {
                InspectLog.e(TAG, "error,mTVPlayerMgr is empty");
                return null;
            }
            startPositionRunnable();
            createStatusBar();
            if (mStatusBar != null) {
                mStatusBar.appear(DetectorStatusBarView.DISAPPEAR_DURATION_LONG);
            }
        } else if (TextUtils.equals(DetectorPlayerConstants.EventName.START_BUFFER, event.getEvent())) {
            // The flag stays true until "endBuffer", "error", "stop", "completion", a forward or
            // rewind key-down, or reset clears it, and the view refuses to hide while it is set.
            isBuffering = true;
            startNetWorkRunnable();
            if (mVideoInfo != null) {
                createStatusBar();
                if (mStatusBar != null) {
                    mStatusBar.appear(DetectorStatusBarView.DISAPPEAR_DURATION_LONG);
                    mStatusBar.setProgressBarLayoutVisible(View.VISIBLE);
                }
            }

        } else if (TextUtils.equals(DetectorPlayerConstants.EventName.END_BUFFER, event.getEvent())) {
            isBuffering = false;
            stopNetWorkRunnable();
            if (mStatusBar != null) {
                mStatusBar.setProgressBarLayoutVisible(View.INVISIBLE);
            }
        } else if (TextUtils.equals(DetectorPlayerConstants.EventName.VIDEOS_UPDATE, event.getEvent())) {
            // This is the only place mVideoInfo is set, and "startBuffer" shows the bar only once
            // it is set.
            mTVPlayerMgr = (DetectorPlayerMgr) event.getSourceVector().get(0);
            if (mTVPlayerMgr != null) {
                mVideoInfo = mTVPlayerMgr.getTvVideoInfo();
                if (mVideoInfo == null) {
                    InspectLog.e(TAG, "error, mVideoInfo is empty");
                    return null;
                }
            }
        } else if (TextUtils.equals(DetectorPlayerConstants.EventName.ERROR, event.getEvent()) || TextUtils.equals(
                DetectorPlayerConstants.EventName.STOP,
                event.getEvent()) || TextUtils.equals(DetectorPlayerConstants.EventName.COMPLETION, event.getEvent())) {
            // Clearing the buffering flag first lets disappear(false) hide the bar at once.
            isBuffering = false;
            stopPositionRunnable();
            if (mStatusBar != null) {
                mStatusBar.disappear(false);
            }
        } else if (TextUtils.equals(DetectorPlayerConstants.EventName.KEY_EVENT_FORWARD, event.getEvent())) {
            // On key-down the seek grows, and on key-up it is scheduled; both paths need the bar
            // to exist.
            KeyEvent keyEvent = (KeyEvent) event.getSourceVector().get(1);
            InspectLog.i(TAG, " KEY_EVENT_FORWARD action:" + keyEvent.getAction());
            if (KeyEvent.ACTION_UP == keyEvent.getAction()) {
                if (mStatusBar != null) {
                    fastCancel();
                }
            }
            else if (mStatusBar != null) {
                isBuffering = false;
                fastControl(true);
            }

        } else if (TextUtils.equals(DetectorPlayerConstants.EventName.KEY_EVENT_REWIND, event.getEvent())) {
            KeyEvent keyEvent = (KeyEvent) event.getSourceVector().get(1);
            InspectLog.i(TAG, "KEY_EVENT_REWIND action:" + keyEvent.getAction());
            if (KeyEvent.ACTION_UP == keyEvent.getAction()) {
                if (mStatusBar != null) {
                    fastCancel();
                }
            }
            else if (mStatusBar != null) {
                stopPositionRunnable();
                isBuffering = false;
                fastControl(false);
            }
        } else if (TextUtils.equals(DetectorKeyEventCommon.getKeyEventName(KeyEvent.KEYCODE_ENTER,
                                                                           KeyEvent.ACTION_UP),
                                    event.getEvent())) {
            KeyEvent keyEvent = (KeyEvent) event.getSourceVector().get(1);
            if (KeyEvent.ACTION_UP == keyEvent.getAction()) {
                if (mTVPlayerMgr != null && mTVPlayerMgr.getTvVideoInfo() != null) {
                    // Enter toggles playback: resuming asks the bar to hide after 4 s, and pausing
                    // shows it with a 4 s auto-hide.
                    if (mTVPlayerMgr.isPausing()) {
                        startPositionRunnable();
                        mTVPlayerMgr.play();
                        if (mStatusBar != null) {
                            mStatusBar.disappear(true);
                        }
                    } else {
                        stopPositionRunnable();
                        mTVPlayerMgr.pause(true);
                        if (mStatusBar != null) {
                            mStatusBar.appear(DetectorStatusBarView.DISAPPEAR_DURATION_LONG);
                        }
                    }
                }
            }
        } else {
            // Every other delivered event is ignored, except an up-key release, which shows the
            // bar again.
            if (TextUtils.equals(DetectorPlayerConstants.getKeyEventName(KeyEvent.KEYCODE_DPAD_UP,
                                                                         KeyEvent.ACTION_UP),
                                  event.getEvent())) {
                if (mStatusBar != null) {
                    mStatusBar.appear(DetectorStatusBarView.DISAPPEAR_DURATION_LONG);
                }
            }

        }
        return null;
    }

    public boolean isBuffering() {
        return isBuffering;
    }

    /**
     * Called from onExit; it stops the network poll so it no longer re-posts after leaving.
     */
    private void reset() {
        isBuffering = false;
        stopNetWorkRunnable();
        stopPositionRunnable();
        if (mStatusBar != null) {
            mStatusBar.reset();
        }
    }

    private void startPositionRunnable() {
    }

    private void stopPositionRunnable() {
    }

    /**
     * A second "startBuffer" without an "endBuffer" in between posts the runnable again.
     */
    private void startNetWorkRunnable() {
        getHandler().post(mNetSyncRunnable);
    }

    private void stopNetWorkRunnable() {
        getHandler().removeCallbacks(mNetSyncRunnable);

    }


    public boolean isInFastSeek() {
        return mInFastSeek;
    }

    /**
     * With no player manager, the bar is shown and the method returns; if there is no bar either,
     * fastSeekProgress returns early on its own.
     */
    private void fastControl(boolean bForward) {
        InspectLog.i(TAG, "fastControl bForward:" + bForward);
        if (mTVPlayerMgr == null) {
            if (mStatusBar != null) {
                mStatusBar.appear(DetectorStatusBarView.DISAPPEAR_DURATION_LONG);
                return;
            }
        }
        // Cancels a pending seek from a recent key release, so a fresh key-down continues the same
        // sequence.
        getHandler().removeCallbacks(mFFRrunnable);
        mIsForward = bForward;
        if (!mInFastSeek) {
            if (mStatusBar != null) {
                // The seek flag is only set once a bar exists, and without it stopSeekProgress
                // will not seek.
                mInFastSeek = true;
                mStatusBar.showFastSeekView();
            }
        }
        fastSeekProgress();
    }

    /**
     * The seek is deferred by ffrKeyReleaseDuration instead of applied at once, so a quick
     * re-press can still join it.
     */
    private void fastCancel() {
        InspectLog.i(TAG, "fastCancel forward:" + mIsForward);
        if (mTVPlayerMgr == null)
            return;
        if (mStatusBar != null) {
            mStatusBar.hideFastSeekView();
        }
        notifyStateChange(DetectorPlayerConstants.EventName.SPEED_CONTROL_COMPLETE);
        getHandler().removeCallbacks(mFFRrunnable);
        getHandler().postDelayed(mFFRrunnable, ffrKeyReleaseDuration);

        // Playback resumes on release if it was paused.
        if (mTVPlayerMgr.isPausing()) {
            startPositionRunnable();
            mTVPlayerMgr.play();
        }
    }

    /**
     * Each call adds 0.25 to mSpeedUpRate, so steps get longer the longer a key is held. For
     * videos under 20 minutes the step is 4000 × rate: 1000 ms, then 2000 ms, and so on. Otherwise
     * the step is a percentage of the duration plus 5000 ms.
     */
    private long getFastForwardDuration() {
        long forwardDuration = CLICK_SPEED_DURATION_MILLISECOND;
        if (isSpeedUpMode) {
            long totalDuration = getVideoDuration();

            mSpeedUpRate = mSpeedUpRate + 0.25f;
            if (totalDuration < 20 * 60000) { //少于20min的视频，按倍速线性增加
                return (long) (4 * 1000 * mSpeedUpRate);
            }
            //20min以上视频，按视频时长的百分比增加
            float rate = mSpeedUpRate / 12.5f;
            float percent;
            // Below rate 18.75 the percentage is 4r² + 4r with r = rate / 12.5, and above it is
            // 16r − 9; both give 15% at r = 1.5, so the curve has no jump.
            if (mSpeedUpRate < 12.5f * 1.5) {
                float scaled = 4 * rate;
                percent = rate * scaled + scaled;
            } else {
                percent = rate * 16 - 9;
            }
            // Example for a 60-minute video (3,600,000 ms) on the first press: r = 0.02, percent =
            // 0.0816, so 2937 ms + 5000 ms = 7937 ms.
            forwardDuration = (long) (percent * totalDuration / 100) + CLICK_SPEED_DURATION_MILLISECOND;
            InspectLog.i(TAG, "getFastForwardDuration forwardDuration = " + forwardDuration);
        }
        return forwardDuration;
    }

    /**
     * The offset adds up from the start of the sequence and is applied to the player's current
     * position on each call; only the clamped result is stored, so mSeekValue itself may run past
     * either end.
     */
    private void fastSeekProgress() {
        InspectLog.i(TAG, "fastSeekProgress bForward = " + mIsForward);
        if (mTVPlayerMgr == null)
            return;
        long forwardDuration = getFastForwardDuration();
        if (mIsForward) {
            // mSeekValue is an int, so the long step is narrowed by the compound assignment.
            mSeekValue += forwardDuration;
        } else {
            // 快退
            mSeekValue -= forwardDuration;
        }

        long videoPosition = getVideoCurrentPosition() + mSeekValue;

        // 快进时间是否超出媒体时间
        if (videoPosition < 0) {
            videoPosition = 0;
        }
        if (videoPosition > getVideoDuration()) {
            videoPosition = getVideoDuration();
        }
        InspectLog.d(TAG, "fast seek footprint, at position:" + videoPosition);
        mSeekPosition = videoPosition;
    }

    /**
     * The values are clamped again because the duration may have changed since fastSeekProgress
     * ran.
     */
    private void stopSeekProgress(KeyEvent e, boolean isClick) {
        if (mTVPlayerMgr == null)
            return;
        if (mInFastSeek) {
            long seekPosition = mSeekPosition;
            if (seekPosition > getVideoDuration()) {
                seekPosition = getVideoDuration();
            }

            if (seekPosition < 0) {
                seekPosition = 0;
            }
            InspectLog.i(TAG, "seekTo " + seekPosition + " from " + getVideoCurrentPosition() + " total " + getVideoDuration());
            mTVPlayerMgr.seekTo((int) seekPosition);
            mInFastSeek = false;
        }
        // The accumulators are cleared even when no seek ran, so the next key-down starts from
        // step 0.25.
        mSpeedUpRate = 0;
        mSeekValue = 0;
        mSeekPosition = 0;
    }

    /**
     * Returns 0 without a player, so fastSeekProgress clamps every position to 0 in that case.
     */
    private long getVideoDuration() {
        if (mTVPlayerMgr != null) {
            return mTVPlayerMgr.getDuration();
        }
        return 0;
    }

    private long getVideoCurrentPosition() {
        if (mTVPlayerMgr == null) {
            return 0;
        }
        return mTVPlayerMgr.getCurrentPosition();
    }

}
