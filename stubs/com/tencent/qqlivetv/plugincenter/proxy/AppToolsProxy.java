/*
 * Stand-in for the host app's tools proxy: design-pixel scaling (a 1920-pixel-wide design mapped
 * onto the screen's width) and a key/value store kept in preferences, so that what is set is read
 * back.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.qqlivetv.dynamicload.core.DLBaseApplication;

public class AppToolsProxy {
    private static final float DESIGN_WIDTH = 1920f;
    private static final AppToolsProxy sInstance = new AppToolsProxy();

    public static AppToolsProxy getInstance() {
        return sInstance;
    }

    public int designpx2px(float designPx) {
        int width = DLBaseApplication.getHostApplication().getResources().getDisplayMetrics().widthPixels;
        return Math.round(designPx * width / DESIGN_WIDTH);
    }

    private SharedPreferences store() {
        return DLBaseApplication.getHostApplication().getSharedPreferences("host_values", Context.MODE_PRIVATE);
    }

    public Object getValueForKey(String key, Class<?> type, Object defaultValue) {
        SharedPreferences store = store();
        if (!store.contains(key)) {
            return defaultValue;
        }
        if (type == Boolean.class) {
            return store.getBoolean(key, false);
        }
        if (type == Integer.class) {
            return store.getInt(key, 0);
        }
        return store.getString(key, null);
    }

    public void setValueForKey(String key, Class<?> type, Object value) {
        SharedPreferences.Editor editor = store().edit();
        if (type == Boolean.class) {
            editor.putBoolean(key, (Boolean) value);
        } else if (type == Integer.class) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
