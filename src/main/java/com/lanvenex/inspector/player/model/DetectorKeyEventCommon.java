/*
 * Turns Android key events into named events on a DetectorPlayerEventBus and registers listeners
 * under the same names. A name is "keyEvent" followed by the key code and the action, so
 * registering and posting must both build it with getKeyEventName. Before posting, post maps
 * alternative keys, such as media play or the centre D-pad key, onto a canonical code from
 * KEY_CODE_ARRAY. For seek keys it also sends fast-forward or rewind events. The remaining helpers
 * classify keys as consumed or never shielded.
 */
package com.lanvenex.inspector.player.model;

import android.view.KeyEvent;

import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEvent;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;
import com.lanvenex.inspector.player.eventbus.IDetectorPlayerEventListener;
import com.lanvenex.inspector.utils.InspectLog;

public class DetectorKeyEventCommon {

    /**
     * Index i here is the target for every code in row i of KEY_CODE_COMPATIBLE_ARRAY, so both
     * arrays must keep the same length and order.
     */
    public static int[] KEY_CODE_ARRAY =
            {
                    KeyEvent.KEYCODE_MENU,//0
                    KeyEvent.KEYCODE_BACK,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_DOWN,
            };
    /**
     * keycode兼容通道(每行的keycode映射为KEY_CODE_ARRAY中同位置的keycode)
     *
     */
    public static int[][] KEY_CODE_COMPATIBLE_ARRAY =
            {
                    {},//0
                    {KeyEvent.KEYCODE_BACK,KeyEvent.KEYCODE_BACKSLASH},
                    {KeyEvent.KEYCODE_MEDIA_PLAY,KeyEvent.KEYCODE_MEDIA_PAUSE,KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,KeyEvent.KEYCODE_DPAD_CENTER},
                    {},
                    {},
                    {},
                    {},
            };
    /**
     * isConsumeKeyEvent returns false for these keys.
     */
    public static int[] NOT_COST_KEY_CODE_ARRAY = new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACKSLASH, KeyEvent.KEYCODE_ESCAPE,
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP};

    /**
     * post checks these seek key sets before the general key posting.
     */
    public static int[] FAST_REWIND_KEY_CODES = new int[] {KeyEvent.KEYCODE_DPAD_LEFT , KeyEvent.KEYCODE_MEDIA_REWIND};
    public static int[] FAST_FORWARD_KEY_CODES = new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_FORWARD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD};


    /**
     * 添加按键事件监听
     * @param eventBus
     * @param keyCode
     * @param keyAction
     * @param callback
     */
    public static void addKeyPlayerEvent(DetectorPlayerEventBus eventBus, int keyCode, int keyAction,
                                         IDetectorPlayerEventListener callback) {
        // Listeners are keyed by name alone, so a listener added for ACTION_DOWN does not receive
        // ACTION_UP for the same key.
        String eventName = getKeyEventName(keyCode, keyAction);
        eventBus.addEventListener(eventName, callback);

    }

    /**
     * 添加按键事件监听
     * @param eventBus
     * @param keyCode
     * @param keyAction
     * @param callback
     */
    public static void addKeyPlayerEvent(DetectorPlayerEventBus eventBus, int keyCode, int keyAction,
                                         IDetectorPlayerEventListener callback, DetectorPlayerEventBus.IAddEventCallBack evtCallback) {
        String eventName = getKeyEventName(keyCode, keyAction);
        // Same as the overload above, but also passes evtCallback through to the bus.
        eventBus.addEventListener(eventName, callback, evtCallback);
    }

    /**
     * 移除按键事件的监听
     * @param callback
     */
    public static void removeKeyPlayerListener(DetectorPlayerEventBus eventBus, int keyCode, int keyAction,
                                               IDetectorPlayerEventListener callback) {
        String eventName = getKeyEventName(keyCode, keyAction);
        // The key code and action must match those used when adding, because the name is rebuilt
        // from them.
        eventBus.removeEventListener(callback, eventName);
    }

    public static void post(DetectorPlayerEventBus eventBus, DetectorPlayerEvent event, KeyEvent keyEvent){
        // A null event or key event is logged and dropped, and nothing is posted.
        if (event == null || keyEvent == null) {
            InspectLog.e("TVMediaPlayerKeyEventCommon", "post para error");
            return;
        }

        int want_code = keyEvent.getKeyCode();
        // The loop keeps running after a match and does not return, so a seek key also goes on to
        // the normal key posting below.
        for (int i = 0; i < FAST_FORWARD_KEY_CODES.length; i++) {
            if (FAST_FORWARD_KEY_CODES[i] == want_code) {
                InspectLog.i("TVMediaPlayerKeyEventCommon", "call forward");
                // The same event object is renamed before each post, so afterwards it carries the
                // name from the last setEvent.
                event.setEvent(DetectorPlayerConstants.EventName.KEY_EVENT_FORWARD);
                eventBus.postFastForwardEvent(event);
            }
        }

        for (int i = 0; i < FAST_REWIND_KEY_CODES.length; i++) {
            if (FAST_REWIND_KEY_CODES[i] == want_code) {
                InspectLog.i("TVMediaPlayerKeyEventCommon", "call rewind");
                event.setEvent(DetectorPlayerConstants.EventName.KEY_EVENT_REWIND);
                eventBus.postFastRewindEvent(event);
            }
        }
        int realCode = keyEvent.getKeyCode();
        InspectLog.i("TVMediaPlayer", "want postKeycode:"+realCode);
        // Rows are scanned in order, and the first row containing the code wins. Row 1 lists back
        // itself, which maps to back and leaves realCode unchanged, so the scan continues past it.
        for(int i = 0; i<KEY_CODE_COMPATIBLE_ARRAY.length; i++) {
            if (KEY_CODE_COMPATIBLE_ARRAY[i].length > 0) {
                for (int j = 0; j < KEY_CODE_COMPATIBLE_ARRAY[i].length; j++) {
                    if (keyEvent.getKeyCode() == KEY_CODE_COMPATIBLE_ARRAY[i][j]) {
                        realCode = KEY_CODE_ARRAY[i];
                        break;
                    }
                }
                // If realCode differs from the original, a mapping was found and the outer scan
                // stops.
                if (realCode != keyEvent.getKeyCode()) {
                    break;
                }
            }
        }
        InspectLog.i("TVMediaPlayer", "real postKeycode:" + realCode);
        // Example: KEYCODE_MEDIA_PLAY_PAUSE with ACTION_DOWN maps to KEYCODE_ENTER (66) and posts
        // the name "keyEvent660".
        event.setEvent(getKeyEventName(realCode, keyEvent.getAction()));
        eventBus.postEvent(event);
    }

    /**
     * name eventType+""+keycode+action
     *
     */
    public static String getKeyEventName(int keyCode, int keyAction) {
        return DetectorPlayerConstants.getKeyEventName(keyCode, keyAction);
    }

    /*
     * NOT_COST_KEY_CODE_ARRAY中的按键不消费
     */
    public static boolean isConsumeKeyEvent(int keyCode) {
        // Linear search that returns false for back, backslash, escape and the volume keys, and
        // true for every other key.
        if (NOT_COST_KEY_CODE_ARRAY.length > 0) {
            for (int i = 0; i < NOT_COST_KEY_CODE_ARRAY.length; i++) {
                if (keyCode == NOT_COST_KEY_CODE_ARRAY[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 不屏蔽数字键KEYCODE_0~KEYCODE_9、KEYCODE_SEARCH、KEYCODE_TV_INPUT
     */
    public static boolean isNoShieldKey(int keyCode) {
        // The digits 0 to 9 form one contiguous range of Android key codes, so a single bounds
        // check covers all ten.
        return (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) || keyCode == KeyEvent.KEYCODE_SEARCH
                || keyCode == KeyEvent.KEYCODE_TV_INPUT;
    }

}
