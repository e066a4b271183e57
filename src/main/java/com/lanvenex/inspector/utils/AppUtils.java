/*
 * Helpers shared by the plug-in: the host's settings (common config, app key, GUID), the app and
 * its package, the cache folder, float comparison, and the end of a detection run, which closes
 * the calling screen and hands the result to SpecialSplashActivity for the page that opened it.
 */
package com.lanvenex.inspector.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lanvenex.inspector.InspectorApplication;
import com.lanvenex.inspector.SpecialSplashActivity;
import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;

import java.io.File;

public class AppUtils {
    private static final float FLOAT_EPSILON = 1e-6f;

    public static String getCommonConfig(String key) {
        return AppSettingProxy.getInstance().getCommonConfig(key);
    }

    public static String getAppKey() {
        return getCommonConfig("app_key");
    }

    public static String getGUID() {
        return AppSettingProxy.getInstance().getGUID();
    }

    public static Application getApplication() {
        return InspectorApplication.getApplication();
    }

    public static String getPackageName() {
        return getApplication().getPackageName();
    }

    public static String getCacheRootDir(Context context, boolean external) {
        File dir = external ? context.getExternalCacheDir() : null;
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    public static boolean isFloatEquals(float a, float b) {
        return Math.abs(a - b) < FLOAT_EPSILON;
    }

    public static void finishDetect(Context context, boolean isSuccess) {
        finishDetect(context, isSuccess, null);
    }

    public static void finishDetect(Context context, boolean isSuccess, Intent data) {
        finishCaller(context);
        SpecialSplashActivity.close(isSuccess, data);
    }

    public static void finishDetect(Context context, int resultCode, Intent data) {
        finishCaller(context);
        SpecialSplashActivity.close(resultCode, data);
    }

    private static void finishCaller(Context context) {
        if (context instanceof Activity && !(context instanceof SpecialSplashActivity)) {
            ((Activity) context).finish();
        }
    }
}
