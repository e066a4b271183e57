/*
 * Stand-in for the host app's sign-in and payment pages, which are not rebuilt: the user is never
 * signed in and has never paid, so UHD definitions need both, and the start calls only log.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.app.Activity;

public class AppH5Proxy {
    private static final AppH5Proxy sInstance = new AppH5Proxy();

    public static AppH5Proxy getInstance() {
        return sInstance;
    }

    public boolean isUhdDefNeedLogin() {
        return true;
    }

    public boolean isUhdDefNeedVip() {
        return true;
    }

    public void startLoginForUhdDefinition(Activity activity) {
        TvLog.i("AppH5Proxy", "host sign-in page not available: " + activity);
    }

    public void startPayForUhdDefinition(Activity activity) {
        TvLog.i("AppH5Proxy", "host payment page not available: " + activity);
    }
}
