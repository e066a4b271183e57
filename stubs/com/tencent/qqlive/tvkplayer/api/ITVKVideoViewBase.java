/*
 * Stand-in for the player SDK of the host app: the view a player draws into.
 */
package com.tencent.qqlive.tvkplayer.api;

import android.view.SurfaceHolder;

public interface ITVKVideoViewBase {
    SurfaceHolder getHolder();
}
