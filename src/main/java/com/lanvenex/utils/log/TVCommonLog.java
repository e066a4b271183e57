/*
 * The common log's switch: debug output is on in debuggable builds.
 */
package com.lanvenex.utils.log;

import android.content.pm.ApplicationInfo;

import com.lanvenex.video.logic.ApplicationConfig;

public class TVCommonLog {
    public static boolean isDebug() {
        return ApplicationConfig.getApplication() != null
                && (ApplicationConfig.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
