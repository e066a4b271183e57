/*
 * Builds bus events by name and picks the type from the name unless the caller gives one. An empty
 * or null name gives null after an error log, so callers must check the result.
 */
package com.lanvenex.inspector.player.eventbus;

import android.text.TextUtils;

import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.utils.InspectLog;

/**
 * 检测的事件工厂
 * <p>
 * 创建不同的事件类型
 */

public class DetectorEventFactory {
    private final static String TAG = "TVMediaPlayerEventFactory";

    public static DetectorPlayerEvent createEventProduct(String name) {
        // 按键和播放完成事件为顺序事件（类型 1），其余为普通事件（类型 0）
        if (TextUtils.equals(name, DetectorPlayerConstants.EventName.KEY_EVENT) || TextUtils.equals(name, DetectorPlayerConstants.EventName.COMPLETION)) {
            return createEventProduct(name, DetectorPlayerConstants.EventType.SEQUENCE);
        }
        return createEventProduct(name, DetectorPlayerConstants.EventType.BROADCAST);
    }

    /**
     * Each non-empty name produces a new DetectorEventProductDetector. For example, ("completion",
     * 1) gives a type 1 event, which the bus lets a blocking listener cut short.
     */
    public static DetectorPlayerEvent createEventProduct(String name, int type) {
        DetectorPlayerEvent detectorPlayerEvent = null;
        if (!TextUtils.isEmpty(name)) {
            detectorPlayerEvent = new DetectorEventProductDetector(name, type);
        } else {
            InspectLog.e(TAG, "createEventProduct error,eventName is empty");
        }
        return detectorPlayerEvent;
    }
}
