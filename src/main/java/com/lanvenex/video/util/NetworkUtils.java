/*
 * Network helpers: the connectivity service, or null when the system cannot hand it out.
 */
package com.lanvenex.video.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    public static ConnectivityManager getConnectivityServiceSafely(Context context) {
        try {
            return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (RuntimeException e) {
            Log.e(TAG, "getConnectivityService failed:" + e.getMessage());
            return null;
        }
    }
}
