/*
 * Connects the player event bus to a DetectorLoadingView. The constructor builds the view from the
 * stub, and onEnter subscribes to a batch of events plus "prepared" and "play" at high priority.
 * onEvent then maps each event to showing, ending or retitling the overlay, or to marking the menu
 * ready. "preparing" and "openPlay" carry the player manager as the first source item, and it is
 * stored before the overlay is shown. onExit drops the manager and stops the view's polling and
 * animation.
 */
package com.lanvenex.inspector.player.module.loading;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewStub;

import com.lanvenex.inspector.DetectTaskManager;
import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.player.core.DetectorPlayerMgr;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEvent;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;
import com.lanvenex.inspector.player.eventbus.IDetectorPlayerEventListener;
import com.lanvenex.inspector.player.module.DetectorBaseIntermediary;
import com.lanvenex.inspector.utils.InspectLog;

import java.util.ArrayList;

public class DetectorLoadingViewPresenter extends DetectorBaseIntermediary {

    private static final String TAG = "IntermediaryLoadingView";
    private DetectorLoadingView mLoadingView = null;
    private DetectorPlayerMgr mDetectorPlayerMgr;

    /**
     * Shows loading as for "preparing". In this class it is only removed from the view's handler
     * when loading ends, never posted.
     */
    private Runnable mPreparingRunnable = new Runnable() {
        @Override public void run() {
            showLoading(DetectorPlayerConstants.EventName.PREPARING);
        }
    };

    public DetectorLoadingViewPresenter(ViewStub viewStub, Context context) {
        super(viewStub, context);
        // A null AttributeSet is passed. Building the view inflates the stub and already starts
        // loading.
        mLoadingView = new DetectorLoadingView(context, null, viewStub);
    }

    public DetectorLoadingView getView() {
        return mLoadingView;
    }

    /**
     * super.onEnter runs first so that getEventBus() returns the bus given here.
     */
    @Override public void onEnter(DetectorPlayerEventBus eventBus) {
        super.onEnter(eventBus);

        ArrayList<String> events = new ArrayList<String>();
        events.add(DetectorPlayerConstants.EventName.ERROR);
        events.add(DetectorPlayerConstants.EventName.OPEN_PLAY);
        events.add(DetectorPlayerConstants.EventName.VIDEOS_UPDATE);
        events.add(DetectorPlayerConstants.EventName.PREPARING);
        events.add(DetectorPlayerConstants.EventName.VIDEO_UPDATE);
        events.add(DetectorPlayerConstants.EventName.RETRY_PLAY);
        events.add(DetectorPlayerConstants.EventName.SWITCH_DEF_INNER_START);
        events.add(DetectorPlayerConstants.EventName.SWITCH_DEF_INNER_END);
        events.add(DetectorPlayerConstants.EventName.RETRY_PLAYER_START);
        events.add(DetectorPlayerConstants.EventName.RETRY_PLAYER_DONE);
        events.add(DetectorPlayerConstants.EventName.COMPLETION);
        events.add(DetectorPlayerConstants.EventName.SHOW_TIPS);
        events.add(DetectorPlayerConstants.EventName.LOADING);
        events.add(DetectorPlayerConstants.EventName.SWITCH_DEF);

        getEventBus().addBatchEventListener(events, this);

        // "prepared" and "play" are registered on their own with high priority; the batch above
        // gets no priority argument.
        getEventBus().addEventListener(DetectorPlayerConstants.EventName.PREPARED,
                DetectorPlayerConstants.EventPriority.EVENT_PRIORITY_HIGH, this, null);
        getEventBus().addEventListener(DetectorPlayerConstants.EventName.PLAY,
                DetectorPlayerConstants.EventPriority.EVENT_PRIORITY_HIGH, this, null);
    }

    @Override public void onExit() {
        super.onExit();
        mDetectorPlayerMgr = null;
        if (mLoadingView != null) {
            mLoadingView.onExit();
        }
    }

    /**
     * Returns null for every event, including ones it does not handle.
     */
    @Override public IDetectorPlayerEventListener.EventResult onEvent(DetectorPlayerEvent event) {
        InspectLog.i(TAG, "PlayerEventUpdate " + event.getEvent() + " " + this);
        if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.PREPARING)
                || TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.OPEN_PLAY)) {
            // Takes the first source element as the player manager, so these two events must carry
            // one there.
            mDetectorPlayerMgr = (DetectorPlayerMgr) event.getSourceVector().get(0);
            showLoading(event.getEvent());
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.VIDEO_UPDATE)) {
            // "videoUpdate" only marks the menu ready, which reveals the menu tip.
            mLoadingView.setMenuReady(true);
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.LOADING)) {
            // The first source element of "loading" is the title to show.
            String title = (String) event.getSourceVector().get(0);
            mLoadingView.showAndUpdateTitle(title);
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.RETRY_PLAY)
                || TextUtils.equals(event.getEvent(),
                DetectorPlayerConstants.EventName.SWITCH_DEF_INNER_START)
                || TextUtils.equals(DetectorPlayerConstants.EventName.RETRY_PLAYER_START,
                event.getEvent())) {
            if (mLoadingView != null) {
                mLoadingView.startLoading();
            }
            //播放结束和播放错误逻辑差不多可以处理一起
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.PLAY)
                || TextUtils.equals(DetectorPlayerConstants.EventName.ERROR, event.getEvent())
                || TextUtils.equals(DetectorPlayerConstants.EventName.SWITCH_DEF_INNER_END,
                event.getEvent())
                || TextUtils.equals(DetectorPlayerConstants.EventName.COMPLETION, event.getEvent())
                || TextUtils.equals(DetectorPlayerConstants.EventName.SHOW_TIPS, event.getEvent())
                || TextUtils.equals(DetectorPlayerConstants.EventName.PREPARED, event.getEvent())
                || TextUtils.equals(DetectorPlayerConstants.EventName.RETRY_PLAYER_DONE, event.getEvent())) {
            // Drops any pending preparing show before hiding, so a queued show cannot bring the
            // overlay back after it ends.
            if (mLoadingView != null) {
                mLoadingView.getHandler().removeCallbacks(mPreparingRunnable);
                mLoadingView.endLoading();
            }
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.VIDEOS_UPDATE)) {
            InspectLog.i(TAG,
                    "mTitleText:" + DetectTaskManager.getInstance().getCurTaskTitle());
            if (mLoadingView != null) {
                // The title always comes from the current detect task, not from the event.
                mLoadingView.setTitle(DetectTaskManager.getInstance().getCurTaskTitle());
            }
        }
        return null;
    }

    /**
     * Does nothing until a manager has been stored. The order is: restart polling with the
     * manager, set the title, show, then clear menu-ready. Only "openPlay" also sets the menu tip
     * text.
     */
    private void showLoading(String event) {
        if (mLoadingView != null && mDetectorPlayerMgr != null) {
            mLoadingView.updateTVMediaPlayerMgr(mDetectorPlayerMgr);
            mLoadingView.setTitle(DetectTaskManager.getInstance().getCurTaskTitle());
            mLoadingView.startLoading();
            mLoadingView.setMenuReady(false);
            if (TextUtils.equals(event, DetectorPlayerConstants.EventName.OPEN_PLAY)) {
                mLoadingView.adjustTextForMenuTips(DetectorLoadingView.VideoMode.VOD);
            }
        }
    }

    /**
     * Reports false when there is no view.
     */
    public boolean isLoading() {
        if (mLoadingView != null) {
            return mLoadingView.isLoading();
        }
        return false;
    }

}
