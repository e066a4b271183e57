/*
 * Stand-in for the host app's statistics: each event is logged with its properties; the tags set on
 * views and pages are kept on the view where the host would keep them.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StatisticUtil {
    private static final String TAG = "StatisticUtil";
    private static final int KEY_ELEMENT_ID = 0x7e000001;
    private static final int KEY_ELEMENT_PARAMS = 0x7e000002;

    public static void setPageId(Object page, String pageId) {
        Log.i(TAG, "page " + page + ": " + pageId);
    }

    public static View getPageView(Object page) {
        return null;
    }

    public static void setLogicParent(View view, View parent) {
        Log.i(TAG, "logic parent of " + view + ": " + parent);
    }

    public static void setElementId(View view, String elementId) {
        view.setTag(KEY_ELEMENT_ID, elementId);
    }

    public static void setElementParams(View view, Map<String, ?> params) {
        view.setTag(KEY_ELEMENT_PARAMS, params);
    }

    public static Map<String, Object> getViewParams(String type, View view) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("eid", view.getTag(KEY_ELEMENT_ID));
        Object elementParams = view.getTag(KEY_ELEMENT_PARAMS);
        if (elementParams instanceof Map) {
            params.putAll((Map<String, ?>) elementParams);
        }
        return params;
    }

    public static void reportClickEvent(View view, Map<String, ?> params) {
        Log.i(TAG, "click " + params);
    }

    public static void reportFocusEvent(View view, Map<String, ?> params) {
        Log.i(TAG, "focus " + params);
    }

    public static void reportExposureEvent(View view, Map<String, ?> params, boolean once) {
        Log.i(TAG, "exposure " + params + ", once:" + once);
    }

    public static void reportCustomEvent(String eventId, Properties properties) {
        Log.i(TAG, "custom event " + eventId + " " + properties);
    }

    public static void reportUAStream(String pageName, String modName, String subModName,
            String boxName, String jumpTo, String actionExt, String eventName,
            Properties properties, String path, String action, String extra) {
        Log.i(TAG, "ua stream " + pageName + "/" + eventName + "/" + action + " " + properties);
    }
}
