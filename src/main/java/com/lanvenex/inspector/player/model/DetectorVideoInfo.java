/*
 * Holds the TVK user and video info objects for a playback, along with title, definition and
 * progress fields that callers set through plain getters and setters. initPlayStates resets only
 * state, position and duration. The start offset, skip-end offset, definitions, titles and TVK
 * objects all keep their values through it.
 */
package com.lanvenex.inspector.player.model;

import com.tencent.qqlive.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.tvkplayer.api.TVKUserInfo;

public class DetectorVideoInfo {
    /**
     * These fields are package-private, so classes in this package can replace the objects
     * directly.
     */
    TVKUserInfo userInfo;
    TVKPlayerVideoInfo tvkPlayerVideoInfo;
    private String playMode;
    private DetectorDefinition defs;
    private int state;
    private String curDef;
    private long duration;
    private long currentPosition;

    /**
     * Start position and skip-end point, in milliseconds; both stay 0 until set.
     */
    private long startPositionMilsec = 0;
    private long skipEndMilsec = 0;

    public String title;
    public String secondTitle;
    public String autoControl;



    /**
     * Creates empty TVK objects, so with this constructor getUserInfo and getTvkPlayerVideoInfo do
     * not return null.
     */
    public DetectorVideoInfo() {
        userInfo = new TVKUserInfo();
        tvkPlayerVideoInfo = new TVKPlayerVideoInfo();
    }

    /**
     * Stores the given objects as passed, null included.
     */
    public DetectorVideoInfo(TVKUserInfo userInfo,TVKPlayerVideoInfo tvkPlayerVideoInfo ) {
        this.userInfo = userInfo;
        this.tvkPlayerVideoInfo = tvkPlayerVideoInfo;
    }

    public TVKUserInfo getUserInfo() {
        return userInfo;
    }

    public TVKPlayerVideoInfo getTvkPlayerVideoInfo() {
        return tvkPlayerVideoInfo;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSecondTitle() {
        return secondTitle;
    }

    public void setSecondTitle(String secondTitle) {
        this.secondTitle = secondTitle;
    }

    public String getAutoControl() {
        return autoControl;
    }

    public void setAutoControl(String autoControl) {
        this.autoControl = autoControl;
    }

    public String getCurrentDefinition() {
        return curDef;
    }

    public void setCurrentDefinition(String curDef) {
        this.curDef = curDef;
    }

    public DetectorDefinition getDefs() {
        return defs;
    }

    public void setDefs(DetectorDefinition defs) {
        this.defs = defs;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPlayMode() {
        return playMode;
    }

    public void setPlayMode(String playMode) {
        this.playMode = playMode;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getStartPositionMilsec() {
        return startPositionMilsec;
    }

    public void setStartPositionMilsec(long startPositionMilsec) {
        this.startPositionMilsec = startPositionMilsec;
    }

    public long getSkipEndMilsec() {
        return skipEndMilsec;
    }

    public void setSkipEndMilsec(long skipEndMilsec) {
        this.skipEndMilsec = skipEndMilsec;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * Returns the progress fields to 0 for a new playback while keeping the configured offsets.
     */
    public void initPlayStates() {
        this.state = 0;
        this.currentPosition = 0;
        this.duration = 0;
    }



}
