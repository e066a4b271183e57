/*
 * Concrete event class that the factory creates; it adds nothing to DetectorPlayerEvent beyond its
 * two constructors.
 */
package com.lanvenex.inspector.player.eventbus;

/**
 * 检测的事件
 */
public class DetectorEventProductDetector extends DetectorPlayerEvent {
    public DetectorEventProductDetector(String event) {
        super(event);
    }
    public DetectorEventProductDetector(String event, int eventType) {
        super(event, eventType);

    }
}
