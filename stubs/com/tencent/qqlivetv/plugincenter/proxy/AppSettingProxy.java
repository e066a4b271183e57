/*
 * Stand-in for the host app's settings proxy. The host holds these settings; here they live in the
 * "host_settings" preferences, which the host's part (the start, or a test) writes: the video
 * domain, GUID, Q-UA, cookie and each common-config entry under its own key. Nothing is fixed, so
 * the server addresses point wherever those settings say, e.g. at this machine.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.qqlivetv.dynamicload.core.DLBaseApplication;

public class AppSettingProxy {
    public static final String SETTINGS = "host_settings";
    private static final AppSettingProxy sInstance = new AppSettingProxy();

    public static AppSettingProxy getInstance() {
        return sInstance;
    }

    private String get(String key) {
        SharedPreferences settings = DLBaseApplication.getHostApplication()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return settings.getString(key, "");
    }

    public String getCommonConfig(String key) {
        return get(key);
    }

    public String getCommonCookieInSubProcess() {
        return get("cookie");
    }

    public String getGUID() {
        return get("guid");
    }

    public String getQUA() {
        return get("qua");
    }

    public String getVideoDomain() {
        return get("video_domain");
    }
}
