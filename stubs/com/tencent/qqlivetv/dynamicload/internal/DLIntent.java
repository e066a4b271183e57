/*
 * Stand-in for the host app's plug-in framework: an Intent that names a plug-in activity by class.
 * Here the plug-in's activities are this app's own, so it resolves to a plain component.
 */
package com.tencent.qqlivetv.dynamicload.internal;

import android.content.Context;
import android.content.Intent;

public class DLIntent extends Intent {
    private String mPluginPackage;
    private Class<?> mPluginClass;

    public void setPluginPackage(String pluginPackage) {
        mPluginPackage = pluginPackage;
    }

    public void setPluginClass(Class<?> pluginClass) {
        mPluginClass = pluginClass;
    }

    public Intent toComponent(Context context) {
        setClassName(mPluginPackage != null ? mPluginPackage : context.getPackageName(), mPluginClass.getName());
        return this;
    }
}
