/*
 * Player control operations offered to outside callers: stop, pause and play, relative and
 * absolute seeks, definition and volume changes, and video switching. It also covers registering
 * extra event names and pushing state updates outward. Position queries describe the current
 * media; the end position is meant to be derived from the start position and duration.
 */
package com.lanvenex.inspector.player.module.autocontrol;

import android.content.Context;

import java.util.List;

/**
 * 对于外部提供了暴露某些播放控制能力的接口，需要负责处理暂停播放等与播放控制有关操作的外部行为
 */
public interface PlayerControllerProxy {
    /**
     * 注册自己关注的事件
     * @param customEventStringList 自定义的事件
     */
    void registerEvents(List<String> customEventStringList);

    /**
     * 播放停止
     */
    void stop();

    /**
     * 播放暂停
     */
    void onPause();

    /**
     * 播放继续
     */
    void onPlay();

    /**
     * 播放器快进或快退
     * @param isFastForward
     * @param duration
     */
    void onSeek(boolean isFastForward, long duration);

    /**
     * 播放器seek
     *
     * @param isFastForward
     * @param duration
     */
    void onSeekUnsafely(boolean isFastForward, long duration);

    /**
     * 播放器seek到开始
     */
    void onSeekToStart();

    /**
     * 得到startPosition
     *
     * @return
     */
    long getStartPosition();

    /**
     * 得到endPosition
     *
     * @return
     */
    long getEndPosition();

    /**
     * 播放器seek到最后
     */
    void onSeekToEnd();

    /**
     * 提高画质
     *
     * @return
     */
    boolean increaseDefinition();

    /**
     * 降低画质
     *
     * @return
     */
    boolean decreaseDefinition();

    /**
     * switch画质
     *
     * @return
     */
    boolean switchDefinition(String definition);

    /**
     * Switches playback to another video given by URL and returns whether the player accepted it.
     */
    boolean switchVideo(String url);

    /**
     * 获取播放器上下文
     *
     * @return
     */
    Context getPlayerContext();

    /**
     * 提高音量
     */
    int increaseVolume(int step);

    /**
     * 降低音量
     */
    int decreaseVolume(int step);

    /**
     * 音量适应某种设定
     */
    void doVolumeTo(int level);

    /**
     * 通知到外部的状态更新
     *
     * @param eventID
     * @param args
     */
    void notifyStateChange(String eventID, Object... args);

    /**
     * Length of the current media; getEndPosition in the implementation adds it to the start
     * position.
     */
    long getDuration();

    /**
     * Current playback position, the base that relative seeks step from.
     */
    long getPosition();
}
