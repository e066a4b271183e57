/*
 * Runs a full-screen playback check as a plugin activity. onCreate inflates the layout and keeps
 * the screen on. It then wires the view stubs and video view into modules, wraps them in a
 * DetectorPlayerMgr on a freshly started event bus, and opens the player from the intent's start
 * parameters. The lifecycle callbacks pause or resume playback and broadcast matching events on
 * that shared bus. Back either ends the check while loading or shows an exit dialog that holds
 * playback paused. onDestroy exits the modules, stops the player and destroys the bus, in that
 * order.
 */
package com.lanvenex.inspector.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;

import com.lanvenex.inspector.DetectDeviceActivity;
import com.lanvenex.inspector.DetectTaskManager;
import com.lanvenex.inspector.R;
import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.player.core.DetectorPlayerMgr;
import com.lanvenex.inspector.player.core.DetectorPlayerVideoView;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;
import com.lanvenex.inspector.player.model.StartPlayParam;
import com.lanvenex.inspector.player.model.StartPlayParamConstant;
import com.lanvenex.inspector.player.module.IDetectorModuleBase;
import com.lanvenex.inspector.player.module.autocontrol.PlayerControllerProxyImpl;
import com.lanvenex.inspector.player.module.errorview.DetectorErrorViewPresenter;
import com.lanvenex.inspector.player.module.loading.DetectorLoadingViewPresenter;
import com.lanvenex.inspector.player.module.monitor.TaskExecMonitor;
import com.lanvenex.inspector.player.module.statusbar.DetectorStatusBarPresenter;
import com.lanvenex.inspector.utils.AppUtils;
import com.lanvenex.inspector.utils.InspectLog;
import com.lanvenex.inspector.widget.FullScrennBlurDialog;
import com.tencent.qqlivetv.dynamicload.core.DLBasePluginFragmentActivity;
import com.tencent.qqlivetv.plugincenter.proxy.StatisticUtil;

import java.util.LinkedList;

/**
 * The full player activity for plugin.
 */
public class FullPlayerActivityForPlugin extends DLBasePluginFragmentActivity {
    private static final String TAG = "FullPlayerActivityForPlugin";
    private static final String PAGE_ID = "page_play_check";
    protected View mRootView;
    /**
     * Built on the first back press that is not during loading, then reused; its dismiss listener
     * resumes playback.
     */
    private FullScrennBlurDialog mBackAlertDialog;
    private DetectorPlayerVideoView mDetectorPlayerVideoView;
    /**
     * Shared by the manager and every module; created and started in initPlayerBase, destroyed in
     * onDestroy.
     */
    private DetectorPlayerEventBus mDetectorPlayerEventBus;
    private DetectorPlayerMgr mDetectorPlayerMgr;
    private ViewStub mStatusBarViewStub;
    private ViewStub mErrorViewStub;
    private ViewStub mMonitorViewStub;
    private DetectorLoadingViewPresenter mLoadingPresenter;
    private ViewStub mLoadingViewStub;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        InspectLog.i(TAG, "onCreate:" + mContext);
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up every view below by id.
        setContentView(R.layout.tvd_layout_fragment_base_player);
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Order matters: collectModules needs the stubs and video view found here, and init needs
        // the manager built by initPlayerBase.
        initViews();
        initPlayerBase();
        init(getIntent());
        StatisticUtil.setPageId(this, getDTPageId());
    }

    public String getDTPageId() {
        return PAGE_ID;
    }

    private void initViews() {
        mRootView = findViewById(R.id.tvd_root_view);
        // With no root view, the stubs and video view stay null, so createPlayerMgr logs and
        // leaves the manager null, and every later play, pause and stop call is skipped.
        if (mRootView == null) {
            InspectLog.e(TAG, "can not find root view");
            return;
        }
        mStatusBarViewStub = mRootView.findViewById(R.id.tvd_video_status_bar);
        mErrorViewStub = mRootView.findViewById(R.id.tvd_player_error_view);
        mMonitorViewStub = mRootView.findViewById(R.id.tvd_player_task_monitor);
        mLoadingViewStub = mRootView.findViewById(R.id.tvd_player_loading_view);
        mDetectorPlayerVideoView = mRootView.findViewById(R.id.tvd_controller_view);
    }

    private void initPlayerBase() {
        // The bus is started before any module or the manager exists, because both are handed this
        // instance.
        mDetectorPlayerEventBus = new DetectorPlayerEventBus();
        mDetectorPlayerEventBus.start();
        LinkedList<IDetectorModuleBase> modules = collectModules();
        createPlayerMgr(modules);
        // Runs only after createPlayerMgr, since entering the modules goes through the manager.
        initModules();
    }

    /**
     * Builds the modules in a fixed order. The loading presenter is also kept in a field so
     * onBackPressed can ask whether loading is still running. The video view is added as found and
     * is null if the root lookup failed.
     */
    protected final LinkedList<IDetectorModuleBase> collectModules() {
        LinkedList<IDetectorModuleBase> detectorModules = new LinkedList<>();
        detectorModules.add(new DetectorStatusBarPresenter(mStatusBarViewStub, mContext));
        detectorModules.add(new DetectorErrorViewPresenter(mErrorViewStub, mContext));
        detectorModules.add(mDetectorPlayerVideoView);
        detectorModules.add(new PlayerControllerProxyImpl(null, mContext));
        detectorModules.add(new TaskExecMonitor(mMonitorViewStub, mContext));
        mLoadingPresenter = new DetectorLoadingViewPresenter(mLoadingViewStub, mContext);
        detectorModules.add(mLoadingPresenter);
        return detectorModules;
    }

    private void createPlayerMgr(LinkedList<IDetectorModuleBase> modules) {
        // Creates the manager at most once; a repeated call keeps the existing one.
        if (mDetectorPlayerMgr == null) {
            if (mDetectorPlayerVideoView != null) {
                mDetectorPlayerMgr = new DetectorPlayerMgr(mContext, mDetectorPlayerEventBus, mDetectorPlayerVideoView, modules);
                InspectLog.i(TAG, "create DetectorPlayerMgr@" + mDetectorPlayerMgr);
            } else {
                InspectLog.e(TAG, "create DetectorPlayerMgr failed: no video view");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        InspectLog.i(TAG, "onNewIntent " + mContext);
        // A new intent to this running activity starts a fresh play request with its own
        // parameters.
        init(intent);
    }

    /**
     * Builds a new StartPlayParam on each call from the intent extras. Missing strings become
     * null; missing numbers fall back to type 2, enforced player type 0 and format 0; missing
     * flags become false. A null intent falls back to the activity's launch intent.
     */
    private void init(Intent intent) {
        InspectLog.i(TAG, "init play at" + mContext);
        if (intent == null) {
            intent = getIntent();
        }
        StartPlayParam param = new StartPlayParam();
        param.title = intent.getStringExtra(StartPlayParamConstant.PLAY_PARAM_TITLE);
        param.url = intent.getStringExtra(StartPlayParamConstant.PLAY_PARAM_URL);
        param.type = intent.getIntExtra(StartPlayParamConstant.PLAY_PARAM_TYPE, 2);
        param.cid = intent.getStringExtra(StartPlayParamConstant.PLAY_PARAM_CID);
        param.vid = intent.getStringExtra(StartPlayParamConstant.PLAY_PARAM_VID);
        param.definition = intent.getStringExtra(StartPlayParamConstant.PLAY_PARAM_DEF);
        param.controls = intent.getStringExtra(StartPlayParamConstant.PLAY_PARAM_CONTROLS);
        param.enforcePlayerType = intent.getIntExtra(StartPlayParamConstant.PLAY_PARAM_PLAYER_TYPE, 0);
        param.enablePlayerSwitch = intent.getBooleanExtra(StartPlayParamConstant.PLAY_PARAM_PLAYER_SWITCH, false);
        param.enforceFormat = intent.getIntExtra(StartPlayParamConstant.PLAY_PARAM_FORMAT, 0);
        param.enableDefSwitch = intent.getBooleanExtra(StartPlayParamConstant.PLAY_PARAM_DEF_SWITCH, false);
        param.isDrm = intent.getBooleanExtra(StartPlayParamConstant.PLAY_PARAM_IS_DRM, false);
        param.isHdr = intent.getBooleanExtra(StartPlayParamConstant.PLAY_PARAM_IS_HDR, false);
        if (mDetectorPlayerMgr != null) {
            mDetectorPlayerMgr.openPlayerWithParam(param);
        } else {
            InspectLog.e(TAG, "openPlayer fail, mTvMediaPlayerMgr is not ready");
        }
    }

    @Override
    public void onBackPressed() {
        // While loading is still shown, back ends the check at once with code 10, with no dialog
        // and no pause.
        if (mLoadingPresenter != null && mLoadingPresenter.isLoading()) {
            AppUtils.finishDetect(mContext, DetectDeviceActivity.RESULT_CODE_RESTART, null);
            return;
        }
        // The dismiss listener announces the dialog closed and restarts playback, so any way of
        // dismissing it resumes the video.
        if (mBackAlertDialog == null) {
            mBackAlertDialog = DetectTaskManager.getInstance().getExitDialogBuilder(mContext).create();
            mBackAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDetectorPlayerEventBus.notifyStateChange(DetectorPlayerConstants.EventName.BACK_DIALOG_CLOSE);
                    if (mDetectorPlayerMgr != null) {
                        mDetectorPlayerMgr.play();
                    }
                }
            });
        }
        // The open event goes out before the dialog shows; playback is paused after it is on
        // screen and stays paused until dismissal.
        mDetectorPlayerEventBus.notifyStateChange(DetectorPlayerConstants.EventName.BACK_DIALOG_OPEN);
        mBackAlertDialog.show();
        if (mDetectorPlayerMgr != null) {
            mDetectorPlayerMgr.pause(false);
        }
    }

    @Override
    public void onResume() {
        InspectLog.i(TAG, "onResume mContext:" + mContext);
        // Both the play call and the resume event need a manager. onPause, by contrast, sends its
        // event even when there is none.
        if (mDetectorPlayerMgr != null) {
            mDetectorPlayerMgr.play();
            mDetectorPlayerEventBus.notifyStateChange(DetectorPlayerConstants.EventName.ACTIVITY_RESUME);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        InspectLog.i(TAG, "onPause mContext:" + mContext);
        if (mDetectorPlayerMgr != null) {
            mDetectorPlayerMgr.pause(false);
        }
        mDetectorPlayerEventBus.notifyStateChange(DetectorPlayerConstants.EventName.ACTIVITY_PAUSE);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        InspectLog.i(TAG, "onDestroy " + mContext);
        // Modules exit first, while the bus is still alive, so they can unsubscribe; the video
        // view removes its listeners from the bus on exit.
        deinitModules();
        if (mDetectorPlayerMgr != null) {
            mDetectorPlayerMgr.stop(false);
        }
        if (mRootView != null) {
            mRootView.setOnKeyListener(null);
        }
        mDetectorPlayerEventBus.destroy();
        // The manager is cleared before the dialog is dismissed below, so the dismiss listener
        // skips its play call on the stopped player.
        mDetectorPlayerMgr = null;
        if (mBackAlertDialog != null && mBackAlertDialog.isShowing()) {
            mBackAlertDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Enters every module through the manager; with no manager, nothing is entered and only an
     * error is logged.
     */
    public void initModules() {
        if (mDetectorPlayerMgr != null) {
            mDetectorPlayerMgr.allModulesEnter();
        } else {
            InspectLog.e(TAG, "initModules fail,mTVMediaPlayerLogic is empty");
        }
    }

    public void deinitModules() {
        InspectLog.i(TAG, "deinitModules，mContext " + mContext);
        if (mDetectorPlayerMgr != null) {
            mDetectorPlayerMgr.allModulesExit();
        } else {
            InspectLog.e(TAG, "mTVMediaPlayerLogic is empty，mContext " + mContext);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        InspectLog.i(TAG, "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + data);
        // For the two request codes handled here, a result with no data ends the check as false.
        // RESULT_OK with isClosePage true ends it as true and passes the data on. Any other
        // outcome leaves the page open.
        if ((requestCode == 1235) || (requestCode == 1236)) {
            if (data == null) {
                AppUtils.finishDetect(mContext, false);
                return;
            }
            boolean isClosePage = data.getBooleanExtra("isClosePage", false);
            if ((resultCode == Activity.RESULT_OK) && isClosePage) {
                AppUtils.finishDetect(mContext, true, data);
            }
        }
    }
}
