/*
 * Stand-in for the player SDK of the host app: what to play by vid, with the play type and the
 * configuration, request and ad parameters that go with the request.
 */
package com.tencent.qqlive.tvkplayer.api;

import java.util.HashMap;
import java.util.Map;

public class TVKPlayerVideoInfo {
    private String mVid;
    private int mPlayType;
    private final Map<String, String> mConfigMap = new HashMap<>();
    private final Map<String, String> mExtraRequestParamsMap = new HashMap<>();
    private final Map<String, String> mAdParamsMap = new HashMap<>();

    public String getVid() {
        return mVid;
    }

    public void setVid(String vid) {
        mVid = vid;
    }

    public void setPlayType(int playType) {
        mPlayType = playType;
    }

    public void addConfigMap(String key, String value) {
        mConfigMap.put(key, value);
    }

    public void addExtraRequestParamsMap(String key, String value) {
        mExtraRequestParamsMap.put(key, value);
    }

    public void addAdParamsMap(Map<String, String> params) {
        mAdParamsMap.putAll(params);
    }
}
