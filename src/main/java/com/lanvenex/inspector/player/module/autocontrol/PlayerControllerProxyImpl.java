/*
 * Connects the event bus to a DetectorPlayerMgr. onEnter subscribes to "openPlay", "videosUpdate"
 * and any names collected by registerEvents. Every event goes first to the
 * ControlInstructionManager. Those two events then capture the player manager from the event's
 * first source, and videosUpdate also loads the video's auto-control instructions. Control methods
 * forward to the captured manager and do nothing, or return 0 or false, while none is held.
 */
package com.lanvenex.inspector.player.module.autocontrol;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewStub;

import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.player.core.DetectorPlayerMgr;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEvent;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;
import com.lanvenex.inspector.player.eventbus.IDetectorPlayerEventListener;
import com.lanvenex.inspector.player.model.DetectorVideoInfo;
import com.lanvenex.inspector.player.module.DetectorBaseIntermediary;
import com.lanvenex.inspector.utils.InspectLog;

import java.util.ArrayList;
import java.util.List;

public class PlayerControllerProxyImpl extends DetectorBaseIntermediary implements PlayerControllerProxy {

    private static final String TAG = "PlayerControllerProxyImpl";

    /**
     * Taken from the first source of an openPlay or videosUpdate event; every control method
     * checks it for null.
     */
    private DetectorPlayerMgr mTVPlayerMgr;

    /**
     * Built with this proxy so it can issue control calls back through it; it also receives every
     * event this listener gets.
     */
    private ControlInstructionManager mControlInstructionManager;

    /**
     * Created lazily and grows across calls, keeping duplicates; it is read only in onEnter, so
     * names added later are never subscribed.
     */
    private List<String> eventsToRegister;

    private static final String testA_1_fast_seek = "4;1:1000:03004e20;1:1500:04004e20;1:2000:03004e20;1:2500:04004e20";
    private static final String testA_2_pause_play = "4;1:5000:11000000;1:10000:10000000;1:15000:11000000;1:18000:03004e20";
    private static final String testA_3_with_def = "2;1:5000:14000000;1:15000:13000000";
    private static final String testB_1_fast_seek = "4;0:5000:03004e20;0:30000:04004e20;0:15000:05000000;0:3000:06000000";
    private static final String testB_2_pause_play = "5;0:5000:11000000;0:5000:001388;0:5000:10000000;0:10000:11000000;0:10000:03004e20";
    private static final String testB_3_with_def = "2;0:5000:14000000;0:15000:13000000";


    private static final String testDef = "3;0:5000:14000000;0:10000:13000000;0:15000:15000000;sd";
    private static final String testSwitch = "1;1:10000:41000000;i0024setwbm";


    /**
     * Set on videosUpdate; it supplies the start offset used by getStartPosition.
     */
    private DetectorVideoInfo mVideoInfo;
    /**
     * Running target for onSeekUnsafely. It starts at 0 and is changed only by that method, never
     * by the player's actual position.
     */
    private long mSeekPosition;


    public PlayerControllerProxyImpl(ViewStub view, Context context) {
        super(view, context);
        mControlInstructionManager = new ControlInstructionManager(this);
    }

    @Override
    public void registerEvents(List<String> customEventStringList) {
        if (eventsToRegister == null) {
            eventsToRegister = new ArrayList<>();
        }
        if (customEventStringList != null) {
            eventsToRegister.addAll(customEventStringList);
        }
    }

    @Override
    public void onEnter(DetectorPlayerEventBus eventBus) {
        super.onEnter(eventBus);
        ArrayList<String> eventToRegister = new ArrayList<>();
        eventToRegister.add(DetectorPlayerConstants.EventName.OPEN_PLAY);
        eventToRegister.add(DetectorPlayerConstants.EventName.VIDEOS_UPDATE);
        // The two built-in names always come first, and custom names are appended to them.
        if (eventsToRegister != null) {
            eventToRegister.addAll(eventsToRegister);
        }
        getEventBus().addBatchEventListener(eventToRegister, this);
    }

    @Override
    public IDetectorPlayerEventListener.EventResult onEvent(DetectorPlayerEvent event) {
        InspectLog.i(TAG, "onEvent " + event.getEvent());
        // Forwarded before the type checks, so the instruction manager also sees custom events
        // that this class otherwise ignores.
        mControlInstructionManager.onPlayerEvent(event);
        if (TextUtils.equals(DetectorPlayerConstants.EventName.OPEN_PLAY, event.getEvent())) {
            // An openPlay with a null first source leaves the manager null, which disables all
            // controls until a later event sets it.
            mTVPlayerMgr = (DetectorPlayerMgr) event.getSourceVector().get(0);
            if (mTVPlayerMgr == null) {
                InspectLog.e(TAG, "error, mTVPlayerMgr is empty");
                return null;
            }
        } else if (TextUtils.equals(DetectorPlayerConstants.EventName.VIDEOS_UPDATE, event.getEvent())) {
            // A null source here also drops any manager captured earlier, with nothing logged.
            mTVPlayerMgr = (DetectorPlayerMgr) event.getSourceVector().get(0);
            if (mTVPlayerMgr != null) {
                mVideoInfo = mTVPlayerMgr.getTvVideoInfo();
                if (mVideoInfo == null) {
                    InspectLog.e(TAG, "error, mVideoInfo is empty");
                    return null;
                } else {
                    // Instruction sets are reloaded on every videosUpdate that carries video info.
                    mControlInstructionManager.initInstructionSets(mVideoInfo.getAutoControl());
                }
            }
        }
        return null;
    }

    @Override
    public Context getPlayerContext() {
        return getContext();
    }

    @Override
    public int increaseVolume(int step) {
        // Returns 0 when no player is captured.
        int ret = 0;
        if (mTVPlayerMgr != null) {
            ret = mTVPlayerMgr.increaseVolume(step);
        }
        return ret;
    }

    @Override
    public int decreaseVolume(int step) {
        int ret = 0;
        if (mTVPlayerMgr != null) {
            ret = mTVPlayerMgr.decreaseVolume(step);
        }
        return ret;
    }

    @Override
    public void doVolumeTo(int level) {
        if (mTVPlayerMgr != null) {
            mTVPlayerMgr.doVolumeTo(level);
        }
    }

    @Override
    public long getDuration() {
        long duration = 0;
        if (mTVPlayerMgr != null) {
            duration = mTVPlayerMgr.getDuration();
        }
        return duration;
    }

    @Override
    public long getPosition() {
        long position = 0;
        if (mTVPlayerMgr != null) {
            position = mTVPlayerMgr.getCurrentPosition();
        }
        return position;
    }

    @Override
    public void stop() {
        if (mTVPlayerMgr != null) {
            mTVPlayerMgr.stop(true);
        }
    }

    @Override
    public void onPause() {
        if (mTVPlayerMgr != null) {
            mTVPlayerMgr.pause(false);
        }
    }

    @Override
    public void onPlay() {
        if (mTVPlayerMgr != null) {
            mTVPlayerMgr.play();
        }
    }

    // 相对当前位置快进或快退，结果限制在0到duration之间
    @Override
    public void onSeek(boolean isFastForward, long duration) {
        // Example: at 5000, going back 20000 gives -15000, clamped to 0. At 95000 of a 100000
        // media, going forward 20000 gives 115000, clamped to 100000. The upper clamp is skipped
        // while getDuration is 0 or less.
        if (mTVPlayerMgr != null) {
            long seekTo = isFastForward ? mTVPlayerMgr.getCurrentPosition() + duration : mTVPlayerMgr.getCurrentPosition() - duration;
            if (seekTo < 0) {
                seekTo = 0;
            } else if (mTVPlayerMgr.getDuration() > 0 && seekTo > mTVPlayerMgr.getDuration()) {
                seekTo = mTVPlayerMgr.getDuration();
            }
            mTVPlayerMgr.seekTo(seekTo);
            InspectLog.i(TAG, "onSeekToStart: seekTo " + seekTo);
        }
    }

    @Override
    public void onSeekUnsafely(boolean isFastForward, long duration) {
        if (mTVPlayerMgr != null) {
            // Unlike onSeek, this steps from the last target this method set, not from the current
            // position. For example, two forward calls of 20000 on a fresh instance seek to 20000,
            // then 40000.
            mSeekPosition += isFastForward ? duration : -duration;
            if (mSeekPosition < 0) {
                mSeekPosition = 0;
            } else if (mTVPlayerMgr.getDuration() > 0 && mSeekPosition > mTVPlayerMgr.getDuration()) {
                mSeekPosition = mTVPlayerMgr.getDuration();
            }
            mTVPlayerMgr.seekTo(mSeekPosition);
            InspectLog.i(TAG, "onSeekToStart: seekTo " + mSeekPosition);
        }
    }

    @Override
    public long getStartPosition() {
        // Without video info the start offset is 0.
        long startPosition = 0;
        if (mVideoInfo != null) {
            startPosition = mVideoInfo.getStartPositionMilsec();
        }
        return startPosition;
    }

    @Override
    public long getEndPosition() {
        // Example: a start of 3000 and a duration of 60000 give 63000. With no manager the
        // duration is 0, so the result is the start alone.
        return getStartPosition() + getDuration();
    }

    @Override
    public void onSeekToStart() {
        if (mTVPlayerMgr != null) {
            long start = getStartPosition();
            mTVPlayerMgr.seekTo(start);
            InspectLog.i(TAG, "onSeekToStart: seekTo " + start);
        }
    }

    @Override
    public void onSeekToEnd() {
        if (mTVPlayerMgr != null) {
            long end = getEndPosition();
            mTVPlayerMgr.seekTo(end);
            InspectLog.i(TAG, "onSeekToStart: seekTo " + end);
        }
    }

    /**
     * The result comes straight from the manager; it is false when no player has been captured
     * yet.
     */
    @Override
    public boolean increaseDefinition() {
        if (mTVPlayerMgr != null) {
            return mTVPlayerMgr.increaseDefinition();
        } else {
            return false;
        }
    }

    @Override
    public boolean decreaseDefinition() {
        if (mTVPlayerMgr != null) {
            return mTVPlayerMgr.decreaseDefinition();
        } else {
            return false;
        }
    }

    @Override
    public boolean switchDefinition(String definition) {
        if (mTVPlayerMgr != null) {
            return mTVPlayerMgr.switchDefinition(definition);
        } else {
            return false;
        }
    }

    @Override
    public boolean switchVideo(String url) {
        if (mTVPlayerMgr != null) {
            return mTVPlayerMgr.switchVideo(url);
        } else {
            return false;
        }
    }
}
