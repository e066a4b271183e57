/*
 * A frame layout that is both the video container and one of the player modules. When entered, it
 * takes the shared bus and subscribes to menu, play, pause-view and focus-request events, which it
 * uses to drop or regain focus. Key events that reach it are filtered by a small whitelist;
 * accepted ones are wrapped as KEY_EVENT bus events carrying the manager and the raw KeyEvent. onExit removes its
 * children, unsubscribes and drops both references, so onEnter must have run before it.
 */
package com.lanvenex.inspector.player.core;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lanvenex.inspector.R;
import com.lanvenex.inspector.player.eventbus.DetectorEventFactory;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEvent;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;
import com.lanvenex.inspector.player.eventbus.IDetectorPlayerEventListener;
import com.lanvenex.inspector.player.model.DetectorKeyEventCommon;
import com.lanvenex.inspector.player.module.IDetectorModuleBase;
import com.lanvenex.inspector.utils.InspectLog;
import com.lanvenex.inspector.utils.ToastTips;
import com.tencent.qqlivetv.uikit.widget.TVCompatFrameLayout;

import java.util.ArrayList;

public class DetectorPlayerVideoView extends TVCompatFrameLayout implements IDetectorPlayerEventListener , IDetectorModuleBase {
    private static final String TAG = "TVMediaPlayerControllerView";
    private DetectorPlayerEventBus mDetectorPlayerEventBus;
    /**
     * While this is null, key events are still filtered and consumed, but no bus event is posted.
     */
    private DetectorPlayerMgr mDetectorPlayerMgr;
    private boolean isMenuOpened = false;
    private boolean isKeyLongPress = false;

    public DetectorPlayerVideoView(Context context) {
        super(context);
    }

    public DetectorPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTVMediaPlayerMgr(DetectorPlayerMgr logic) {
        mDetectorPlayerMgr = logic;
    }

    /**
     * Menu open and close are registered one by one at high priority; PLAY, PAUSE_VIEW_CLOSE and
     * VIDEOVIEW_REQUEST_FOCUS are registered together through the batch call.
     */
    private void initModule() {
        mDetectorPlayerEventBus.addEventListener(DetectorPlayerConstants.EventName.MENU_VIEW_CLOSE, DetectorPlayerConstants.EventPriority.EVENT_PRIORITY_HIGH, this, null);
        mDetectorPlayerEventBus.addEventListener(DetectorPlayerConstants.EventName.MENU_VIEW_OPEN, DetectorPlayerConstants.EventPriority.EVENT_PRIORITY_HIGH, this, null);
        ArrayList<String> eventNameList = new ArrayList<>();
        eventNameList.add(DetectorPlayerConstants.EventName.PLAY);
        eventNameList.add(DetectorPlayerConstants.EventName.PAUSE_VIEW_CLOSE);
        eventNameList.add(DetectorPlayerConstants.EventName.VIDEOVIEW_REQUEST_FOCUS);
        mDetectorPlayerEventBus.addBatchEventListener(eventNameList, this);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        InspectLog.d(TAG, "onFocusChanged gainFocus:" + gainFocus + " direction:" + direction);
        // The bus is set only between onEnter and onExit; focus changes outside that window are
        // not broadcast.
        if (mDetectorPlayerEventBus != null) {
            mDetectorPlayerEventBus.notifyStateChange(DetectorPlayerConstants.EventName.VIDEOVIEW_FOCUS_CHANGED, gainFocus);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        InspectLog.i(TAG, "onSizeChanged w:" + w + " h:" + h + " oldw:" + oldw + " oldh:" + oldh + " " + this);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        InspectLog.i(TAG, "dispatchKeyEvent:" + event.getKeyCode() + " action:" + event.getAction());
        // No-shield keys return false before any child or this view's handlers see them, leaving
        // them to whatever dispatches above this view.
        if (DetectorKeyEventCommon.isNoShieldKey(event.getKeyCode())) {
            InspectLog.i(TAG, "dispatchKeyEvent isNoShieldKey");
            return false;
        }
        boolean ret = super.dispatchKeyEvent(event);
        // Falls back to this view's own handlers only when no child consumed the event and a child
        // holds focus. Any action other than ACTION_DOWN, such as ACTION_UP, is routed to onKeyUp.
        if (!ret && getFocusedChild() != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                ret = onKeyDown(event.getKeyCode(), event);
            } else {
                ret = onKeyUp(event.getKeyCode(), event);
            }
        }
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        InspectLog.i(TAG, "onKeyDown " + keyCode);
        // Keys outside the whitelist show a toast and are consumed, except HOME and UNKNOWN, which
        // skip the toast and go on to be posted. For example, DPAD_LEFT only toasts, while BACK is
        // posted, is not consumed, and reaches super.
        if (!isInWhiteList(keyCode) && !(keyCode == KeyEvent.KEYCODE_HOME) && !(keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
            ToastTips.getInstance().showToastTipsBottom(getContext(), getContext().getString(R.string.player_key_not_response_tips), Toast.LENGTH_LONG);
            return true;
        }
        notifyKeyEvent(event);

        // Uses the list in DetectorPlayerConstants, so BACK, ESCAPE and the two volume keys
        // continue to super after being posted.
        if (DetectorPlayerConstants.isConsumeKeyEvent(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        InspectLog.i(TAG, "onKeyUp " + keyCode);
        // The key-up of a non-whitelisted key is consumed silently, so a press toasts once, on key
        // down.
        if (!isInWhiteList(keyCode)) {
            return true;
        }
        notifyKeyEvent(event);

        // Key up uses DetectorKeyEventCommon's consume check rather than the list used in
        // onKeyDown.
        if (DetectorKeyEventCommon.isConsumeKeyEvent(keyCode)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void notifyKeyEvent(KeyEvent event) {
        InspectLog.i(TAG, "notifyKeyEvent action:" + event.getAction() + " keycode:" + event.getKeyCode());
        if (mDetectorPlayerMgr == null) {
            InspectLog.e(TAG, "notifyKeyEvent fail,cannot get mDetectorPlayerMgr");
            return;
        }
        // The factory may return null, in which case nothing is posted. The manager is added as a
        // source before the raw KeyEvent.
        DetectorPlayerEvent playerEvent = DetectorEventFactory.createEventProduct(DetectorPlayerConstants.EventName.KEY_EVENT);
        if (playerEvent != null) {
            playerEvent.addSource(mDetectorPlayerMgr);
            playerEvent.addSource(event);
            DetectorKeyEventCommon.post(mDetectorPlayerEventBus, playerEvent, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        InspectLog.i(TAG, "onKeyLongPress " + keyCode + " action:" + event.getAction());
        // A long press of center or enter is consumed here and only recorded in isKeyLongPress.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            isKeyLongPress = true;
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public EventResult onEvent(DetectorPlayerEvent event) {
        InspectLog.i(TAG, "onEvent=" + event.getEvent() + this);
        if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.MENU_VIEW_OPEN)) {
            isMenuOpened = true;
            clearFocus();
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.MENU_VIEW_CLOSE) || TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.PAUSE_VIEW_CLOSE)) {
            requestFocus();
            if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.MENU_VIEW_CLOSE)) {
                isMenuOpened = false;
            }
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.VIDEOVIEW_REQUEST_FOCUS)) {
            requestFocus();
        }
        return null;
    }

    @Override
    public EventResult onAsyncEvent(DetectorPlayerEvent event) {
        return null;
    }

    @Override
    public void onPlayStateUpdate(int playerState) {
    }

    @Override
    public void onEnter(DetectorPlayerEventBus eventBus) {
        mDetectorPlayerEventBus = eventBus;
        initModule();
    }

    @Override
    public void onExit() {
        // Dereferences the bus without a check, so it relies on onEnter having set it; clearing
        // the manager afterward stops later key events from being posted.
        removeAllViews();
        mDetectorPlayerEventBus.removeEventListener(this);
        mDetectorPlayerEventBus = null;
        mDetectorPlayerMgr = null;
    }

    /**
     * Allows five keys: back, escape, volume up, volume down and volume mute; every other key is
     * treated as unsupported.
     */
    private boolean isInWhiteList(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_BACK)
                || (keyCode == KeyEvent.KEYCODE_ESCAPE)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE);
    }

}
