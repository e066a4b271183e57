package com.lanvenex.inspector.player.module;

import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;

/**
 * 播放器评测模块基础接口，用来定义基本的播放器模块行为
 */
public interface IDetectorModuleBase {

    /**
     * 当模块收到这个回调后，可以订阅事件
     * @param eventBus
     */
    void onEnter(DetectorPlayerEventBus eventBus);

    /**
     *  模块不在活跃，从事件总线取消事件订阅
     */
    void onExit();

    /**
     * Player的状态更新
     * @param type
     */
    void onPlayStateUpdate(int type);
}
