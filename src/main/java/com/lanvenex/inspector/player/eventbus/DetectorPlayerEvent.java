/*
 * Holds one posted event: the name the bus matches against subscriptions, a type the bus treats as
 * sequential when it is 1, an ordered list of payload objects filled by addSource, and a
 * subscriber key field. The one-argument constructor leaves the type at 0.
 */
package com.lanvenex.inspector.player.eventbus;

import java.util.Vector;

public abstract class DetectorPlayerEvent {
    private static final String TAG = "TVMediaPlayerPlayerEvent";
    private String eventName; // 事件名
    private int eventType = 0; // 事件类型
    /**
     * Payload values kept in the order they were added; getSourceVector returns this live Vector,
     * so callers see later additions.
     */
    private Vector sourceVector = new Vector(); // 事件数据
    private String subscriberKey; //订阅key,用来记录目标事件绑定的订阅者

    public DetectorPlayerEvent(String event) {
        this.eventName = event;
    }

    public DetectorPlayerEvent(String event, int eventType) {
        this.eventName = event;
        this.eventType = eventType;
    }

    public void setEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEvent() {
        return eventName;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public Vector getSourceVector() {
        return sourceVector;
    }

    public void addSource(Object obj) {
        sourceVector.add(obj);
    }

    public String getSubscriberKey() {
        return subscriberKey;
    }

    public void setSubscriberKey(String subscriberKey) {
        this.subscriberKey = subscriberKey;
    }

}
