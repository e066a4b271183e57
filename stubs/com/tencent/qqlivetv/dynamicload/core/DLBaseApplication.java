/*
 * Stand-in for the host app's plug-in framework: the application base class that the host hands
 * to a plug-in. Here it is a plain Application, kept so that the other stand-ins reach the app.
 */
package com.tencent.qqlivetv.dynamicload.core;

import android.app.Application;

public class DLBaseApplication extends Application {
    static Application sApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    public static Application getHostApplication() {
        return sApplication;
    }
}
