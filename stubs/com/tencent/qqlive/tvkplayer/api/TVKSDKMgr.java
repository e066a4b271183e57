/*
 * Stand-in for the player SDK of the host app (the SDK, its decoders and its video servers are
 * not rebuilt here): the entry that hands out players and their views. The players are
 * TVKMediaPlayer, a small player over android.media.MediaPlayer.
 */
package com.tencent.qqlive.tvkplayer.api;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

public class TVKSDKMgr {
    private static final String TAG = "TVKSDKMgr";
    private static final ProxyFactory sProxyFactory = new ProxyFactory();

    public static void setDebugEnable(boolean enable) {
        Log.i(TAG, "setDebugEnable " + enable);
    }

    public static void initSdkWithGuid(Context context, String appKey, String qua, String guid) {
        Log.i(TAG, "initSdkWithGuid appKey:" + appKey + " guid:" + guid);
    }

    public static ProxyFactory getProxyFactory() {
        return sProxyFactory;
    }

    public static class ProxyFactory {
        public ITVKVideoViewBase createVideoView(Context context, boolean useTextureView, boolean secure) {
            return new VideoView(context);
        }

        public ITVKMediaPlayer createMediaPlayer(Context context, ITVKVideoViewBase videoView) {
            return new TVKMediaPlayer(videoView);
        }
    }

    static class VideoView extends SurfaceView implements ITVKVideoViewBase {
        VideoView(Context context) {
            super(context);
        }
    }
}
