/*
 * Stand-in for the player SDK of the host app: the player the plug-in drives and the callbacks it
 * hears from it. TVKMediaPlayer is the one implementation.
 */
package com.tencent.qqlive.tvkplayer.api;

import android.content.Context;

public interface ITVKMediaPlayer {
    void updatePlayerVideoView(ITVKVideoViewBase videoView);

    void openMediaPlayerByUrl(Context context, String url, String extra, long startPosition, long skipEndPosition);

    void openMediaPlayer(Context context, TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition,
                         long startPosition, long skipEndPosition);

    void switchDefinition(String definition);

    void switchDefinition(TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition);

    void start();

    void pause();

    void seekTo(int position);

    void stop();

    void release();

    boolean isPlaying();

    boolean isPausing();

    long getDuration();

    long getCurrentPosition();

    boolean getOutputMute();

    long getBufferPercent();

    int getVideoWidth();

    int getVideoHeight();

    String getStreamDumpInfo();

    long getDownloadSpeed(int source);

    void setOnErrorListener(OnErrorListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnVideoPreparingListener(OnVideoPreparingListener listener);

    void setOnVideoPreparedListener(OnVideoPreparedListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnNetVideoInfoListener(OnNetVideoInfoListener listener);

    void setOnInfoListener(OnInfoListener listener);

    interface OnErrorListener {
        boolean onError(ITVKMediaPlayer player, int videoType, int errorType, int errorCode, String detailInfo, Object infoModel);
    }

    interface OnCompletionListener {
        void onCompletion(ITVKMediaPlayer player);
    }

    interface OnVideoPreparingListener {
        void onVideoPreparing(ITVKMediaPlayer player);
    }

    interface OnVideoPreparedListener {
        void onVideoPrepared(ITVKMediaPlayer player);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(ITVKMediaPlayer player, int width, int height);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(ITVKMediaPlayer player);
    }

    interface OnNetVideoInfoListener {
        void onNetVideoInfo(ITVKMediaPlayer player, TVKNetVideoInfo netVideoInfo);
    }

    interface OnInfoListener {
        boolean onInfo(ITVKMediaPlayer player, int what, Object info);
    }
}
