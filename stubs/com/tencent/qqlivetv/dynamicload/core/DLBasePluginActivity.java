/*
 * Stand-in for the host app's plug-in framework: the base of a plug-in's activities. Here the
 * plug-in's activities run as real activities of this app, so mContext is the activity itself.
 */
package com.tencent.qqlivetv.dynamicload.core;

import android.app.Activity;
import android.content.Intent;

import com.tencent.qqlivetv.dynamicload.internal.DLIntent;
import com.tencent.qqlivetv.dynamicload.internal.DLPluginManager;

public class DLBasePluginActivity extends Activity {
    protected Activity mContext = this;

    public void setPluginResult(int resultCode) {
        setResult(resultCode);
    }

    public void setPluginResult(int resultCode, Intent data) {
        setResult(resultCode, data);
    }

    public void startPluginActivity(DLIntent intent) {
        DLPluginManager.getInstance().startPluginActivity(this, intent);
    }

    public void startPluginActivityForResult(DLIntent intent, int requestCode) {
        startActivityForResult(intent.toComponent(this), requestCode);
    }
}
