/*
 * Defines one string key per StartPlayParam field, each made of the start_param_ prefix followed
 * by that field's name in snake_case.
 */
package com.lanvenex.inspector.player.model;

/**
 * 测试播放传递的参数
 * */
public class StartPlayParamConstant {
    public static final String PLAY_PARAM_TITLE = "start_param_title";
    public static final String PLAY_PARAM_URL = "start_param_url";
    public static final String PLAY_PARAM_CID = "start_param_cid";
    public static final String PLAY_PARAM_VID = "start_param_vid";
    public static final String PLAY_PARAM_DEF = "start_param_definition";
    public static final String PLAY_PARAM_TYPE = "start_param_type";
    public static final String PLAY_PARAM_CONTROLS = "start_param_controls";
    /**
     * Some constant names are shortened: PLAY_PARAM_DEF maps to definition, PLAY_PARAM_PLAYER_TYPE
     * to enforcePlayerType and PLAY_PARAM_FORMAT to enforceFormat. Match keys by their string
     * values, not by the constant names.
     */
    public static final String PLAY_PARAM_PLAYER_TYPE = "start_param_enforce_player_type";
    public static final String PLAY_PARAM_PLAYER_SWITCH = "start_param_enable_player_switch";
    public static final String PLAY_PARAM_FORMAT = "start_param_enforce_format";
    public static final String PLAY_PARAM_DEF_SWITCH = "start_param_enable_def_switch";
    public static final String PLAY_PARAM_IS_DRM = "start_param_is_drm";
    public static final String PLAY_PARAM_IS_HDR = "start_param_is_hdr";
}
