/*
 * Holds the parameters for a test playback as a serializable value object whose public fields are
 * set directly and whose toString builds a one-line log description.
 */
package com.lanvenex.inspector.player.model;

import java.io.Serializable;

/**
 * 测试播放传递的参数
 * */
public class StartPlayParam implements Serializable {

    public static final String START_PLAY_PARAMS = "start_play_params";

    public String title;
    public String url;
    public String cid;
    public String vid;
    public String definition;
    public int type;
    public String controls;
    public int enforcePlayerType;
    public boolean enablePlayerSwitch;
    public int enforceFormat;
    public boolean enableDefSwitch;
    public boolean isDrm;
    public boolean isHdr;

    @Override
    public String toString() {
        return "title:" + title + ",url:" + url + ",cid:" + cid + ",vid:" + vid
                + ",definition:" + definition + ",controls:" + controls
                + ",enforce_player_type:" + enforcePlayerType
                + ",enable_player_switch:" + enablePlayerSwitch
                + ",enforce_format:" + enforceFormat
                + ",enable_def_switch:" + enableDefSwitch
                + ",is_drm:" + isDrm
                + ",is_hdr:" + isHdr;
    }
}
