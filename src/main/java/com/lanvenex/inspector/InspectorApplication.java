/*
 * Application subclass that, on creation, keeps static references to itself and its application
 * context and registers PlaybackTask with GsonHelper under "playback". It then initializes
 * DetectorErrorTips. The static getters return null until onCreate has run.
 */
package com.lanvenex.inspector;

import android.app.Application;
import android.content.Context;

import com.lanvenex.inspector.player.model.DetectorErrorTips;
import com.lanvenex.inspector.task.specific.PlaybackTask;
import com.lanvenex.inspector.task.utils.GsonHelper;
import com.tencent.qqlivetv.dynamicload.core.DLBaseApplication;

public class InspectorApplication extends DLBaseApplication {
    private static Application mApplication;
    private static Context mContext;

    public static Application getApplication() {
        return mApplication;
    }

    public static Context getAppContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        mContext = getApplicationContext();

        GsonHelper.registerSubType(PlaybackTask.class, "playback");

        DetectorErrorTips.getInstance().init(mContext);
    }

}
