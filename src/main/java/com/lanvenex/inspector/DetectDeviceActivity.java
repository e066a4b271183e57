/*
 * Shows the start page of a device playback check inside a plugin host and launches the detection
 * flow. onCreate reads the intent action, which picks either the default screen or a 4K variant,
 * and starts a DetectTaskManager load. The load's finish listener sets mIsTaskLoaded, and
 * startDeviceDetect checks that flag before opening SpecialSplashActivity for a result.
 * onActivityResult then reloads the task on the restart result code. On other codes it shows a
 * completion screen, exits with a cancel result, or, for the 4K action, passes the merged extras
 * back to the caller.
 */
package com.lanvenex.inspector;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvenex.inspector.task.ReportVCoinTaskRequest;
import com.lanvenex.inspector.utils.InspectLog;
import com.lanvenex.inspector.utils.ToastTips;
import com.tencent.qqlivetv.dynamicload.core.DLBasePluginFragmentActivity;
import com.tencent.qqlivetv.dynamicload.internal.DLIntent;
import com.tencent.qqlivetv.infmgr.InterfaceTools;
import com.tencent.qqlivetv.modules.ott.network.ITVResponse;
import com.tencent.qqlivetv.modules.ott.network.TVRespErrorData;
import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;
import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;
import com.tencent.qqlivetv.plugincenter.proxy.StatisticUtil;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

import java.util.HashMap;
import java.util.Map;

public class DetectDeviceActivity extends DLBasePluginFragmentActivity {
    private static final String PAGE_ID = "page_play_check";
    /**
     * Request code for the detection launch, matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_DETECT = 1001;
    /**
     * Result code by which the detection screen asks for a fresh run.
     */
    public static final int RESULT_CODE_RESTART = 10;
    private static final String TAG = "DetectDeviceActivity";
    /**
     * Only "action_4k_detection", compared case-insensitively, selects the 4K path; any other
     * value, including null, takes the default path.
     */
    private String mAction;
    private Button mBtn1;
    private Button mBtn2;
    private Handler mHandler;
    /**
     * False until DetectTaskManager reports that the load has finished, and reset to false before
     * each reload; volatile so a write from the listener is seen by the click handlers.
     */
    private volatile boolean mIsTaskLoaded;
    private ImageView mMissionIcon;
    private TextView mMissionTips;
    private TextView mMissionTitle;
    /**
     * Kept in a field so the same listener can be handed to init again when a restart result
     * reloads the task.
     */
    private DetectTaskManager.OnTaskLoadFinishListener mOnTaskLoadFinishListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        InspectLog.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_default));
        }
        // An inflate failure is only logged, so the rest of onCreate still runs.
        try {
            setContentView(R.layout.tvd_activity_main);
        } catch (Exception e) {
            InspectLog.e(TAG, "setContentView failed:" + e.getMessage());
        }
        this.mIsTaskLoaded = false;
        // Overwritten by the intent's action whenever an intent exists, so this default survives
        // only when getIntent returns null.
        this.mAction = DetectTaskManager.ACTION_DEFAULT_DETECTION;
        if (getIntent() != null) {
            this.mAction = getIntent().getAction();
        }
        this.mHandler = new Handler(Looper.getMainLooper());
        this.mOnTaskLoadFinishListener = new DetectTaskManager.OnTaskLoadFinishListener() {
            @Override
            public void onTaskLoadFinish() {
                mIsTaskLoaded = true;
                // Only the 4K path shows the task description. The update is posted to the
                // main-looper handler because it touches a view, and a null or empty description
                // leaves the layout's text in place.
                if (DetectTaskManager.ACTION_4K_DETECTION.equalsIgnoreCase(mAction)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String taskDescription = DetectTaskManager.getInstance().getTaskDescription();
                            InspectLog.d(TAG, "onTaskLoadFinish, description:" + taskDescription);
                            if (!TextUtils.isEmpty(taskDescription)) {
                                mMissionTips.setText(taskDescription);
                            }
                        }
                    });
                }
            }
        };
        // Views are bound before init so that mMissionTips is set before any load callback can
        // post to it.
        initView();
        DetectTaskManager.getInstance().init(this.mAction, this.mOnTaskLoadFinishListener);
        StatisticUtil.setPageId(this, PAGE_ID);
    }

    private void initView() {
        this.mMissionIcon = findViewById(R.id.tvd_mission_start_icon);
        this.mMissionTitle = findViewById(R.id.mission_start_title);
        this.mMissionTips = findViewById(R.id.mission_start_tips);
        this.mBtn1 = findViewById(R.id.tvd_mission_btn_1);
        this.mBtn2 = findViewById(R.id.tvd_mission_btn_2);
        initViewWithAction();
        // Runs after initViewWithAction, so the reporting tags land on whichever buttons the
        // fields hold at that point. In the 4K first-try case these are the buttons of the
        // replaced layout.
        doDTReport(this.mBtn1, this.mBtn1.getText() == null ? "" : this.mBtn1.getText().toString());
        doDTReport(this.mBtn2, this.mBtn2.getText() == null ? "" : this.mBtn2.getText().toString());
    }

    private void initViewWithAction() {
        InspectLog.i(TAG, "init view with action:" + this.mAction);
        if (DetectTaskManager.ACTION_4K_DETECTION.equalsIgnoreCase(this.mAction)) {
            initViewWith4K();
        } else {
            initViewWithDefault();
        }
    }

    /**
     * Button 1 reports and starts detection; button 2 only finishes, without setting a plugin
     * result.
     */
    private void initViewWithDefault() {
        StatisticUtil.reportUAStream("playtestpage", null, null, null, null, null, "playtestpage_load_finished", null, null, "show", null);
        this.mBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClickDTReport(v);
                StatisticUtil.reportUAStream("playtestpage", null, null, null, null, null, "playtestpage_start", null, null, "click", null);
                startDeviceDetect();
            }
        });
        this.mBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClickDTReport(v);
                finish();
            }
        });
    }

    private void initViewWith4K() {
        // Reads a stored flag that defaults to false; a null value returns at once and leaves the
        // views as inflated.
        Boolean hasFailed = (Boolean) AppToolsProxy.getInstance().getValueForKey(DetectTaskManager.HAS_DETECT_4K_FAILED, Boolean.class, false);
        if (hasFailed == null) {
            return;
        }
        // A past failure keeps the current layout but changes its title, tips, icon and button
        // labels. Button 1 becomes a cancel exit and button 2 a retry.
        if (hasFailed) {
            StatisticUtil.reportUAStream("playtestpage", null, null, null, null, null, "repeattest_btn_show", null, null, "show", null);
            this.mMissionTitle.setText(R.string.detect_4k_has_failed_title);
            this.mMissionTips.setText(R.string.detect_4k_has_failed_tips);
            RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) this.mMissionTitle.getLayoutParams();
            // Falls back to wrap-content params when the view has none, so the margin and size
            // changes below always have an object to write to.
            if (titleParams == null) {
                titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            titleParams.topMargin = 0;
            this.mMissionTitle.setLayoutParams(titleParams);
            this.mMissionIcon.setImageResource(R.drawable.detect_start_icon_4k_not_support);
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) this.mMissionIcon.getLayoutParams();
            if (iconParams == null) {
                iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            // Icon size is given in design pixels and scaled to the screen through designpx2px.
            iconParams.width = AppToolsProxy.getInstance().designpx2px(259.33f);
            iconParams.height = AppToolsProxy.getInstance().designpx2px(250.67f);
            this.mMissionIcon.setLayoutParams(iconParams);
            this.mBtn1.setText(R.string.detect_4k_has_failed_cancel);
            this.mBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClickDTReport(v);
                    failureExit();
                }
            });
            this.mBtn2.setText(R.string.detect_4k_has_failed_start);
            this.mBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClickDTReport(v);
                    StatisticUtil.reportUAStream("playtestpage", null, null, null, null, null, "repeattest_btn_click", null, null, "click", null);
                    startDeviceDetect();
                }
            });
            // Focus goes to the retry button so a remote's OK key starts detection at once.
            this.mBtn2.requestFocus();
            return;
        }
        // A first 4K attempt switches to a separate layout; only the tips view and the two buttons
        // are looked up again from it.
        setContentView(R.layout.tvd_activity_main_4k);
        StatisticUtil.reportUAStream("playtestpage", null, null, null, null, null, "4ktest_page_show", null, null, "show", null);
        this.mMissionTips = findViewById(R.id.mission_start_tips_4k);
        this.mBtn1 = findViewById(R.id.tvd_mission_btn_1_4k);
        this.mBtn2 = findViewById(R.id.tvd_mission_btn_2_4k);
        this.mBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClickDTReport(v);
                failureExit();
            }
        });
        this.mBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClickDTReport(v);
                StatisticUtil.reportUAStream("playtestpage", null, null, null, null, null, "test_btn_click", null, null, "click", null);
                startDeviceDetect();
            }
        });
        this.mBtn2.requestFocus();
    }

    /**
     * The parameter named cancel carries the button's visible text, stored as btn_text. The other
     * module parameters are fixed, and each button is tagged with element id "open_btn".
     */
    private void doDTReport(View btn, String cancel) {
        StatisticUtil.setElementId(btn, "open_btn");
        Map<String, String> map = new HashMap<>();
        map.put("mod_id_tv", "more_setting_detail");
        map.put("mod_type", "");
        map.put("mod_title", "更多设置详情");
        map.put("mod_idx", "0");
        map.put("group_idx", "0");
        map.put("component_idx", "0");
        map.put("line_idx", "0");
        map.put("grid_idx", "0");
        map.put("item_idx", "0");
        map.put("jump_to", "0");
        map.put("btn_text", "" + cancel);
        StatisticUtil.setElementParams(btn, map);
    }

    /**
     * The launch happens only after the task load has finished. Otherwise a bottom toast asks the
     * user to wait and the click is dropped, so the user must press again.
     */
    private void startDeviceDetect() {
        if (this.mIsTaskLoaded) {
            DLIntent intent = new DLIntent();
            intent.setPluginClass(SpecialSplashActivity.class);
            startPluginActivityForResult(intent, REQUEST_CODE_DETECT);
            return;
        }
        ToastTips.getInstance().showToastTipsBottom(this.mContext, getResources().getString(R.string.video_loading_wait_tips), Toast.LENGTH_SHORT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        InspectLog.i(TAG, "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + data);
        if (requestCode == REQUEST_CODE_DETECT) {
            // In the 4K flow every result except the restart code goes straight back to the
            // caller. The caller gets the same result code, and this page closes.
            if (DetectTaskManager.ACTION_4K_DETECTION.equalsIgnoreCase(this.mAction)) {
                // Restart: clear the flag, reload the task and redraw the 4K screen from the main
                // layout, so detection is blocked until the new load finishes.
                if (resultCode == RESULT_CODE_RESTART) {
                    this.mIsTaskLoaded = false;
                    DetectTaskManager.getInstance().init(this.mAction, this.mOnTaskLoadFinishListener);
                    setContentView(R.layout.tvd_activity_main);
                    initView();
                    return;
                }
                Intent intent = getIntent();
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // Result extras are laid over the original intent's extras, so on a shared key the
                // result wins. For example, original a=1 and result a=2 send a=2 back.
                if (data != null) {
                    Bundle resultExtras = data.getExtras();
                    if (resultExtras != null) {
                        bundle.putAll(resultExtras);
                    }
                }
                intent.putExtras(bundle);
                setPluginResult(resultCode, intent);
                finish();
            } else if (resultCode == RESULT_CODE_RESTART) {
                this.mIsTaskLoaded = false;
                DetectTaskManager.getInstance().init(this.mAction, this.mOnTaskLoadFinishListener);
                initViewWithDefault();
            } else if (resultCode == RESULT_OK) {
                rebindViewWithDefault();
            } else if (resultCode == RESULT_CANCELED) {
                failureExit();
            }
        }
    }

    /**
     * Reuses the default views as a completion screen whose single button reports success, fires
     * the vcoin request and closes. Button 2 is hidden.
     */
    private void rebindViewWithDefault() {
        this.mMissionIcon.setImageResource(R.drawable.detect_finish_icon);
        this.mMissionTitle.setText(R.string.detect_mission_back_title);
        this.mMissionTips.setText(R.string.detect_mission_back_tips);
        this.mBtn1.setText(R.string.detect_mission_back);
        this.mBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClickDTReport(v);
                DetectTaskManager.getInstance().reportDetectTaskResult(true);
                reportVCoinTask();
                finish();
            }
        });
        this.mBtn2.setVisibility(View.GONE);
    }

    private void doClickDTReport(View v) {
        StatisticUtil.reportClickEvent(v, StatisticUtil.getViewParams("imp", v));
    }

    /**
     * Sends the request with mode 3 and the sub-process cookie. The outcome is only logged, and
     * the caller finishes without waiting for it.
     */
    private void reportVCoinTask() {
        TvLog.i(TAG, "report vcoin task");
        ReportVCoinTaskRequest request = new ReportVCoinTaskRequest();
        request.setRequestMode(3);
        request.setCookie(AppSettingProxy.getInstance().getCommonCookieInSubProcess());
        InterfaceTools.netWorkService().get(request, new ITVResponse<String>() {
            @Override
            public void onSuccess(String response, boolean byCache) {
                TvLog.w(TAG, "reportVCoinTask onResponse" + response);
            }

            public void onFailure(TVRespErrorData error) {
                TvLog.w(TAG, "task failed:" + error);
            }
        });
    }

    /**
     * Back is treated like a cancel button, so the caller always receives a cancel result instead of the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        failureExit();
    }

    /**
     * Sets a cancelled plugin result before finishing, so the launcher sees a cancelled check.
     */
    private void failureExit() {
        setPluginResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDestroy() {
        InspectLog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Same page id that onCreate registers with StatisticUtil.
     */
    public String getDTPageId() {
        return PAGE_ID;
    }
}
