/*
 * Callback contract for bus subscribers: onEvent runs for synchronous posts on the main thread,
 * and onAsyncEvent runs for asynchronous posts on the bus's background thread.
 */
package com.lanvenex.inspector.player.eventbus;

public interface IDetectorPlayerEventListener {
    EventResult onEvent(DetectorPlayerEvent event);

    /**
     * 当异步事件触发时回调
     * @param event
     */
    EventResult onAsyncEvent(DetectorPlayerEvent event);

    /**
     * The bus reads only isBlock, and only for type 1 events, where true stops delivery to later
     * subscribers; a null result never blocks.
     */
    class EventResult{
        public DetectorPlayerEvent event; //对应结束的事件
        public boolean isBlock; //是否想阻塞后续的事件，阻塞后面的事件触发，之前触发的事件不受影响
        public EventResult(DetectorPlayerEvent event,boolean isBlock){
            this.event=event;
            this.isBlock=isBlock;
        }
    }
}
