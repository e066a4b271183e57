/*
 * Stand-in for the player SDK of the host app: the viewer a video is opened for (the uin and
 * login cookie the SDK would send; this stand-in only keeps them).
 */
package com.tencent.qqlive.tvkplayer.api;

public class TVKUserInfo {
    private final String mUin;
    private final String mLoginCookie;

    public TVKUserInfo() {
        this("", "");
    }

    public TVKUserInfo(String uin, String loginCookie) {
        mUin = uin;
        mLoginCookie = loginCookie;
    }
}
