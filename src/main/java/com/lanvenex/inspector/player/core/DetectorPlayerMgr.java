/*
 * Wraps a single TVK media player and its video view so that playback can be opened by direct URL
 * or by vid, then paused, resumed, seeked, re-defined and stopped. Player callbacks are turned
 * into named events that carry this manager and extra sources, and they are posted on the shared
 * event bus for the modules, whose enter and exit this class also drives. An integer field
 * mPlayerState follows the playback lifecycle; stop() releases the player and nulls it, and the
 * open and switch paths rebuild it through createMediaPlayer(). Audio focus is requested when the
 * player is built and abandoned on stop. Volume is read and set through the platform AudioManager,
 * and a download-speed figure is sampled on demand.
 */
package com.lanvenex.inspector.player.core;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;

import com.lanvenex.inspector.R;
import com.lanvenex.inspector.player.eventbus.DetectorEventFactory;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEvent;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;
import com.lanvenex.inspector.player.model.DetectorDefinition;
import com.lanvenex.inspector.player.model.DetectorErrorInfo;
import com.lanvenex.inspector.player.model.DetectorVideoInfo;
import com.lanvenex.inspector.player.model.StartPlayParam;
import com.lanvenex.inspector.player.module.IDetectorModuleBase;
import com.lanvenex.inspector.utils.AppUtils;
import com.lanvenex.inspector.utils.InspectLog;
import com.lanvenex.inspector.utils.ToastTips;
import com.lanvenex.utils.log.TVCommonLog;
import com.lanvenex.video.logic.ApplicationConfig;
import com.tencent.qqlive.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.tvkplayer.api.ITVKMediaPlayer.OnCompletionListener;
import com.tencent.qqlive.tvkplayer.api.ITVKMediaPlayer.OnErrorListener;
import com.tencent.qqlive.tvkplayer.api.ITVKMediaPlayer.OnInfoListener;
import com.tencent.qqlive.tvkplayer.api.ITVKMediaPlayer.OnNetVideoInfoListener;
import com.tencent.qqlive.tvkplayer.api.ITVKMediaPlayer.OnSeekCompleteListener;
import com.tencent.qqlive.tvkplayer.api.ITVKMediaPlayer.OnVideoPreparedListener;
import com.tencent.qqlive.tvkplayer.api.ITVKMediaPlayer.OnVideoPreparingListener;
import com.tencent.qqlive.tvkplayer.api.ITVKMediaPlayer.OnVideoSizeChangedListener;
import com.tencent.qqlive.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.tvkplayer.api.TVKSDKMgr;
import com.tencent.qqlive.tvkplayer.api.TVKUserInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 视频播放管理类
 */

public class DetectorPlayerMgr {
    private static final String TAG = "DetectorPlayerMgr";
    private AudioManager mAudioManager;

    private DetectorPlayerEventBus mDetectorPlayerEventBus;   //消息总线

    private Context mContext;

    private ITVKVideoViewBase mVideoViewBase;   //VideoView基本参数

    private static final int DEFAULT_AUTO_DEF = 0;   //默认清晰度

    private ITVKMediaPlayer mTVKIMediaPlayer;   //多播放器实例对象

    private DetectorPlayerVideoView mDetectorPlayerVideoView;  //播放视图

    private DetectorVideoInfo mVideoInfo;  //播放参数实例对象

    /**
     * PlayState code set by this class: UNKNOWN after a reset before opening, OPEN once an open
     * request is sent, PREPARING, PREPARED, STARTED after start, PAUSED after pause, STOPPED on
     * completion, FINISHED on stop and ERROR on error. isIdle() and play() branch on these
     * values, so any new code must stay consistent with them.
     */
    private int mPlayerState = DetectorPlayerConstants.PlayState.UNKNOWN;         //播放器运行状态

    /**
     * Byte counter and timestamp of the last local traffic sample, used by getNetWorkSpeed(). A
     * counter value of 0 marks that no sample has been taken yet.
     */
    private long mLastTotalRxBytes = 0;
    private long mLastTotalRxBytesTime = 0;
    /**
     * Running average of download speeds, halved toward each new non-zero reading. It is returned
     * in place of a zero local reading.
     */
    private long mLastNetSpeed = 0;

    private String mPlayUrl; //当前播放地址

    /**
     * The constructor replaces this initial empty list with the caller's list, so the manager
     * iterates the same list instance the caller holds.
     */
    private LinkedList<IDetectorModuleBase> mModuleBases = new LinkedList<>(); //Module集合，负责管理Module的生命周期

    /**
     * Set only after allModulesEnter() has called onEnter on a non-empty module list.
     * allModulesExit() checks it, so onExit is never sent to modules that were never entered, and
     * a second exit call does nothing.
     */
    private boolean isModuleInitSucc = false; //是否初始化成功的标志位


    /**
     * 焦点变化监听
     */
    private final OnAudioFocusChangeListener mAudioFocusChangeListener = new OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent focus loss is handled, by giving up the focus request. Transient
            // losses leave playback and the focus request untouched.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                abandonAudioFocus();
            }
        }

    };


    /**
     * Wires the view back to this manager, builds the TVK player and posts an "init" event. The
     * event bus must already be non-null here, because notifyStateChange posts to it without a
     * null check whenever the factory returns an event.
     */
    public DetectorPlayerMgr(Context context, DetectorPlayerEventBus detectorPlayerEventBus, DetectorPlayerVideoView playerVideoView, LinkedList<IDetectorModuleBase> moduleBases) {
        mDetectorPlayerEventBus = detectorPlayerEventBus;
        mDetectorPlayerVideoView = playerVideoView;
        mModuleBases = moduleBases;
        mContext = context;

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        mDetectorPlayerVideoView.setTVMediaPlayerMgr(this);

        createMediaPlayer();

        notifyStateChange(DetectorPlayerConstants.EventName.INIT);
    }


    /**
     * 创建TVK播放器实例
     */
    private void createMediaPlayer() {
        // The SDK is initialised on every call, including each rebuild after stop(), before any
        // factory method is used.
        TVKSDKMgr.setDebugEnable(true);
        TVKSDKMgr.initSdkWithGuid(
                ApplicationConfig.getApplication(),
                AppUtils.getAppKey(),
                "",
                AppUtils.getGUID());

        // A null player means either first construction or a release by stop(). In that case a
        // fresh DetectorVideoInfo replaces the old one. The video view is created only once and is
        // reused across rebuilds.
        if (null == mTVKIMediaPlayer) {
            mVideoInfo = new DetectorVideoInfo();
            InspectLog.e(TAG, "### create new VideoView ======");

            // 创建播放器VideoView实例
            if (null == mVideoViewBase) {
                mVideoViewBase = TVKSDKMgr.getProxyFactory().createVideoView(
                        mContext, false, true);
                if (null == mVideoViewBase) {
                    InspectLog.e(TAG,
                            "### TVK_MediaPlayerFactory.createVideoView err.");
                    // On view creation failure the method returns before a player is created and
                    // before audio focus is requested. mTVKIMediaPlayer stays null, so the open
                    // methods then return false.
                    return;
                }
                ((View) mVideoViewBase).setBackgroundColor(Color.BLACK);
                ((View) mVideoViewBase).setFocusable(false);
            }

            // The TVK view is inserted at index 0 only into an empty container, which keeps it
            // beneath any overlays and avoids adding it twice.
            if (null != mDetectorPlayerVideoView
                    && mDetectorPlayerVideoView.getChildCount() == 0) {
                mDetectorPlayerVideoView.addView((View) mVideoViewBase, 0);
            }

            // 创建播放实例对象
            mTVKIMediaPlayer = TVKSDKMgr.getProxyFactory().createMediaPlayer(
                    mContext, mVideoViewBase);
            // Returns without listeners or audio focus when the factory yields no player. isStop()
            // keeps reporting true, so the next open attempt tries again.
            if (null == mTVKIMediaPlayer) {
                InspectLog.e(TAG,
                        "### TVK_MediaPlayerFactory.createMediaPlayer err.");
                return;
            }
            // Listeners must be attached before updatePlayerVideoView and before any open call so
            // that preparing and prepared callbacks are not missed.
            setMediaPlayerListener();

            mTVKIMediaPlayer.updatePlayerVideoView(mVideoViewBase);
        } else {
            // With a live player whose view was removed from the container, the listeners and the
            // view are reattached instead of building a new player.
            if (null != mDetectorPlayerVideoView && mDetectorPlayerVideoView.getChildCount() == 0) {
                setMediaPlayerListener();
                mDetectorPlayerVideoView.addView((View) mVideoViewBase, 0);
                mTVKIMediaPlayer.updatePlayerVideoView(mVideoViewBase);
            }
        }

        // 请求音频焦点
        requestAudioFocus();
    }


    /**
     * 通知所有Module的生命周期
     * 遍历所有Module调用各自的onEnter函数并传递相关事件参数
     */
    public synchronized void allModulesEnter() {
        // Requires a non-empty module list and a non-null bus. Otherwise nothing is entered and
        // isModuleInitSucc stays false, so a later exit skips every module.
        InspectLog.i(TAG, "allModulesEnter " + mDetectorPlayerEventBus);

        if (mModuleBases != null && !mModuleBases.isEmpty() && mDetectorPlayerEventBus != null) {
            for (IDetectorModuleBase moduleBase : mModuleBases) {
                InspectLog.i(TAG, "moduleBase " + moduleBase);
                moduleBase.onEnter(mDetectorPlayerEventBus);
            }
            isModuleInitSucc = true;
        }
    }


    /**
     * 通知所有Module离开
     * 遍历所有Modules调用各自的onExit函数
     */
    public synchronized void allModulesExit() {
        InspectLog.i(TAG, "allModulesExit " + this);
        // Playback is stopped and the player released before modules exit, so modules receive the
        // "stop" event while they are still entered.
        stop();
        if (mModuleBases != null && !mModuleBases.isEmpty() && isModuleInitSucc) {
            for (IDetectorModuleBase moduleBase : mModuleBases) {
                moduleBase.onExit();
            }
            isModuleInitSucc = false;
        }
    }


    /**
     * 消息分发，通过Eventbus对象推送event
     */
    private void notifyStateChange(String eventType, Object... object) {
        // Builds an event from the factory by name. The manager is always the first source,
        // followed by the varargs in order; for example, a size change posts sources (this, width,
        // height). When the factory returns null for a name, nothing is posted.
        DetectorPlayerEvent event = DetectorEventFactory.createEventProduct(eventType);

        InspectLog.d(TAG, "notifyStateChange " + eventType + " " + " " + this);

        if (event != null) {
            event.addSource(this);
        }

        if (object != null) {
            for (Object pObject : object) {
                InspectLog.d(TAG, "notifyStateChange object " + pObject);
                if (event != null) {
                    event.addSource(pObject);
                }
            }
        }


        if (event != null) {
            mDetectorPlayerEventBus.postEvent(event);
        }
    }


    /**
     * 通过播放地址 openPlayer
     */
    public boolean openMediaPlayer(String playUrl) {

        // Opens a stream by URL. An empty URL posts an "error" event carrying a DetectorErrorInfo
        // and returns false without touching the player.
        InspectLog.i(TAG, "openMediaPlayer " + this);
        dumpStackTrace();
        if (TextUtils.isEmpty(playUrl)) {
            InspectLog.e(TAG, "videoInfo parameter error");
            DetectorErrorInfo errorInfo = new DetectorErrorInfo();
            errorInfo.detailInfo = "播放参数不正确";
            notifyStateChange(DetectorPlayerConstants.EventName.ERROR, errorInfo);
            return false;
        }

        if (null != mDetectorPlayerVideoView) {
            InspectLog.e(
                    TAG,
                    "isStop() :"
                            + isStop()
                            + " mTVMediaPlayerVideoView.getChildCount():"
                            + mDetectorPlayerVideoView.getChildCount());

            // Rebuilds the player when stop() released it or when the view was detached, because
            // every later step needs a live player bound to a visible view.
            if (isStop() || mDetectorPlayerVideoView.getChildCount() == 0) {
                createMediaPlayer();
            }
        }

        if (null == mTVKIMediaPlayer) {
            return false;
        }


        // The order is stop the current playback, reset the state to UNKNOWN, post "openPlay",
        // record the URL and open, then set the state to OPEN. Listeners therefore see "openPlay" while
        // the manager still reports idle.
        mTVKIMediaPlayer.stop();
        mPlayerState = DetectorPlayerConstants.PlayState.UNKNOWN;
        notifyStateChange(DetectorPlayerConstants.EventName.OPEN_PLAY);

        mPlayUrl = playUrl;
        mTVKIMediaPlayer.openMediaPlayerByUrl(mContext, playUrl, "", 0, 0);
        mPlayerState = DetectorPlayerConstants.PlayState.OPEN;

        return true;
    }


    /**
     * 通过vid openPlayer
     */
    public boolean openMediaPlayer(DetectorVideoInfo videoInfo) {

        dumpStackTrace();
        // Opens by vid. A null info, or one whose TVK video info has an empty vid, posts an
        // "error" event and returns false. getTvkPlayerVideoInfo() must not return null here,
        // because its result is dereferenced directly.
        if (videoInfo == null || TextUtils.isEmpty(videoInfo.getTvkPlayerVideoInfo().getVid())) {
            InspectLog.e(TAG, "videoInfo parameter error");
            DetectorErrorInfo errorInfo = new DetectorErrorInfo();
            errorInfo.detailInfo = "播放参数不正确";
            notifyStateChange(DetectorPlayerConstants.EventName.ERROR, errorInfo);
            return false;
        }

        InspectLog.i(TAG, "openMediaPlayer, vid:" + videoInfo.getTvkPlayerVideoInfo().getVid());

        if (null != mDetectorPlayerVideoView) {
            InspectLog.e(
                    TAG,
                    "isStop() :"
                            + isStop()
                            + " mTVMediaPlayerVideoView.getChildCount():"
                            + mDetectorPlayerVideoView.getChildCount());

            if (isStop() || mDetectorPlayerVideoView.getChildCount() == 0) {
                createMediaPlayer();
            }
        }

        if (null == mTVKIMediaPlayer) {
            return false;
        }

        // The new info replaces mVideoInfo, and "videosUpdate" is posted, before "openPlay".
        // Modules reacting to "openPlay" can therefore already read the new info through
        // getTvVideoInfo().
        mTVKIMediaPlayer.stop();
        mPlayerState = DetectorPlayerConstants.PlayState.UNKNOWN;
        videoInfo.initPlayStates();   // 重置部分信息
        updateTvMediaPlayerVideoInfo(videoInfo);

        notifyStateChange(DetectorPlayerConstants.EventName.OPEN_PLAY);
        InspectLog.i(TAG, "video start:" + videoInfo.getStartPositionMilsec());

        // An empty definition falls back to the string for DEFAULT_AUTO_DEF. The caller's info
        // object is changed in place, so the fallback sticks to it for later opens.
        if (TextUtils.isEmpty(videoInfo.getCurrentDefinition())) {
            String videoDef = getSystemDefinitionSetting(mContext);
            InspectLog.i(TAG, "use Systemdefinition:" + videoDef);
            videoInfo.setCurrentDefinition(videoDef);
        }

        mTVKIMediaPlayer.openMediaPlayer(mContext,
                videoInfo.getUserInfo(),
                videoInfo.getTvkPlayerVideoInfo(),
                videoInfo.getCurrentDefinition(),
                videoInfo.getStartPositionMilsec(),
                videoInfo.getSkipEndMilsec());

        mPlayerState = DetectorPlayerConstants.PlayState.OPEN;

        return true;
    }


    /**
     * 通过播放参数启动播放
     */
    public void openPlayerWithParam(StartPlayParam param) {
        // param must be non-null because its fields are read directly. A non-empty url takes the
        // URL path, and every vid-only field is then ignored.
        InspectLog.i(TAG, "openMediaPlayer with param:" + param);
        if (!TextUtils.isEmpty(param.url)) { //播放地址有效就直接openplayer
            openMediaPlayer(param.url);
        } else { // 播放地址未设置就按vid设置TVKPlayerVideoInfo

            TVKPlayerVideoInfo videoInfo = new TVKPlayerVideoInfo();
            videoInfo.setVid(param.vid);
            videoInfo.setPlayType(param.type);

            // Each flag is passed to the SDK as its String.valueOf text; for example, true becomes
            // "true" and an int 2 becomes "2".
            videoInfo.addConfigMap("player_forcetype", String.valueOf(param.enforcePlayerType));
            videoInfo.addConfigMap("switch_player", String.valueOf(param.enablePlayerSwitch));
            videoInfo.addConfigMap("encode_forcetype", String.valueOf(param.enforceFormat));
            videoInfo.addConfigMap("decrease_def", String.valueOf(param.enableDefSwitch));
            videoInfo.addConfigMap("ad_close", String.valueOf(true));
            videoInfo.addConfigMap("use_proxy", String.valueOf(false));

            // HEVC capability is added to the config only when the forced format maps to the hevc
            // encode type.
            if (DetectorPlayerConstants.EncodeType.typeOf(param.enforceFormat)
                    == DetectorPlayerConstants.EncodeType.hevc) {
                videoInfo.addConfigMap("sysplayer_hevc_cap", "1");
            }

            if (param.isDrm) {
                videoInfo.addExtraRequestParamsMap("drm", String.valueOf(4));
            }
            if (param.isHdr) {
                videoInfo.addExtraRequestParamsMap("spvideo", String.valueOf(4));
            }

            //关闭广告
            Map<String, String> mapAdTest = new HashMap<>(1);
            mapAdTest.put(DetectorPlayerConstants.ADConfigPlayMode, DetectorPlayerConstants.PlayMode.DISABLED);
            videoInfo.addAdParamsMap(mapAdTest);

            // A fresh info is built with an empty user info, so this path never reuses the
            // previous mVideoInfo, its definition list or its start position.
            TVKUserInfo userInfo = new TVKUserInfo("", "");
            DetectorVideoInfo detectorVideoInfo = new DetectorVideoInfo(userInfo, videoInfo);
            detectorVideoInfo.setTitle(param.title);
            detectorVideoInfo.setCurrentDefinition(param.definition);
            detectorVideoInfo.setAutoControl(param.controls);

            // A busy player is torn down first. Because stop releases it, openMediaPlayer then
            // sees isStop() as true and builds a new one.
            if (!isIdle()) {
                stop(true);
            }

            boolean ret = openMediaPlayer(detectorVideoInfo);
            if (!ret) {
                // A failed open is followed by a second stop, which leaves the state FINISHED, posts
                // "stop" if a player exists, and releases audio focus.
                stop(true);
            }

        }
    }


    /**
     * 更新播放参数实例对象
     */
    private void updateTvMediaPlayerVideoInfo(DetectorVideoInfo detectorVideoInfo) {
        // The vid and title are logged only in debug builds; the error log also fires for a valid
        // info whenever debug logging is off.
        if (detectorVideoInfo != null && TVCommonLog.isDebug()) {
            InspectLog.d(TAG, "currentVideo:" + detectorVideoInfo.getTvkPlayerVideoInfo().getVid() + " title:" + detectorVideoInfo.getTitle());
        } else {
            InspectLog.e(TAG, "currentVideo is empty");
        }

        InspectLog.i(TAG, "updateTvMediaPlayerVideoInfo old:" + mVideoInfo + " new:" + detectorVideoInfo);

        // Only the assignment is guarded, on the same monitor as allModulesEnter and
        // allModulesExit. Readers of mVideoInfo elsewhere in the class do not lock.
        synchronized (this) {
            mVideoInfo = detectorVideoInfo;
        }
        notifyStateChange(DetectorPlayerConstants.EventName.VIDEOS_UPDATE);
    }


    /**
     * 取系统设置的默认分辨率
     */
    private String getSystemDefinitionSetting(Context context) {
        // A null context yields an empty string. This makes openMediaPlayer pass an empty
        // definition to the SDK.
        if (context == null) {
            return "";
        } else {
            return DetectorDefinition.getDefString(DEFAULT_AUTO_DEF);
        }
    }


    /**
     * True only while no player instance exists. It ignores mPlayerState, so a
     * stopped-but-not-released state cannot occur through stop(), which always nulls the player.
     */
    private boolean isStop() {
        if (null == mTVKIMediaPlayer) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 暂停播放
     */
    public boolean pause(boolean isNeedShowPauseUI) {

        // Pauses only when the SDK reports playing and a video info exists. The state becomes PAUSED,
        // which is the single state play() accepts, and the flag is passed on as the event's
        // second source.
        InspectLog.e(TAG, "pause, isShowPauseView:" + isNeedShowPauseUI);
        dumpStackTrace();
        if (null != mTVKIMediaPlayer) {
            InspectLog.i(TAG, "pause control  isShowPauseView:"
                    + isNeedShowPauseUI + " isPlaying:"
                    + mTVKIMediaPlayer.isPlaying());

            if (mTVKIMediaPlayer.isPlaying() && mVideoInfo != null) {
                mTVKIMediaPlayer.pause();
                mPlayerState = DetectorPlayerConstants.PlayState.PAUSED;
                notifyStateChange(DetectorPlayerConstants.EventName.PAUSE, isNeedShowPauseUI);
                return true;
            }
        } else {
            InspectLog.e(TAG, "pause fail,mTVK_IMediaPlayer empty");
        }

        return false;
    }


    /**
     * 播放
     */
    public boolean play() {
        // Resumes only from the PAUSED state set by pause(). A player paused by the SDK itself, without
        // going through pause(), is not resumed here.
        dumpStackTrace();
        InspectLog.e(TAG, "play");

        if (null != mTVKIMediaPlayer) {
            InspectLog.i(TAG, "play control CurrentPosition:"
                    + mTVKIMediaPlayer.getCurrentPosition() + " isPausing:"
                    + mTVKIMediaPlayer.isPausing() + " mPlayerState:" + mPlayerState);

            if (mPlayerState == DetectorPlayerConstants.PlayState.PAUSED) {
                mTVKIMediaPlayer.start();
                mPlayerState = DetectorPlayerConstants.PlayState.STARTED;
                notifyStateChange(DetectorPlayerConstants.EventName.PLAY);
                return true;
            }
        }

        InspectLog.e(TAG, "play fail, empty or is not pausing, Player:"
                + mTVKIMediaPlayer);

        return false;
    }


    private void stop() {
        stop(false);
    }


    /**
     * 停止播放器运行
     * 会在allModuleExit时调用
     */
    public void stop(boolean delayPlayIdle) {
        // The state becomes FINISHED even when no player exists, so isIdle() reports idle afterwards.
        // Listeners are cleared before stop and release, so callbacks fired during teardown do not
        // reach this manager. The "stop" event is posted only if a player was actually released.
        dumpStackTrace();
        InspectLog.i(TAG, "stop isForceExit:" + delayPlayIdle + " " + this);

        mPlayerState = DetectorPlayerConstants.PlayState.FINISHED;
        if (null != mTVKIMediaPlayer) {
            InspectLog.e(TAG, "stop release all, Current position:"
                    + mTVKIMediaPlayer.getCurrentPosition() + " , duration:"
                    + mTVKIMediaPlayer.getDuration());
            clearMediaPlayerListener();
            mTVKIMediaPlayer.stop();
            mTVKIMediaPlayer.release();
            // Nulling the player makes isStop() true, so the next open or switch call rebuilds it.
            mTVKIMediaPlayer = null;
            notifyStateChange(DetectorPlayerConstants.EventName.STOP, delayPlayIdle);
        } else {
            InspectLog.e(TAG, "~~~~~~~~~~~~~~~~ STOPPED ~~~~~~~~~~~~~~~~~~");
        }

        // 放弃音频焦点
        abandonAudioFocus();
    }


    /**
     * 升清晰度
     */
    public boolean increaseDefinition() {
        // Steps one position down in the definition list held by mVideoInfo; for example, a
        // current index of 2 asks for index 1. A current index of -1, a missing entry or an empty
        // defn returns false without switching.
        DetectorDefinition.DeformatInfo nextDefInfo = null;
        if (mVideoInfo != null && mVideoInfo.getDefs() != null) {
            int nCurDefPos = mVideoInfo.getDefs().getCurIndex();

            if (nCurDefPos != -1 && null != mVideoInfo) {
                nextDefInfo = mVideoInfo.getDefs().getDefinitionByIndex(nCurDefPos - 1);
                if (nextDefInfo != null) {
                    String defn = nextDefInfo.getDefn();
                    if (!TextUtils.isEmpty(defn)) {
                        return switchDefinition(defn);

                    }
                }
            }
        }
        return false;
    }


    /**
     * 降清晰度
     */
    public boolean decreaseDefinition() {
        // The mirror of increaseDefinition, stepping one position up; for example, index 2 becomes
        // index 3. The same -1, missing-entry and empty-defn cases return false.
        DetectorDefinition.DeformatInfo nextDefInfo = null;
        if (mVideoInfo != null && mVideoInfo.getDefs() != null) {
            int nCurDefPos = mVideoInfo.getDefs().getCurIndex();

            if (nCurDefPos != -1 && null != mVideoInfo) {
                nextDefInfo = mVideoInfo.getDefs().getDefinitionByIndex(nCurDefPos + 1);
                if (nextDefInfo != null) {
                    String defn = nextDefInfo.getDefn();
                    if (!TextUtils.isEmpty(defn)) {
                        return switchDefinition(defn);

                    }
                }
            }
        }
        return false;
    }


    /**
     * 切换清晰度
     */
    public boolean switchDefinition(String defn) {
        // Switching needs a live player, an attached view, a non-idle state and a non-empty
        // definition. Otherwise it logs and returns false without posting an event.
        if (null != mTVKIMediaPlayer && isPlayerViewExist() && !isIdle()
                && !TextUtils.isEmpty(defn)) {
            InspectLog.e(TAG, "switchDefinition " + defn + " Current position:"
                    + mTVKIMediaPlayer.getCurrentPosition());

            notifyStateChange(DetectorPlayerConstants.EventName.SWITCH_DEF);

            // With a video info, the switch reuses its user and TVK info, so the SDK reopens the
            // same vid at the new definition; without one, only the definition string is passed.
            if (null != mVideoInfo) {
                mTVKIMediaPlayer.switchDefinition(
                        mVideoInfo.getUserInfo(),
                        mVideoInfo.getTvkPlayerVideoInfo(), defn);
            } else {
                mTVKIMediaPlayer.switchDefinition(defn);
            }

            return true;
        }

        InspectLog
                .e(TAG,
                        "switchDefinition fail,mTVK_IMediaPlayer empty or mTVK_IMediaPlayer is not running");
        return false;
    }

    /**
     * 切换当前视频vid
     */
    public boolean switchVideo(String vid) {

        // Releases and rebuilds the player, then reopens with the vid replaced inside the existing
        // TVK info. The video info is kept across the rebuild, so user, definition, start and
        // skip-end values are carried over. mPlayerState is left FINISHED by stop(), and no
        // "openPlay" or "videosUpdate" event is posted here. Returns true once reopened.
        if (mVideoInfo != null && mTVKIMediaPlayer != null) {
            DetectorVideoInfo videoInfo = mVideoInfo;
            stop();
            createMediaPlayer();
            mVideoInfo = videoInfo;
            if (null == mTVKIMediaPlayer) {
                return false;
            }
            mVideoInfo.getTvkPlayerVideoInfo().setVid(vid);
            mVideoInfo.setAutoControl(null);
            mTVKIMediaPlayer.openMediaPlayer(mContext, mVideoInfo.getUserInfo(),
                    mVideoInfo.getTvkPlayerVideoInfo(), mVideoInfo.getCurrentDefinition(),
                    mVideoInfo.getStartPositionMilsec(), mVideoInfo.getSkipEndMilsec());
            return true;
        }

        return false;
    }


    /**
     * 拖动进度到指定位置
     */
    public boolean seekTo(long nPosition) {
        // The position is narrowed to int, so values above Integer.MAX_VALUE wrap. Returns true as
        // soon as the call is made, before the seek completes; completion arrives later as a
        // "seekComplete" event.
        if (null != mTVKIMediaPlayer) {
            InspectLog.e(TAG, "seekTo " + nPosition);
            mTVKIMediaPlayer.seekTo((int) nPosition);
            return true;
        }

        InspectLog.e(TAG, "seekTo " + nPosition
                + " fail,mTVK_IMediaPlayer empty");
        return false;

    }


    /**
     * 取播放参数
     */
    public DetectorVideoInfo getTvVideoInfo() {
        return this.mVideoInfo;
    }


    /**
     * 取当前播放地址
     */
    public String getPlayUrl() {
        return mPlayUrl;
    }


    /**
     * 是否存在PlayerView
     */
    public boolean isPlayerViewExist() {
        // Reports whether the container holds any child at all, not specifically the TVK view. The
        // TVK view is the only child this class adds.
        if (null == mDetectorPlayerVideoView) {
            return false;
        }
        if (mDetectorPlayerVideoView.getChildCount() == 0) {
            InspectLog.i(TAG, "PlayerView does not exist");
            return false;
        }

        InspectLog.i(TAG, "PlayerView exist");
        return true;
    }

    /**
     * 是否暂停状态
     */
    public boolean isPausing() {
        // Asks the SDK directly instead of checking mPlayerState, so it also reflects pauses that
        // pause() did not make.
        return null != mTVKIMediaPlayer && mTVKIMediaPlayer.isPausing();
    }


    /**
     * 是否是idle状态
     */
    public boolean isIdle() {
        // Idle covers no player instance, or the states for completion (STOPPED), reset
        // (UNKNOWN), stop (FINISHED) and error. OPEN, PREPARING, PREPARED, STARTED and PAUSED
        // count as busy.
        InspectLog.i(TAG, "isIdle,isStop:" + isStop() + " playState:" + mPlayerState);
        if (isStop() || mPlayerState == DetectorPlayerConstants.PlayState.STOPPED
                || mPlayerState == DetectorPlayerConstants.PlayState.UNKNOWN
                || mPlayerState == DetectorPlayerConstants.PlayState.FINISHED
                || mPlayerState == DetectorPlayerConstants.PlayState.ERROR) {
            InspectLog.i(TAG, "this is idle status");
            return true;
        }

        return false;
    }


    /**
     * 请求音频焦点
     */
    private void requestAudioFocus() {
        // Focus is requested for the music stream with a permanent gain, and it uses the same
        // listener object that abandonAudioFocus passes back.
        if (null != mAudioManager) {
            mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }


    /**
     * 释放音频焦点
     */
    private void abandonAudioFocus() {
        if (null != mAudioManager) {
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        }
    }


    /**
     * 取当前播放音量
     */
    public int getCurrentVolume() {
        // -1 signals that no AudioManager was obtained, which is distinct from a valid volume of
        // 0.
        if (null == mAudioManager) {
            InspectLog.e(TAG, "getCurrentVolume fail,mAudioManager is empty");
            return -1;
        }

        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * 取设置的最大音量
     */
    public int getMaxVolume() {
        if (null == mAudioManager) {
            InspectLog.e(TAG, "getCurrentVolume fail,mAudioManager is empty");
            return -1;
        }

        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * 按百分比提高音量
     *
     * @param percent 百分比
     * @return 音量
     */
    public int increaseVolume(int percent) {
        if (null == mAudioManager) {
            InspectLog.e(TAG, "doVolumeTo fail,mAudioManager is empty");
            return -1;
        }

        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // The step is a share of the maximum, with integer division. With a maximum of 15 and
        // percent 10 the step is 1; percent 5 gives 0, so the current volume is returned unchanged
        // and nothing is set. From 15 * 10 / 100 = 1 and a current volume of 15, the result is
        // capped at 15.
        int finalVolume = maxVolume * percent / 100;

        if (finalVolume <= 0) {
            return currentVolume;
        }

        finalVolume = currentVolume + finalVolume;

        if (finalVolume > maxVolume) {
            finalVolume = maxVolume;
        }

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, finalVolume, AudioManager.FLAG_SHOW_UI);
        return finalVolume;
    }


    /**
     * 按百分比减低音量
     */
    public int decreaseVolume(int percent) {
        if (null == mAudioManager) {
            InspectLog.e(TAG, "doVolumeTo fail,mAudioManager is empty");
            return -1;
        }

        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Same step rule as increaseVolume; for example, maximum 15, percent 20 and current 2 give
        // a step of 3 and 2 - 3 = -1, which is clamped to 0. A zero or negative percent returns
        // the current volume without setting it.
        int finalVolume = maxVolume * percent / 100;

        if (finalVolume <= 0) {
            return currentVolume;
        }

        finalVolume = currentVolume - finalVolume;

        if (finalVolume < 0) {
            finalVolume = 0;
        }

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, finalVolume, AudioManager.FLAG_SHOW_UI);

        return finalVolume;
    }


    /**
     * 根据值设置音量大小
     */
    public void doVolumeTo(int value) {
        if (null == mAudioManager) {
            InspectLog.e(TAG, "doVolumeTo fail,mAudioManager is empty");
            return;
        }

        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (TVCommonLog.isDebug()) {
            InspectLog.d(TAG, "doVolumeTo: maxVolume = " + maxVolume + ", curVolume = " + currentVolume + ", value = " + value);
        }

        // Negative values are ignored rather than clamped to 0, while values above the maximum are
        // clamped; with a maximum of 15, a value of 20 sets 15.
        if (value < 0) {
            return;
        }

        if (value > maxVolume) {
            // 最大不能超过音量的最大值
            value = maxVolume;
        }

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
    }


    /**
     * 取静音状态
     */
    public boolean getOutputMute() {
        // Each getter below returns a neutral value (false, 0 or an empty string) when the player
        // has been released or was never created.
        if (mTVKIMediaPlayer != null) {
            return mTVKIMediaPlayer.getOutputMute();
        }
        return false;
    }


    /**
     * 获取缓冲区百分比
     */
    public int getBufferPercent() {
        if (mTVKIMediaPlayer != null) {
            return (int) mTVKIMediaPlayer.getBufferPercent();
        }
        return 0;
    }


    /**
     * 取视频宽
     */
    public int getVideoWidth() {
        if (mTVKIMediaPlayer != null) {
            return mTVKIMediaPlayer.getVideoWidth();
        }
        return 0;
    }

    /**
     * 取视频高
     */
    public int getVideoHeight() {
        if (mTVKIMediaPlayer != null) {
            return mTVKIMediaPlayer.getVideoHeight();
        }
        return 0;
    }


    /**
     * 取视频流信息
     */
    public String getStreamDumpInfo() {
        if (mTVKIMediaPlayer != null) {
            return mTVKIMediaPlayer.getStreamDumpInfo();
        }
        return "";
    }

    /**
     * 取当前网速
     */
    public String getNetWorkSpeed() {
        // The player's source-1 speed is preferred. When it is not positive, the device-wide
        // received-byte counter is differenced against the last sample; for example, 500000 bytes
        // over 2000 ms gives 250000 bytes per second. The result is formatted with the platform
        // file-size formatter and suffixed with "/s".
        long currentNetSpeed = 0;

        if (mTVKIMediaPlayer != null) {
            // 1: p2p数据源
            currentNetSpeed = mTVKIMediaPlayer
                    .getDownloadSpeed(1);
            if (currentNetSpeed > 0) {
                // Averaging halves the distance to the new reading; for example, a last speed of
                // 200 and a new speed of 400 give 300.
                mLastNetSpeed = ((mLastNetSpeed + currentNetSpeed) / 2);
            }
            InspectLog.i(TAG, " getDownloadSpeed from p2p " + currentNetSpeed
                    + "KB/s ");
        }

        if (currentNetSpeed <= 0) {
            long curTotalRxBytes = TrafficStats.getTotalRxBytes();
            long curTime = System.currentTimeMillis();
            // The first local call only stores a baseline and returns a formatted 0.
            if (mLastTotalRxBytes == 0) {
                mLastTotalRxBytes = curTotalRxBytes;
                mLastTotalRxBytesTime = curTime;
                InspectLog.i(TAG, "getDownloadSpeed from local: initial sample");
            } else {
                // Guards the division against a zero or negative elapsed time; in that case
                // currentNetSpeed stays 0 and the stored average is used instead.
                if (curTime > mLastTotalRxBytesTime) {
                    currentNetSpeed = (curTotalRxBytes - mLastTotalRxBytes) * 1000 / (curTime - mLastTotalRxBytesTime);
                }
                mLastNetSpeed = ((mLastNetSpeed + currentNetSpeed) / 2);

                // A zero reading keeps the old baseline, so the next sample measures over the
                // longer interval. A non-zero reading advances the baseline to now.
                if (currentNetSpeed == 0) {
                    InspectLog.i(TAG, "getDownloadSpeed from local 0KB/s" + ", use last speed ");

                    currentNetSpeed = mLastNetSpeed;
                } else {
                    mLastTotalRxBytesTime = curTime;
                    mLastTotalRxBytes = curTotalRxBytes;
                }
                InspectLog.i(TAG, "getDownloadSpeed from local "
                        + Formatter.formatFileSize(mContext, currentNetSpeed) + "/s");
            }
        }

        return Formatter.formatFileSize(mContext, currentNetSpeed) + "/s";
    }

    /**
     * 打印堆栈信息
     */
    private void dumpStackTrace() {
        // Debug builds only; logs each frame of the calling thread's stack so the entry points of
        // the open, pause, play and stop paths can be traced.
        if (!TVCommonLog.isDebug()) {
            return;
        }

        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        StackTraceElement[] threads = allStackTraces.get(Thread.currentThread());
        if (null != threads) {
            for (StackTraceElement thread : threads) {
                InspectLog.d(TAG, thread.toString());
            }
        }
    }


    /**
     * 设置当前媒体播放器的相关监听器
     */
    private void setMediaPlayerListener() {
        // The same final listener instances are reattached after each rebuild, so all callbacks
        // from any player instance route to this manager.
        if (null != mTVKIMediaPlayer) {
            mTVKIMediaPlayer.setOnErrorListener(mOnErrorListener);
            mTVKIMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mTVKIMediaPlayer.setOnVideoPreparingListener(mOnVideoPreparingListener);
            mTVKIMediaPlayer.setOnVideoPreparedListener(mOnVideoPreparedListener);
            mTVKIMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mTVKIMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
            mTVKIMediaPlayer.setOnNetVideoInfoListener(mOnNetVideoInfoListener);
            mTVKIMediaPlayer.setOnInfoListener(mOnInfoListener);
            InspectLog.i(TAG, "set all listener");
        } else {
            InspectLog.e(TAG, "setMediaPlayerListener fail,mTVK_IMediaPlayer is empty");
        }
    }

    /**
     * 清理播放器listener引用关系
     */
    private void clearMediaPlayerListener() {
        // Called by stop() before release, so that no callback from the released player updates
        // mPlayerState or posts events.
        if (null != mTVKIMediaPlayer) {
            mTVKIMediaPlayer.setOnErrorListener(null);
            mTVKIMediaPlayer.setOnCompletionListener(null);
            mTVKIMediaPlayer.setOnVideoPreparingListener(null);
            mTVKIMediaPlayer.setOnVideoPreparedListener(null);
            mTVKIMediaPlayer.setOnVideoSizeChangedListener(null);
            mTVKIMediaPlayer.setOnSeekCompleteListener(null);
            mTVKIMediaPlayer.setOnNetVideoInfoListener(null);
            mTVKIMediaPlayer.setOnInfoListener(null);
            InspectLog.i(TAG, "clear all listener");
        } else {
            InspectLog.e(TAG, "clearMediaPlayerListener fail,mTVK_IMediaPlayer is empty");
        }
    }


    /**
     * 修复播放状态
     */
    private void fixPlayState() {

        // Re-applies the state this manager recorded after the SDK finishes an internal definition
        // switch or player retry; for example, PAUSED with the SDK not pausing triggers a pause.
        // Other states are left alone. The do-while(false) body runs exactly once.
        if (mTVKIMediaPlayer == null) {
            InspectLog.e(TAG, "fixPlayState player invalid");
            return;
        }

        InspectLog.i(TAG, "mPlayerState:" + mPlayerState + " isPauseing:"
                + mTVKIMediaPlayer.isPausing() + " isPlaying:"
                + mTVKIMediaPlayer.isPlaying());

        do {
            if (mPlayerState == DetectorPlayerConstants.PlayState.PAUSED
                    && !mTVKIMediaPlayer.isPausing()) {
                InspectLog.e(TAG, "PAUSED state,but mTVK_IMediaPlayer state wrong");
                mTVKIMediaPlayer.pause();
            } else if (mPlayerState == DetectorPlayerConstants.PlayState.STARTED
                    && !mTVKIMediaPlayer.isPlaying()) {
                InspectLog.e(TAG, "STARTED state,but mTVK_IMediaPlayer state wrong");
                mTVKIMediaPlayer.start();
            }
        } while (false);

    }


    /**
     * 播放器错误回调
     */
    private final OnErrorListener mOnErrorListener = new OnErrorListener() {
        // Copies the callback values into a DetectorErrorInfo, sets the state to ERROR so isIdle()
        // reports true, and posts an "error" event. Returning false leaves the callback's return
        // value at false.
        @Override
        public boolean onError(ITVKMediaPlayer mpImpl, int videoType, int errorType, int errorCode,
                               String detailInfo, Object infoModel) {
            InspectLog.i(TAG, "mOnErrorListener model:" + videoType + " what:"
                    + errorType + " position:" + errorCode + " detail:"
                    + detailInfo);

            if (mpImpl != null) {
                InspectLog.i(TAG, "CurrentPosition:" + mpImpl.getCurrentPosition()
                        + " Duration:" + mpImpl.getDuration());
            }

            DetectorErrorInfo errorInfo = new DetectorErrorInfo();
            errorInfo.model = videoType;
            errorInfo.what = errorType;
            errorInfo.position = errorCode;
            errorInfo.detailInfo = detailInfo;
            errorInfo.infoModel = infoModel;

            mPlayerState = DetectorPlayerConstants.PlayState.ERROR;
            notifyStateChange(DetectorPlayerConstants.EventName.ERROR, errorInfo);

            return false;
        }
    };

    /**
     * 播放器播放完成回调
     */
    private final OnCompletionListener mOnCompletionListener = new OnCompletionListener() {

        @Override
        public void onCompletion(ITVKMediaPlayer mpImpl) {
            InspectLog.i(TAG, "ITVKMediaPlayer OnCompletionListener");

            // A null player reference skips both the state change and the "completion" event.
            if (mpImpl == null) {
                InspectLog.e(TAG, "OnCompletionListener error,mpImpl is null");
                return;
            }

            InspectLog.i(TAG, "CurrentPosition:" + mpImpl.getCurrentPosition()
                    + " Duration:" + mpImpl.getDuration());
            mPlayerState = DetectorPlayerConstants.PlayState.STOPPED;
            notifyStateChange(DetectorPlayerConstants.EventName.COMPLETION);
        }
    };

    /**
     * 播放器准备中回调
     */
    private final OnVideoPreparingListener mOnVideoPreparingListener = new OnVideoPreparingListener() {

        @Override
        public void onVideoPreparing(ITVKMediaPlayer mpImpl) {
            InspectLog.i(TAG, "ITVKMediaPlayer OnVideoPreparingListener");
            // Fires after an open request, moving the state from OPEN to PREPARING and posting "preparing".
            mPlayerState = DetectorPlayerConstants.PlayState.PREPARING;
            notifyStateChange(DetectorPlayerConstants.EventName.PREPARING);
        }
    };

    /**
     * 播放器准备完成回调
     */
    private final OnVideoPreparedListener mOnVideoPreparedListener = new OnVideoPreparedListener() {

        @Override
        public void onVideoPrepared(ITVKMediaPlayer mpImpl) {
            // mVideoInfo is expected to be set by this point, since its duration is written
            // without a null check. Playback starts automatically: the state goes to PREPARED
            // with "prepared", start() is called, "play" is posted, and it becomes STARTED last.
            if (mpImpl == null) {
                InspectLog.e(TAG, "========  OnVideoPreparedListener error,calllBack ITVKMediaPlayer is empty ===");
                return;
            }

            mVideoInfo.setDuration(mpImpl.getDuration());

            InspectLog.i(TAG, "ITVKMediaPlayer OnVideoPreparedListener");
            mPlayerState = DetectorPlayerConstants.PlayState.PREPARED;
            notifyStateChange(DetectorPlayerConstants.EventName.PREPARED);
            mpImpl.start();

            notifyStateChange(DetectorPlayerConstants.EventName.PLAY);
            mPlayerState = DetectorPlayerConstants.PlayState.STARTED;
        }
    };


    /**
     * 播放器视频大小改变回调
     */
    private final OnVideoSizeChangedListener mSizeChangedListener = new OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(ITVKMediaPlayer mpImpl, int width, int height) {
            InspectLog.i(TAG, "ITVKMediaPlayer mSizeChangedListener width:" + width + " height:" + height);
            // Width and height are passed on as the second and third event sources, after the
            // manager itself.
            notifyStateChange(DetectorPlayerConstants.EventName.VIDEO_SIZE_CHANGED, width, height);
        }
    };


    /**
     * 播放器视频拖动完成回调
     */
    private final OnSeekCompleteListener mOnSeekCompleteListener = new OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(ITVKMediaPlayer mpImpl) {
            InspectLog.i(TAG, "ITVKMediaPlayer mOnSeekCompleteListener");
            notifyStateChange(DetectorPlayerConstants.EventName.SEEK_COMPLETE);
        }
    };


    /**
     * 播放器视频信息回调
     */
    private final OnNetVideoInfoListener mOnNetVideoInfoListener = new OnNetVideoInfoListener() {

        @Override
        public void onNetVideoInfo(ITVKMediaPlayer iTVKMediaPlayer, TVKNetVideoInfo tvkNetVideoInfo) {
            InspectLog.i(TAG, "ITVKMediaPlayer onNetVideoInfo");

            // Builds a fresh definition list by walking the SDK list from last to first, so the
            // stored order is the reverse of the SDK's. The current definition is set separately.
            // The result replaces mVideoInfo's definitions, which increaseDefinition and
            // decreaseDefinition index into.
            if (tvkNetVideoInfo != null && tvkNetVideoInfo.getDefinitionList() != null) {
                DetectorDefinition detectorDefinition = new DetectorDefinition();
                for (int i = tvkNetVideoInfo.getDefinitionList().size() - 1; i >= 0; i--) {

                    TVKNetVideoInfo.DefnInfo defnInfo = tvkNetVideoInfo.getDefinitionList().get(i);
                    if (defnInfo != null) {
                        DetectorDefinition.DeformatInfo deformatInfo = new DetectorDefinition.DeformatInfo(defnInfo);
                        detectorDefinition.addDeformatInfo(deformatInfo);
                        InspectLog.i(TAG, "definition info:" + deformatInfo.toString());
                    }

                }
                DetectorDefinition.DeformatInfo currentDefinition = new DetectorDefinition.DeformatInfo(tvkNetVideoInfo.getCurDefinition());
                detectorDefinition.currentDefinition = currentDefinition;
                InspectLog.d(TAG, "curr definition info:" + currentDefinition.toString());

                mVideoInfo.setDefs(detectorDefinition);
            } else {
                InspectLog.e(TAG, "Can't find definitionList");
            }

            // Posted even when no definition list was found, so listeners are notified in both
            // branches.
            notifyStateChange(DetectorPlayerConstants.EventName.VIDEO_UPDATE);
        }
    };

    /**
     * 切换清晰度，缓冲信息回调
     */
    private OnInfoListener mOnInfoListener = new OnInfoListener() {

        @Override
        public boolean onInfo(ITVKMediaPlayer iTVKMediaPlayer, int what, Object objInfo) {
            InspectLog.i(TAG, "ITVKMediaPlayer onInfo what:" + what);

            if (iTVKMediaPlayer != null) {
                InspectLog.i(TAG, "CurrentPosition:" + iTVKMediaPlayer.getCurrentPosition() + " Duration:" + iTVKMediaPlayer.getDuration());
            }

            // Each listed code maps to its own bus event. Codes 41 and 47 also re-sync the SDK
            // with mPlayerState through fixPlayState(). Code 26 is only logged, and other codes
            // post nothing.
            switch (what) {
                //缓冲开始
                case 21:
                    notifyStateChange(DetectorPlayerConstants.EventName.START_BUFFER);
                    break;
                //缓冲结束
                case 22:
                    notifyStateChange(DetectorPlayerConstants.EventName.END_BUFFER);
                    break;
                //切换清晰度
                case 40:
                    notifyStateChange(DetectorPlayerConstants.EventName.SWITCH_DEF_INNER_START);
                    InspectLog.i(TAG, "切换清晰度重试开始，extra: " + objInfo);
                    // The toast shows the definition reported by the SDK, converted to its common
                    // display string, inside a localized resource template.
                    if (objInfo != null && objInfo instanceof String) {
                        String curDefinition = DetectorDefinition.getCommonDefString((String) objInfo);
                        String retryChanging = mContext.getResources().getString(R.string.video_player_inner_switch_def_tips, curDefinition);
                        ToastTips.getInstance().showToastTipsBottom(mContext, retryChanging);
                    }
                    break;
                case 41:
                    notifyStateChange(DetectorPlayerConstants.EventName.SWITCH_DEF_INNER_END);
                    fixPlayState();
                    InspectLog.d(TAG, "切换清晰度结束");
                    break;
                //切换播放器重试
                case 29:
                    notifyStateChange(DetectorPlayerConstants.EventName.RETRY_PLAYER_START);
                    InspectLog.d(TAG, "切换播放器重试");
                    break;
                case 47:
                    notifyStateChange(DetectorPlayerConstants.EventName.RETRY_PLAYER_DONE);
                    InspectLog.d(TAG, "切换播放器重试结束");
                    fixPlayState();
                    break;
                //返回视频时长
                case 26:
                    InspectLog.d(TAG, "PLAYER_INFO_RETURN_VIDEO_DURATION");
            }

            // Returns false for every code, including those it acts on.
            return false;
        }
    };


    /**
     * Returns 0 when no player exists, so callers cannot tell a released player from zero-length
     * media.
     */
    public long getDuration() {
        if (null == mTVKIMediaPlayer) {
            return 0;
        }

        return mTVKIMediaPlayer.getDuration();

    }


    /**
     * Like getDuration, yields 0 when no player exists and otherwise forwards the SDK value
     * unchanged.
     */
    public long getCurrentPosition() {
        if (null == mTVKIMediaPlayer) {
            return 0;
        }

        return mTVKIMediaPlayer.getCurrentPosition();
    }


}
