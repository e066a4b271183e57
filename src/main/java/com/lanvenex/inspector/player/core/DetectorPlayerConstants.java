/*
 * Holds the constants shared by the detector player: the event names used as keys on the event
 * bus, event types and priorities, and play-state codes. It also maps player and encode types from
 * int indexes to enums and display labels, and provides key-code helpers for deciding which keys
 * the player consumes.
 */
package com.lanvenex.inspector.player.core;

import android.view.KeyEvent;

public class DetectorPlayerConstants {
    static final String ADConfigPlayMode = "PLAY_STRATEGY";
    /**
     * Keys that isConsumeKeyEvent reports as not consumed, so views let them continue to default
     * handling.
     */
    private static int[] NOT_COST_KEY_CODE_ARRAY = {
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_BACKSLASH,
            KeyEvent.KEYCODE_ESCAPE,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP
    };

    interface PlayMode {
        String SHORT_VIDEO = "SHORT_VIDEO";
        String NO_RICHMEDIA = "NO_RICHMEDIA";
        String DISABLED = "DISABLED";
    }

    /**
     * Each value is a bus key; listeners subscribe by exact string, so renaming a value changes
     * which listeners receive the event.
     */
    public interface EventName {
        String GET_PLAY_URL = "getPlayUrl";
        String VIDEO_UPDATE = "videoUpdate";
        String VIDEOS_UPDATE = "videosUpdate";
        String STOP = "stop";
        String PLAY = "play";
        String PAUSE = "pause";
        String PREPARING = "preparing";
        String PREPARED = "prepared";
        String ERROR = "error";
        String VIDEOVIEW_FOCUS_CHANGED = "videoViewHFocusChanged";
        String ACTIVITY_PAUSE = "activityPause";
        String ACTIVITY_RESUME = "activityResume";
        String INIT = "init";
        String SHOW_TIPS = "showTips";
        String HIDE_TIPS = "hideTips";
        String SWITCH_DEF = "switchDefinition";
        String SWITCH_DEF_END = "switchDefinitionEnd";
        String SWITCH_DEF_INNER_START = "switchDefinitionInnerStar";
        String SWITCH_DEF_INNER_END = "switchDefinitionInnerEnd";
        String SWITCH_SECTION_START = "specialSectionStart";
        String SWITCH_SECTION_END = "specialSectionEnd";
        String RETRY_PLAY = "retryPlay";
        String RETRY_PLAYER_START = "retryPlayerStart";
        String RETRY_PLAYER_DONE = "retryPlayerDown";
        String OPEN_PLAY = "openPlay";
        String COMPLETION = "completion";
        String MENU_VIEW_OPEN = "menuViewOpen";
        String MENU_VIEW_CLOSE = "menuViewClose";
        String BACK_DIALOG_OPEN = "backDialogOpen";
        String BACK_DIALOG_CLOSE = "backDialogClose";
        String PAUSE_VIEW_OPEN = "pauseViewOpen";
        String PAUSE_VIEW_CLOSE = "pauseViewClose";
        String KEY_EVENT = "keyEvent";
        String KEY_EVENT_FORWARD = "keyEvent-forward";
        String KEY_EVENT_REWIND = "keyEvent-rewind";
        String STATUS_BAR_OPEN = "statusbarOpen";
        String STATUS_BAR_CLOSE = "statusbarClose";
        String VIDEO_SIZE_CHANGED = "videoSizeChanged";
        String SEEK_COMPLETE = "seekComplete";
        String VIDEOVIEW_REQUEST_FOCUS = "VIDEOVIEW_REQUEST_FOCUS";
        String LOADING = "loading";
        String START_BUFFER = "startBuffer";
        String END_BUFFER = "endBuffer";
        String SPEED_CONTROL_START = "speedControlStart";
        String SPEED_CONTROL_COMPLETE = "speedCControlComplete";
    }

    public interface EventType {
        int BROADCAST = 0x00;
        int SEQUENCE = 0x01;
    }

    /**
     * The codes are not contiguous, so compare states by constant and not by numeric order.
     */
    public interface PlayState {
        int UNKNOWN = -1;
        int PREPARING = 0x00;
        int PREPARED = 0x01;
        int STARTED = 0x02;
        int PAUSED = 0x03;
        int BUFFERING = 0x04;
        int STOPPED = 0x05;
        int ERROR = 0x67;
        int FINISHED = 0x66;
        int OPEN = 100;
    }

    public enum EventPriority {
        EVENT_PRIORITY_HIGH,
        EVENT_PRIORITY_DEFAULT
    }

    public enum PlayerType {
        none,//默认
        system_player,//系统播放器
        self_player,//自研播放器（硬解）
        self_softdec,//自研播放器（软解）
        ;

        /**
         * Clamps any out-of-range index to 0. For example, 2 gives self_player, while -1 or 7
         * gives none.
         */
        public static PlayerType typeOf(int value) {
            if (value < 0 || value >= PlayerType.values().length) {
                value = 0;
            }
            return PlayerType.values()[value];
        }
    }

    public enum EncodeType {
        h264, hevc,
        ;

        /**
         * Same clamping as PlayerType: 0 gives h264, 1 gives hevc, and 5 falls back to h264.
         */
        public static EncodeType typeOf(int value) {
            if (value < 0 || value >= EncodeType.values().length) {
                value = 0;
            }
            return EncodeType.values()[value];
        }
    }

    /**
     * Builds a display label through PlayerType.typeOf. Out-of-range codes are clamped first, so
     * vtype 9 gets the same label as none.
     */
    public static String getPlayerType(int vtype) {
        PlayerType type = PlayerType.typeOf(vtype);
        switch (type) {
            case none: {
                return "默认";
            }
            case system_player: {
                return "系统播放器";
            }
            case self_player: {
                return "自研播放器";
            }
            case self_softdec: {
                return "自研软解";
            }
        }
        return "未知类型";
    }

    /**
     * Out-of-range codes clamp to h264, so vtype 3 returns "H.264".
     */
    public static String getEncodeType(int vtype) {
        EncodeType type = EncodeType.typeOf(vtype);
        switch (type) {
            case h264: {
                return "H.264";
            }
            case hevc: {
                return "HEVC";
            }
        }
        return "未知类型";
    }

    /**
     * Joins the prefix, key code and action with no separator, in the order
     * DetectorKeyEventCommon uses. For example, KEYCODE_BACK (4) with ACTION_DOWN (0) gives
     * "keyEvent40".
     */
    public static String getKeyEventName(int keycode, int action) {
        return EventName.KEY_EVENT + String.valueOf(keycode) + String.valueOf(action);
    }

    /**
     * Returns false only for the five keys in NOT_COST_KEY_CODE_ARRAY and true for every other
     * code. The length check merely skips the loop for an empty array.
     */
    public static boolean isConsumeKeyEvent(int keycode) {
        if (NOT_COST_KEY_CODE_ARRAY.length > 0) {
            for (int value : NOT_COST_KEY_CODE_ARRAY) {
                if (keycode == value) {
                    return false;
                }
            }
        }
        return true;
    }

}
