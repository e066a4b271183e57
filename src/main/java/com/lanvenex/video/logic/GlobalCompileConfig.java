/*
 * Build-time choices: the scheme that requests to the video domain are made with.
 */
package com.lanvenex.video.logic;

public class GlobalCompileConfig {
    private static final String APP_REQUEST_TYPE = "http://";

    public static String getAPPRequestType() {
        return APP_REQUEST_TYPE;
    }
}
