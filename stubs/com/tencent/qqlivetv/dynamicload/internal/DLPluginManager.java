/*
 * Stand-in for the host app's plug-in framework: opens a plug-in activity for a context that is
 * not itself a plug-in activity.
 */
package com.tencent.qqlivetv.dynamicload.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class DLPluginManager {
    private static final DLPluginManager sInstance = new DLPluginManager();

    public static DLPluginManager getInstance() {
        return sInstance;
    }

    public void startPluginActivity(Context context, DLIntent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent.toComponent(context));
    }
}
