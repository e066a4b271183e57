/*
 * Stand-in for the player SDK of the host app: a player over android.media.MediaPlayer. A URL is
 * played as it is; a vid is played from the host's video domain at the asked definition, which is
 * then announced as the video's definition. MediaPlayer's events are handed on as the SDK's:
 * preparing, net video info and prepared, completion, size, seek, buffering (infos 21 and 22),
 * and errors with MediaPlayer's what and extra as error type and code.
 */
package com.tencent.qqlive.tvkplayer.api;

import android.content.Context;
import android.media.MediaPlayer;

import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;

import java.util.Collections;

class TVKMediaPlayer implements ITVKMediaPlayer {
    static final int INFO_BUFFERING_START = 21;
    static final int INFO_BUFFERING_END = 22;
    private ITVKVideoViewBase mVideoView;
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private boolean mPausing;
    private int mBufferPercent;
    private String mUrl;
    private String mDefinition;
    private TVKPlayerVideoInfo mVideoInfo;
    private OnErrorListener mOnErrorListener;
    private OnCompletionListener mOnCompletionListener;
    private OnVideoPreparingListener mOnVideoPreparingListener;
    private OnVideoPreparedListener mOnVideoPreparedListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnNetVideoInfoListener mOnNetVideoInfoListener;
    private OnInfoListener mOnInfoListener;

    TVKMediaPlayer(ITVKVideoViewBase videoView) {
        mVideoView = videoView;
    }

    @Override
    public void updatePlayerVideoView(ITVKVideoViewBase videoView) {
        mVideoView = videoView;
    }

    @Override
    public void openMediaPlayerByUrl(Context context, String url, String extra, long startPosition, long skipEndPosition) {
        mVideoInfo = null;
        open(url, startPosition);
    }

    @Override
    public void openMediaPlayer(Context context, TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition,
                                long startPosition, long skipEndPosition) {
        mVideoInfo = videoInfo;
        mDefinition = definition;
        open("http://" + AppSettingProxy.getInstance().getVideoDomain() + "/vod/" + videoInfo.getVid()
                + "?defn=" + definition, startPosition);
    }

    @Override
    public void switchDefinition(String definition) {
        switchDefinition(null, mVideoInfo, definition);
    }

    @Override
    public void switchDefinition(TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition) {
        if (videoInfo != null) {
            openMediaPlayer(null, userInfo, videoInfo, definition, getCurrentPosition(), 0);
        }
    }

    private void open(String url, final long startPosition) {
        release();
        mUrl = url;
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (mVideoInfo != null && mOnNetVideoInfoListener != null) {
                    TVKNetVideoInfo.DefnInfo current = new TVKNetVideoInfo.DefnInfo(mDefinition, mDefinition, 0);
                    mOnNetVideoInfoListener.onNetVideoInfo(TVKMediaPlayer.this,
                            new TVKNetVideoInfo(Collections.singletonList(current), current));
                }
                if (startPosition > 0) {
                    mp.seekTo((int) startPosition);
                }
                if (mOnVideoPreparedListener != null) {
                    mOnVideoPreparedListener.onVideoPrepared(TVKMediaPlayer.this);
                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(TVKMediaPlayer.this);
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return reportError(what, extra, "MediaPlayer error " + what + "," + extra);
            }
        });
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                int info = what == MediaPlayer.MEDIA_INFO_BUFFERING_START ? INFO_BUFFERING_START
                        : what == MediaPlayer.MEDIA_INFO_BUFFERING_END ? INFO_BUFFERING_END : what;
                return mOnInfoListener != null && mOnInfoListener.onInfo(TVKMediaPlayer.this, info, extra);
            }
        });
        mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(TVKMediaPlayer.this, width, height);
                }
            }
        });
        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete(TVKMediaPlayer.this);
                }
            }
        });
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mBufferPercent = percent;
            }
        });
        try {
            if (mVideoView != null && mVideoView.getHolder() != null) {
                mPlayer.setDisplay(mVideoView.getHolder());
            }
            mPlayer.setDataSource(url);
            if (mOnVideoPreparingListener != null) {
                mOnVideoPreparingListener.onVideoPreparing(this);
            }
            mPlayer.prepareAsync();
        } catch (Exception e) {
            reportError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, e.toString());
        }
    }

    private boolean reportError(int what, int extra, String detail) {
        mPrepared = false;
        return mOnErrorListener != null && mOnErrorListener.onError(this, mVideoInfo == null ? 0 : 1, what, extra, detail, null);
    }

    @Override
    public void start() {
        if (mPrepared) {
            mPlayer.start();
            mPausing = false;
        }
    }

    @Override
    public void pause() {
        if (mPrepared) {
            mPlayer.pause();
            mPausing = true;
        }
    }

    @Override
    public void seekTo(int position) {
        if (mPrepared) {
            mPlayer.seekTo(position);
        }
    }

    @Override
    public void stop() {
        if (mPrepared) {
            mPlayer.stop();
        }
        mPrepared = false;
        mPausing = false;
    }

    @Override
    public void release() {
        stop();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mBufferPercent = 0;
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    @Override
    public boolean isPausing() {
        return mPausing;
    }

    @Override
    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public boolean getOutputMute() {
        return false;
    }

    @Override
    public long getBufferPercent() {
        return mBufferPercent;
    }

    @Override
    public int getVideoWidth() {
        return mPrepared ? mPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return mPrepared ? mPlayer.getVideoHeight() : 0;
    }

    @Override
    public String getStreamDumpInfo() {
        return "url:" + mUrl + " definition:" + mDefinition + " size:" + getVideoWidth() + "x" + getVideoHeight();
    }

    /**
     * MediaPlayer tells nothing of its download, so no speed is known from either source.
     */
    @Override
    public long getDownloadSpeed(int source) {
        return 0;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnVideoPreparingListener(OnVideoPreparingListener listener) {
        mOnVideoPreparingListener = listener;
    }

    @Override
    public void setOnVideoPreparedListener(OnVideoPreparedListener listener) {
        mOnVideoPreparedListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnNetVideoInfoListener(OnNetVideoInfoListener listener) {
        mOnNetVideoInfoListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }
}
