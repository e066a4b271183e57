/*
 * Base for player inspection modules. It keeps the Context and ViewStub given at construction and
 * the event bus handed over in onEnter, and lets subclasses reach all three. The listener
 * callbacks do nothing and return null until a subclass overrides them. notifyStateChange is a
 * silent no-op unless the module is between onEnter and onExit.
 */
package com.lanvenex.inspector.player.module;

import android.content.Context;
import android.view.ViewStub;

import com.lanvenex.inspector.player.eventbus.DetectorPlayerEvent;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;
import com.lanvenex.inspector.player.eventbus.IDetectorPlayerEventListener;

/**
 * 播放器评测模块的中间人基类，持有事件总线、上下文和ViewStub，并提供状态通知
 */
public abstract class DetectorBaseIntermediary implements IDetectorModuleBase, IDetectorPlayerEventListener {

    /**
     * Non-null only between onEnter and onExit; it is null before and after.
     */
    private DetectorPlayerEventBus mMediaPlayerEventBus;
    private Context mContext;
    private ViewStub mView;

    public DetectorBaseIntermediary(ViewStub view, Context context) {
        mContext = context;
        mView = view;
    }

    @Override
    public void onPlayStateUpdate(int playState) {

    }

    @Override
    public IDetectorPlayerEventListener.EventResult onEvent(DetectorPlayerEvent event) {
        return null;
    }

    @Override
    public IDetectorPlayerEventListener.EventResult onAsyncEvent(DetectorPlayerEvent event) {
        return null;
    }

    @Override
    public void onEnter(DetectorPlayerEventBus eventBus) {
        this.mMediaPlayerEventBus = eventBus;
    }

    @Override
    public void onExit() {
        // The bus is used without a null check, so onExit must follow onEnter or it throws a
        // NullPointerException.
        mMediaPlayerEventBus.removeEventListener(this);
        mMediaPlayerEventBus = null;
        // After this, getContext returns null, while getViewStub still returns the stub.
        mContext = null;
    }

    protected Context getContext() {
        return mContext;
    }

    protected ViewStub getViewStub() {
        return mView;
    }

    public void notifyStateChange(String eventID, Object... args) {
        if (mMediaPlayerEventBus != null)
            mMediaPlayerEventBus.notifyStateChange(eventID, args);
    }

    protected DetectorPlayerEventBus getEventBus() {
        return mMediaPlayerEventBus;
    }
}
