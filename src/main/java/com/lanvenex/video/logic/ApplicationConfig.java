/*
 * The running application, as the player code asks for it; the same one InspectorApplication keeps.
 */
package com.lanvenex.video.logic;

import android.app.Application;

import com.lanvenex.inspector.InspectorApplication;

public class ApplicationConfig {
    public static Application getApplication() {
        return InspectorApplication.getApplication();
    }
}
