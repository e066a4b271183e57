/*
 * Keeps a registry of listeners keyed by event name within each EventPriority level, and delivers
 * posted events to them. Registrations made through addEventListener or addBatchEventListener,
 * removals, lookups and synchronous deliveries are all posted to the main looper, so the registry
 * is read and written on the main thread in the order the calls were made. Synchronous posts call
 * onEvent right there on the main thread. Asynchronous posts gather the matching subscribers there
 * and hand the batch to a private HandlerThread, which calls onAsyncEvent. For events of type 1, a
 * listener result with isBlock set stops delivery to the remaining subscribers, and start() must
 * run before the other calls because it creates both handlers.
 */
package com.lanvenex.inspector.player.eventbus;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.utils.AppUtils;
import com.lanvenex.inspector.utils.InspectLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DetectorPlayerEventBus {

    private static final String TAG = "DetectorPlayerEventBus";
    /**
     * One map per EventPriority value, stored at the list index equal to that value's ordinal;
     * each map goes from event name to the set of EventSubscriber entries in subscription order.
     * The list is null until the first add runs, and again after destroy.
     */
    private List<LinkedHashMap<String, LinkedHashSet<EventSubscriber>>> mEventMapList = null;

    /**
     * Handler on mThread's looper, where asynchronous batches are delivered; null until start().
     */
    private Handler threadHandler;
    /**
     * Main-looper handler that orders every registry access and synchronous delivery; null until
     * start().
     */
    private Handler mUiHandler = null;
    //用于快退播放的事件
    private IDetectorPlayerEventListener fastRewindEventListener;

    //用于快进播放的事件
    private IDetectorPlayerEventListener fastForwardEventListener;

    //用于隐藏底部tips
    private IDetectorPlayerEventListener hideTipsViewEventListener;

    /**
     * Created here but only started by start(), so its looper exists only after that call.
     */
    private HandlerThread mThread;

    public DetectorPlayerEventBus() {
        InspectLog.i(TAG, "DetectorPlayerEventBus create");
        this.mThread = new HandlerThread("TVMediaPlayerEventBusThread");
    }

    public void start() {
        // The thread must be started before its looper is requested; getLooper waits until the
        // started thread has prepared it.
        this.mThread.start();
        threadHandler = new Handler(this.mThread.getLooper());
        mUiHandler = new Handler(AppUtils.getApplication().getMainLooper());
    }

    /**
     * Default priority and no result callback; see the four-argument overload.
     */
    public synchronized void addEventListener(final String eventName, final IDetectorPlayerEventListener listener) {
        addEventListener(eventName, DetectorPlayerConstants.EventPriority.EVENT_PRIORITY_DEFAULT, listener, null);
    }

    public synchronized void addEventListener(final String eventName, final IDetectorPlayerEventListener listener, final IAddEventCallBack callBack) {
        addEventListener(eventName, DetectorPlayerConstants.EventPriority.EVENT_PRIORITY_DEFAULT, listener, callBack);
    }

    /**
     * 订阅监听事件
     *
     * @param eventName 监听的消息
     * @param callBack  订阅事件结果回调
     */
    public synchronized void addEventListener(final String eventName, final DetectorPlayerConstants.EventPriority priority,
                                              final IDetectorPlayerEventListener listener, final IAddEventCallBack callBack) {
        // Invalid input is rejected before anything is posted, so no callback fires for it.
        if (TextUtils.isEmpty(eventName) || listener == null) {
            InspectLog.e(TAG, "addEventListener fail check name and listener,eventName:" + eventName + " listener:" + listener);
            return;
        }

        // The registry changes later on the main thread, so this method returns before the
        // subscription exists, and the callback runs on the main thread.
        mUiHandler.post(new Runnable() {
            @Override
            public synchronized void run() {
                // Builds one empty map per priority on first use; after destroy() has set the list
                // to null, the next add rebuilds it.
                if (DetectorPlayerEventBus.this.mEventMapList == null) {
                    DetectorPlayerEventBus.this.mEventMapList = new ArrayList<>();
                    for (int i = 0; i < DetectorPlayerConstants.EventPriority.values().length; i++) {
                        DetectorPlayerEventBus.this.mEventMapList.add(new LinkedHashMap<>());
                    }
                }
                InspectLog.i(TAG, "add " + eventName + " Subscriber " + listener + " time:" + System.currentTimeMillis());
                // For example, a priority with ordinal 2 and the name "completion" reads the set
                // at index 2; a name not yet present yields a new empty set, which is stored
                // further down.
                LinkedHashSet<EventSubscriber> linkedHashSet = DetectorPlayerEventBus.this.mEventMapList.get(priority.ordinal()).get(eventName);
                if (linkedHashSet == null) {
                    linkedHashSet = new LinkedHashSet<EventSubscriber>();
                }
                // Duplicates are found by reference only, within this priority and name; the same
                // listener under another priority or name is accepted as a separate subscriber.
                for (final EventSubscriber eventSubscriber : linkedHashSet) {
                    if (eventSubscriber.listener == listener) {
                        InspectLog.e(TAG, "repeat  eventSubscriber " + listener);
                        if (callBack != null) {
                            // A repeated subscription reports code -2 with a null key, so that
                            // result can never match a subscriber for removal.
                            callBack.onFinish(new AddEventResult(AddEventResult.ADD_EVENT_RESULT_CODE_REPEAT_SUB, null));
                        }
                        return;
                    }
                }
                // Each accepted subscription gets a random UUID key; passing this result to
                // removeEventListener(AddEventResult) removes exactly this entry.
                final EventSubscriber eventSubscriber = new EventSubscriber(listener, new AddEventResult(AddEventResult.ADD_EVENT_RESULT_CODE_SUCC, UUID.randomUUID().toString()), eventName);
                linkedHashSet.add(eventSubscriber);
                // The put is needed for a newly created set; for an existing set it stores the
                // same reference again.
                DetectorPlayerEventBus.this.mEventMapList.get(priority.ordinal()).put(eventName, linkedHashSet);
                if (callBack != null) {
                    callBack.onFinish(eventSubscriber.result);
                }
            }
        });
    }

    /**
     * 注册快退事件监听
     *
     * @param listener
     */
    public void addFastRewindEventListener(final IDetectorPlayerEventListener listener) {
        // Only one fast-rewind listener is kept; a later call replaces it and null clears it.
        this.fastRewindEventListener = listener;
    }

    /**
     * 注册快进事件监听
     *
     * @param listener
     */
    public void addFastForwardEventListener(final IDetectorPlayerEventListener listener) {
        // Single slot as well; a later call replaces the previous fast-forward listener.
        this.fastForwardEventListener = listener;
    }

    /**
     * 通知快进事件处理
     *
     * @param event
     * @return 是否触发快进
     */
    public boolean postFastForwardEvent(DetectorPlayerEvent event) {
        // Unlike postEvent, this calls the listener directly on the caller's thread and bypasses
        // the registry and handlers; the return value tells whether a listener was set.
        if (fastForwardEventListener != null) {
            InspectLog.i(TAG, "call fastForwardEventListener :" + fastForwardEventListener);
            fastForwardEventListener.onEvent(event);
            return true;
        }
        return false;
    }

    /**
     * Same direct single-slot dispatch as postFastForwardEvent, using the rewind listener.
     */
    public boolean postFastRewindEvent(DetectorPlayerEvent event) {
        if (fastRewindEventListener != null) {
            InspectLog.i(TAG, "call fastRewindEventListener :" + fastRewindEventListener);
            fastRewindEventListener.onEvent(event);
            return true;
        }
        return false;
    }

    /**
     * 批量订阅监听事件
     *
     * @param eventNames 监听的消息列表
     * @param listener
     */
    public synchronized void addBatchEventListener(final ArrayList<String> eventNames, final IDetectorPlayerEventListener listener) {
        // Default priority and no callback.
        addBatchEventListener(eventNames, DetectorPlayerConstants.EventPriority.EVENT_PRIORITY_DEFAULT, listener, null);
    }


    public synchronized void addBatchEventListener(final ArrayList<String> eventNames, final DetectorPlayerConstants.EventPriority priority, final IDetectorPlayerEventListener listener, final IAddEventCallBack callBack) {
        // A null or empty name list, or a null listener, is rejected before anything is posted.
        if (eventNames == null || eventNames.isEmpty() || listener == null) {
            InspectLog.e(TAG, "addEventListener fail check name and listener,eventNames:" + eventNames + " listener:" + listener);
            return;
        }

        mUiHandler.post(new Runnable() {
            @Override
            public synchronized void run() {
                if (DetectorPlayerEventBus.this.mEventMapList == null) {
                    DetectorPlayerEventBus.this.mEventMapList = new ArrayList<>();
                    for (int i = 0; i < DetectorPlayerConstants.EventPriority.values().length; i++) {
                        DetectorPlayerEventBus.this.mEventMapList.add(new LinkedHashMap<>());
                    }
                }
                // Names are handled in list order, and each gets its own subscriber, its own key
                // and, when a callback is given, its own onFinish call.
                names:
                for (String eventName : eventNames) {
                    InspectLog.d(TAG, "add " + eventName + " Subscriber " + listener + " time:" + System.currentTimeMillis());
                    LinkedHashSet<EventSubscriber> linkedHashSet = DetectorPlayerEventBus.this.mEventMapList.get(priority.ordinal()).get(eventName);
                    if (linkedHashSet == null) {
                        linkedHashSet = new LinkedHashSet<EventSubscriber>();
                    }
                    for (final EventSubscriber eventSubscriber : linkedHashSet) {
                        if (eventSubscriber.listener == listener) {
                            InspectLog.e(TAG, "repeat  eventSubscriber " + listener);
                            if (callBack != null) {
                                callBack.onFinish(new AddEventResult(AddEventResult.ADD_EVENT_RESULT_CODE_REPEAT_SUB, null));
                            }
                            // Only this name is skipped. For example, if the listener already
                            // holds the second of three names, the first and third are
                            // subscribed, and the callback reports a repeat for the second.
                            continue names;
                        }
                    }
                    final EventSubscriber eventSubscriber = new EventSubscriber(listener, new AddEventResult(AddEventResult.ADD_EVENT_RESULT_CODE_SUCC, UUID.randomUUID().toString()), eventName);
                    linkedHashSet.add(eventSubscriber);
                    DetectorPlayerEventBus.this.mEventMapList.get(priority.ordinal()).put(eventName, linkedHashSet);
                    if (callBack != null) {
                        callBack.onFinish(eventSubscriber.result);
                    }
                }
            }
        });


    }


    /**
     * Runs only from the posted removal runnables, so it works on the main thread. With a result,
     * it removes the one subscriber whose key matches. With a listener and an empty name, it
     * removes that listener from every event in every priority. With a listener and a name, it
     * removes the listener's entry under that name in the first priority, by ordinal, that holds
     * it.
     */
    private synchronized void removeEventListenerByResultOrListener(AddEventResult result, IDetectorPlayerEventListener listener, String eventName) {
        if (this.mEventMapList != null) {
            for (int i = 0; i < DetectorPlayerConstants.EventPriority.values().length; i++) {
                LinkedHashMap<String, LinkedHashSet<EventSubscriber>> eventMaps = this.mEventMapList.get(i);
                // Loops over a copy of the map's entries, and below over a clone of each set, so
                // removing from the live sets does not disturb the iteration.
                Iterator<Map.Entry<String, LinkedHashSet<EventSubscriber>>> iterator = new LinkedHashMap<>(eventMaps).entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, LinkedHashSet<EventSubscriber>> entry = iterator.next();
                    LinkedHashSet<EventSubscriber> linkedHashSet = entry.getValue();
                    LinkedHashSet<EventSubscriber> clonedSet = (LinkedHashSet<EventSubscriber>) linkedHashSet.clone();
                    if (result != null) {
                        for (EventSubscriber eventSubscriber : clonedSet) {
                            // Subscriber keys are always UUID strings, so a repeat result whose
                            // key is null matches nothing and nothing is removed.
                            if (eventSubscriber.result.subscriberKey.equals(result.subscriberKey)) {
                                InspectLog.d(TAG, result.subscriberKey + " removed");
                                LinkedHashMap<String, LinkedHashSet<EventSubscriber>> linkedHashMap = this.mEventMapList.get(i);
                                if (linkedHashMap != null) {
                                    LinkedHashSet<EventSubscriber> subscribers = linkedHashMap.get(eventSubscriber.eventName);
                                    if (subscribers != null) {
                                        subscribers.remove(eventSubscriber);
                                    }
                                }
                                return;
                            }
                        }
                        // When a result is given, the listener and name arguments are ignored.
                        continue;
                    }
                    // With an empty name, every matching entry across all events is removed, and
                    // there is no early return.
                    if (TextUtils.isEmpty(eventName)) {
                        if (listener != null) {
                            for (EventSubscriber eventSubscriber : clonedSet) {
                                if (eventSubscriber != null) {
                                    if (eventSubscriber.listener != null) {
                                        if (eventSubscriber.listener.equals(listener)) {
                                            InspectLog.d(TAG, eventSubscriber.eventName + " remove " + listener + " time:" + System.currentTimeMillis());
                                            LinkedHashMap<String, LinkedHashSet<EventSubscriber>> linkedHashMap = this.mEventMapList.get(i);
                                            if (linkedHashMap != null) {
                                                LinkedHashSet<EventSubscriber> subscribers = linkedHashMap.get(eventSubscriber.eventName);
                                                if (subscribers != null) {
                                                    subscribers.remove(eventSubscriber);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    // The named set is looked up directly, so each entry of this map repeats the
                    // same check; the first match removes one subscriber and ends the search.
                    LinkedHashSet<EventSubscriber> namedSubscribers = eventMaps.get(eventName);
                    if (namedSubscribers == null) {
                        continue;
                    }
                    // Iterating the live set is acceptable here because the loop returns right
                    // after the removal.
                    for (final EventSubscriber eventSubscriber : namedSubscribers) {
                        if (eventSubscriber.listener.equals(listener)) {
                            InspectLog.d(TAG, eventName + " removed,time:" + System.currentTimeMillis());
                            LinkedHashMap<String, LinkedHashSet<EventSubscriber>> linkedHashMap = this.mEventMapList.get(i);
                            if (linkedHashMap != null) {
                                LinkedHashSet<EventSubscriber> subscribers = linkedHashMap.get(eventName);
                                if (subscribers != null) {
                                    subscribers.remove(eventSubscriber);
                                }
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removal is posted like an addition, so it takes effect after any add posted earlier; a null
     * result is only logged, on the main thread.
     */
    public synchronized void removeEventListener(final AddEventResult result) {
        mUiHandler.post(new Runnable() {
            @Override
            public synchronized void run() {
                if (result == null) {
                    InspectLog.e(TAG, "removeEventListener fail,AddEventResult is null");
                    return;
                }
                removeEventListenerByResultOrListener(result, null, null);
            }
        });
    }

    /**
     * Removes the listener's first subscription to eventName; an empty eventName falls back to
     * removing it from every event.
     */
    public synchronized void removeEventListener(final IDetectorPlayerEventListener listener, final String eventName) {
        mUiHandler.post(new Runnable() {
            @Override
            public synchronized void run() {
                if (listener == null) {
                    InspectLog.e(TAG, "removeEventListener fail,listener is null");
                    return;
                }
                removeEventListenerByResultOrListener(null, listener, eventName);
            }
        });
    }

    /**
     * Removes the listener from every event name in every priority.
     */
    public synchronized void removeEventListener(final IDetectorPlayerEventListener listener) {
        mUiHandler.post(new Runnable() {
            @Override
            public synchronized void run() {
                if (listener == null) {
                    InspectLog.e(TAG, "removeEventListener fail,listener is null");
                    return;
                }
                removeEventListenerByResultOrListener(null, listener, null);
            }
        });
    }

    /**
     * Returns true as soon as the work is posted; whether anyone received the event is not
     * reported back.
     */
    private boolean callEventSubscriber(final DetectorPlayerEvent event,
                                        final boolean isAsync) {
        InspectLog.i(TAG, "callEventSubscriber " + event.getEvent() + " isAsync:" + isAsync + " time:" + System.currentTimeMillis());
        // Lookup runs on the main thread after earlier posted registrations, so a subscriber added
        // just before the post still receives the event.
        mUiHandler.post(new Runnable() {
            @Override
            public synchronized void run() {
                InspectLog.i(TAG, "in event mThread check event:" + event.getEvent() + ",time:" + System.currentTimeMillis());
                if (DetectorPlayerEventBus.this.mEventMapList != null) {
                    LinkedHashSet<CallEventObject> callEventObjects = new LinkedHashSet<CallEventObject>();
                    // Priorities are visited in ordinal order, and within each priority
                    // subscribers are visited in subscription order. For example, with one
                    // subscriber at ordinal 0 and two at ordinal 1, the ordinal-0 subscriber is
                    // served first.
                    for (LinkedHashMap<String, LinkedHashSet<EventSubscriber>> eventMap : DetectorPlayerEventBus.this.mEventMapList) {
                        LinkedHashSet<EventSubscriber> subscribers = eventMap.get(event
                                .getEvent());
                        if (subscribers != null) {
                            for (EventSubscriber eventSubscriber : subscribers) {
                                // Asynchronous posts only collect subscribers here; synchronous
                                // posts call onEvent at once on the main thread.
                                if (isAsync) {
                                    callEventObjects.add(new CallEventObject(eventSubscriber, event));
                                } else {
                                    InspectLog.d(TAG, "onEvent:" + event.getEvent() + " " + eventSubscriber.listener + " event type:" + event.getEventType());
                                    final IDetectorPlayerEventListener.EventResult eventResult = eventSubscriber.listener.onEvent(event);
                                    // 顺序事件（类型 1）被阻塞时，后续订阅者不再收到
                                    if (event.getEventType() == DetectorPlayerConstants.EventType.SEQUENCE && eventResult != null && eventResult.isBlock) {
                                        InspectLog.i(TAG, "this SEQUENCE event is block");
                                        // The return skips all later subscribers, including those
                                        // in later priorities.
                                        return;
                                    }

                                }
                            }
                        }
                    }
                    // Only asynchronous posts fill this set. The set is handed over whole, so a
                    // subscriber removed after this point still gets this event.
                    if (!callEventObjects.isEmpty()) {
                        InspectLog.i(TAG, "callEventSubscriber event:" + event.getEvent() + " find end,size:"
                                + callEventObjects.size()
                                + " time:" + System.currentTimeMillis());
                        if (threadHandler != null) {
                            InspectLog.i(TAG, "post mSyncEventCallRunnable:" + event.getEvent() + " time:" + System.currentTimeMillis());
                            final SyncEventCallRunnable mSyncEventCallRunnable = new SyncEventCallRunnable(callEventObjects, event);
                            // Batches from successive asynchronous posts run on mThread one after
                            // another, in the order they were posted.
                            threadHandler.post(mSyncEventCallRunnable);
                        }
                    } else {
                        InspectLog.i(TAG, "sync.no register this event:" + event.getEvent());
                    }
                } else {
                    InspectLog.e(TAG, "callEventSubscriber event:" + event.getEvent() + " fail,mEventMapList is empty");
                }
            }
        });


        return true;
    }

    /**
     * 订阅者的结果
     */
    private static class AddEventResult {

        /**
         * Result codes: 0 for a new subscription, -2 when the same listener already holds that
         * name at that priority.
         */
        public static final int ADD_EVENT_RESULT_CODE_SUCC = 0;
        public static final int ADD_EVENT_RESULT_CODE_REPEAT_SUB = -2;

        public int code; //返回值 成功为0 失败为 非0
        public String subscriberKey; //订阅者唯一key 用来关联和反注册订阅者

        public AddEventResult(int code, String subscriberKey) {
            this.code = code;
            this.subscriberKey = subscriberKey;
        }
    }

    /**
     * One registry entry: the listener, the result handed back at subscription (its key identifies
     * the entry for removal), and the event name it was stored under. It does not override equals,
     * so set membership and removal go by object identity.
     */
    private static class EventSubscriber {
        public IDetectorPlayerEventListener listener; // 监听器
        public AddEventResult result; // 订阅者的结果
        public String eventName; //订阅的事件名

        public EventSubscriber(IDetectorPlayerEventListener listener, AddEventResult result, String eventName) {
            this.listener = listener;
            this.result = result;
            this.eventName = eventName;
        }

    }

    /**
     * 订阅者回调结果
     */
    public interface IAddEventCallBack {
        /**
         * Called on the main thread with either the success result or the repeat result.
         */
        void onFinish(AddEventResult result);
    }

    /**
     * 通知事件的状态
     */
    public void notifyStateChange(final String eventName, Object... objects) {
        // The factory gives type 1 for keyEvent and completion and type 0 otherwise; an empty name
        // makes it return null, and then nothing is posted.
        final DetectorPlayerEvent e = DetectorEventFactory.createEventProduct(eventName);
        // A null array adds no sources, while a null element inside the array is still added as a
        // source.
        if (objects != null) {
            for (Object obj : objects) {
                if (e != null) {
                    e.addSource(obj);
                }
            }
        }
        if (e != null) {
            postEvent(e);
        }
    }

    /**
     * 发送同步事件
     *
     * @param event
     * @return 总是返回 true
     */
    public synchronized boolean postEvent(final DetectorPlayerEvent event) {
        // Synchronous delivery: onEvent runs on the main thread, and a blocking result on a type 1
        // event stops the remaining subscribers.
        return callEventSubscriber(event, false);
    }

    /**
     * 发送异步事件
     *
     * @param event
     */
    public synchronized boolean postAsyncEvent(final DetectorPlayerEvent event) {
        // Asynchronous delivery: onAsyncEvent runs on mThread for each subscriber found at the
        // time of the main-thread lookup.
        return callEventSubscriber(event, true);
    }

    /**
     * 销毁所有消息
     */
    public synchronized boolean destroy() {
        // Clearing is posted, so events and registrations posted before destroy are still handled.
        // Afterwards the registry stays null until the next add rebuilds it, and posts find no
        // subscribers.
        mUiHandler.post(new Runnable() {
            @Override
            public synchronized void run() {
                if (mEventMapList != null) {
                    for (LinkedHashMap<String, LinkedHashSet<EventSubscriber>> map : mEventMapList) {
                        for (LinkedHashSet<EventSubscriber> subscribers : map.values()) {
                            subscribers.clear();
                        }
                        map.clear();
                    }
                    mEventMapList.clear();
                    mEventMapList = null;
                }
                // Asynchronous batches already queued still run before the thread ends.
                mThread.quitSafely();
            }

        });

        return true;
    }

    /**
     * Pairs a subscriber with the event it must receive, as collected for one asynchronous batch.
     */
    private static class CallEventObject {
        public EventSubscriber eventSubscriber;
        public DetectorPlayerEvent detectorPlayerEvent;

        public CallEventObject(EventSubscriber eventSubscriber, DetectorPlayerEvent detectorPlayerEvent) {
            this.eventSubscriber = eventSubscriber;
            this.detectorPlayerEvent = detectorPlayerEvent;
        }
    }

    private class CallEventSubscriberTask extends AsyncTask<Object, Object, Object> {
        private LinkedHashSet<CallEventObject> eventSubscriberTaskLink;
        private DetectorPlayerEvent detectorPlayerEvent;

        CallEventSubscriberTask(LinkedHashSet<CallEventObject> eventSubscriberTaskLink, DetectorPlayerEvent detectorPlayerEvent) {
            this.eventSubscriberTaskLink = eventSubscriberTaskLink;
            this.detectorPlayerEvent = detectorPlayerEvent;
        }

        @Override
        protected void onPreExecute() {
            InspectLog.i(TAG, "onPreExecute:" + detectorPlayerEvent.getEvent() + "  time:" + System.currentTimeMillis());
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            InspectLog.i(TAG, "doInBackground:" + detectorPlayerEvent.getEvent() + " time:" + System.currentTimeMillis());
            publishProgress();
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            InspectLog.i(TAG, "onProgressUpdate:" + detectorPlayerEvent.getEvent() + " time:" + System.currentTimeMillis());
            callSyncEvent(this.eventSubscriberTaskLink);
        }
    }

    /**
     * Runs on mThread for an asynchronous batch. It calls onAsyncEvent for each subscriber in the
     * collected order and logs how long each call took. It is synchronized on the bus, so
     * synchronized calls such as addEventListener from other threads wait while a batch runs.
     */
    private synchronized void callSyncEvent(LinkedHashSet<CallEventObject> eventSubscriberTaskLink) {
        // A null or empty batch only logs and returns.
        if (eventSubscriberTaskLink == null || eventSubscriberTaskLink.isEmpty()) {
            InspectLog.e(TAG, "callSyncEvent eventSubscriberTaskLink empty");
            return;
        }
        Iterator<CallEventObject> iterator = eventSubscriberTaskLink.iterator();
        // Only controls the final log line; it is set when a blocking result ended the loop early.
        boolean isEventSequence = false; // 顺序事件是否被阻塞
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            CallEventObject callEventObject = iterator.next();
            StringBuilder logInfo = new StringBuilder();
            logInfo.append("callSyncEvent ");
            logInfo.append(callEventObject.eventSubscriber.eventName);
            logInfo.append(" ");
            logInfo.append(callEventObject.eventSubscriber.listener);
            logInfo.append(" ");
            logInfo.append("event type:");
            logInfo.append(callEventObject.detectorPlayerEvent.getEventType());
            long timeStart = System.currentTimeMillis();
            InspectLog.i(TAG, logInfo.toString());
            final IDetectorPlayerEventListener.EventResult eventResult = callEventObject.eventSubscriber.listener.onAsyncEvent(callEventObject.detectorPlayerEvent);
            logInfo.append(" use time:");
            logInfo.append(System.currentTimeMillis() - timeStart);
            InspectLog.i(TAG, logInfo.toString());
            // For example, with three subscribers to completion (type 1), if the second returns a
            // result with isBlock true, the third is never called. For type 0 events, isBlock is
            // ignored.
            if (callEventObject.detectorPlayerEvent.getEventType() == DetectorPlayerConstants.EventType.SEQUENCE
                    && eventResult != null && eventResult.isBlock) {
                InspectLog.i(TAG, "this SEQUENCE event is block");
                isEventSequence = true;
                break;
            }

        }
        if (!isEventSequence) {
            InspectLog.i(TAG, "callSyncEvent call all event end time:" + System.currentTimeMillis());
        }
    }

    /**
     * Carries one asynchronous batch onto mThread and delivers it through callSyncEvent.
     */
    private class SyncEventCallRunnable implements Runnable {
        private LinkedHashSet<CallEventObject> eventSubscriberTaskLink;
        private DetectorPlayerEvent detectorPlayerEvent;

        SyncEventCallRunnable(LinkedHashSet<CallEventObject> eventSubscriberTaskLink, DetectorPlayerEvent detectorPlayerEvent) {
            this.eventSubscriberTaskLink = eventSubscriberTaskLink;
            this.detectorPlayerEvent = detectorPlayerEvent;
        }

        @Override
        public void run() {
            InspectLog.i(TAG, "SyncEventCallRunnable detectorPlayerEvent:" + detectorPlayerEvent.getEvent() + " time:" + System.currentTimeMillis());
            callSyncEvent(this.eventSubscriberTaskLink);
        }
    }

}
