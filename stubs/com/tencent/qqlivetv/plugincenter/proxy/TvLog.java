/*
 * Stand-in for the host app's log, handing on to android.util.Log.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.util.Log;

public class TvLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
