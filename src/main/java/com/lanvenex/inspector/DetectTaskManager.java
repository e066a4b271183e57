/*
 * Drives a playback-detection session as a process-wide singleton. init picks a task group from
 * TaskStorage on a background thread: the 4K group for the 4K action, the default group otherwise.
 * scheduleNextTask then starts the group's tasks in list order, skipping any already marked
 * executed. Callers report each section's outcome through setStateAndScheduleNext or
 * setFailedAndScheduleNext, which advance sections and then tasks, and call AppUtils.finishDetect
 * when none remain. The answer-sheet dialog turns the current task's two-option question into one
 * of those calls; in 4K mode it instead stores the verdict and finishes or opens pay/login. For
 * the default action, results of tasks run so far are flattened, serialized with Gson and reported
 * with hardware figures.
 */
package com.lanvenex.inspector;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lanvenex.inspector.task.TaskStorage;
import com.lanvenex.inspector.task.base.BaseTask;
import com.lanvenex.inspector.task.base.OptionItem;
import com.lanvenex.inspector.task.base.QuestItem;
import com.lanvenex.inspector.task.base.TaskGroup;
import com.lanvenex.inspector.task.base.TaskResult;
import com.lanvenex.inspector.utils.AppUtils;
import com.lanvenex.inspector.utils.DeviceUtils;
import com.lanvenex.inspector.utils.InspectLog;
import com.lanvenex.inspector.utils.ToastTips;
import com.lanvenex.inspector.widget.FullScrennBlurDialog;
import com.tencent.qqlivetv.plugincenter.proxy.AppH5Proxy;
import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;
import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;
import com.tencent.qqlivetv.plugincenter.proxy.StatisticUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * 专门管理检测任务的类
 *
 */
public class DetectTaskManager {
    private static final String TAG = "DetectTaskManager";
    // 记录检测次数
    private static final String HAS_DETECT_TIMES = "has_detect_4k_times";
    // 最大检测播放的次数
    private static final int MAX_DETECT_TIMES = 2;
    /**
     * Written by the 4K answer sheet: true when the positive (abnormal) button is clicked, false
     * when the negative (normal) one is.
     */
    public static final String HAS_DETECT_4K_FAILED = "has_detect_4k_failed";
    /**
     * Common-config key whose digits-only value replaces MAX_DETECT_TIMES in record4kDetectTimes.
     */
    private static final String MAX_DETECT_TIMES_4K = "max_detect_times_4k";

    /**
     * Action values for init. An empty action falls back to the default. Only the 4K action loads
     * a different group, so the Dolby action runs the default group but, like 4K, reports no
     * results in reportDetectTaskResult.
     */
    public static final String ACTION_DEFAULT_DETECTION = "action_default_detection";
    public static final String ACTION_4K_DETECTION = "action_4k_detection";
    public static final String ACTION_DOLBY_DETECTION = "action_dolby_detection";

    /**
     * Created lazily in getInstance with double-checked locking; volatile makes the fully
     * constructed instance visible to other threads.
     */
    private volatile static DetectTaskManager sInstance;

    /**
     * Null until the loader thread started by init assigns it; while null, scheduleNextTask
     * returns false and getTaskResult and getTaskDescription return null.
     */
    private TaskGroup mDetectTaskGroup;
    /**
     * Task now running; init resets it to null so the next scheduleNextTask scans from index 0.
     */
    private BaseTask mCurTask;
    /**
     * Set by init and compared case-insensitively wherever 4K-specific behaviour is chosen.
     */
    private String mInitialAction;

    private DetectTaskManager() {

    }

    /**
     * Called on the loader thread, while the manager's lock is held, right after the task group is
     * assigned.
     */
    public interface OnTaskLoadFinishListener {
        void onTaskLoadFinish();
    }

    public static DetectTaskManager getInstance() {
        if (sInstance == null) {
            synchronized (DetectTaskManager.class) {
                if (sInstance == null) {
                    sInstance = new DetectTaskManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Same as init(action, null): the group still loads asynchronously, just without a callback.
     */
    public void init(String action) {
        init(action, null);
    }

    /**
     * 初始化检测任务
     *
     * @param action
     */
    public void init(String action, final OnTaskLoadFinishListener listener) {
        if (!TextUtils.isEmpty(action)) {
            mInitialAction = action;
        } else {
            mInitialAction = ACTION_DEFAULT_DETECTION;
        }
        // Clearing the current task makes the next scheduleNextTask start from the first
        // unexecuted task of the newly loaded group.
        mCurTask = null;
        // 耗时操作，放到单独线程
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Locking on the manager serialises loads from overlapping init calls, and the
                // listener runs before the lock is released.
                synchronized (DetectTaskManager.this) {
                    if (ACTION_4K_DETECTION.equalsIgnoreCase(mInitialAction)) {
                        mDetectTaskGroup = TaskStorage.getInstance().get4KTaskGroup();
                    } else {
                        mDetectTaskGroup = TaskStorage.getInstance().getTaskGroup();
                    }
                    if (listener != null) {
                        listener.onTaskLoadFinish();
                    }
                }
            }
        });
    }

    /**
     * Null until the task group has loaded.
     */
    public String getTaskDescription() {
        if (mDetectTaskGroup != null) {
            return mDetectTaskGroup.getTaskGroupDescription();
        }
        return null;
    }

    public boolean isDetect4K() {
        return ACTION_4K_DETECTION.equalsIgnoreCase(mInitialAction);
    }

    /**
     * 设置检测状态，并且切换为下一个Section
     * @param context
     * @param costMills
     * @param sectionResults
     */
    public void setStateAndScheduleNext(Context context, long costMills, List<Integer> sectionResults) {
        // Does nothing when no task is running. Only the current section gets the results; if the
        // task has another section, that becomes current and no task switch happens. Otherwise the
        // next unexecuted task starts, and finishDetect(context, true) is called when none is
        // left.
        if (mCurTask == null) {
            return;
        }
        InspectLog.e(TAG, "set state in task:" + mCurTask.getTaskTitle() + ", section:" + mCurTask.getCurrentSection());
        mCurTask.setSectionResult(sectionResults, costMills);
        if (!mCurTask.switchToNextSection()) {
            // 调度下一个任务， 如果无下一个任务，结束检测
            if (!scheduleNextTask(context)) {
                AppUtils.finishDetect(context, true);
            }
        }
    }

    /**
     * The playback-failed toast appears whenever isCheated is false, even with no current task;
     * the answer sheet passes true so choosing its first option shows no toast.
     */
    public void setFailedAndScheduleNext(Context context, long costMills, List<Integer> sectionResults, boolean isCheated) {
        if (!isCheated) {
            ToastTips.getInstance().showToastTipsBottom(context, "播放失败，继续下一个任务", Toast.LENGTH_SHORT);
        }
        if (mCurTask == null) {
            return;
        }
        InspectLog.e(TAG, "set failed in task:" + mCurTask.getTaskTitle() + ", section:" + mCurTask.getCurrentSection());
        // Each pass stores the results before trying to advance, so the section current on entry
        // and every later one get the same list and cost; the loop ends when switchToNextSection
        // reports no further section.
        while (true) {
            mCurTask.setSectionResult(sectionResults, costMills);
            if (!mCurTask.switchToNextSection()) {
                break;
            }
        }
        // 如果无下一个任务，结束检测
        if (!scheduleNextTask(context)) {
            AppUtils.finishDetect(context, true);
        }

    }

    /**
     * 调度下一个任务
     *
     * @param context
     * @return
     */
    boolean scheduleNextTask(Context context) {
        if (mDetectTaskGroup == null) {
            InspectLog.e(TAG, "scheduleNextTask failed, taskgroup empty");
            // 说明检测任务还未准备好，此时直接返回
            return false;
        }
        // Marking the outgoing task executed keeps the scan below from choosing it again and makes
        // getTaskResult treat it as run.
        if (mCurTask != null) {
            mCurTask.setExecuted(true);
        }
        // The scan starts just after the current task, or at 0 when none is running. For tasks [A,
        // B, C] with B current it checks only C, so an unexecuted A is not revisited.
        int nextTaskIndex = 0;
        if (mCurTask != null) {
            nextTaskIndex = mDetectTaskGroup.getTaskList().indexOf(mCurTask) + 1;
        }
        for (; nextTaskIndex < mDetectTaskGroup.getTaskList().size(); nextTaskIndex++) {
            BaseTask task = mDetectTaskGroup.getTaskList().get(nextTaskIndex);
            // The first unexecuted task is started and becomes current before the loop stops.
            if (!task.isExecuted()) {
                task.execute(context);
                mCurTask = task;
                break;
            }
        }
        // True only when the loop broke on a task. Running off the end, including on an empty
        // list, returns false and leaves mCurTask unchanged.
        return nextTaskIndex != mDetectTaskGroup.getTaskList().size();
    }

    /**
     * Shorter overloads pass a null container, canRecord true and a null dirtyData.
     */
    public FullScrennBlurDialog getAnswerSheetDialog(final Context context) {
        return getAnswerSheetDialog(context, null);
    }

    public FullScrennBlurDialog getAnswerSheetDialog(final Context context, View container) {
        return getAnswerSheetDialog(context, container, true);
    }

    /**
     * 生成答题的Dialog
     *
     * @param context
     * @return
     */
    public FullScrennBlurDialog getAnswerSheetDialog(final Context context, View container, final boolean canRecord) {
        return getAnswerSheetDialog(context, container, canRecord, null);
    }

    public FullScrennBlurDialog getAnswerSheetDialog(final Context context, View container, final boolean canRecord, final Intent dirtyData) {
        // Returns null with no current task or context, or when the quest lacks exactly two
        // options: option 0 becomes the positive button and option 1 the negative one.
        if (mCurTask == null || context == null) {
            return null;
        }
        final QuestItem quest = mCurTask.getTaskQuest();
        final List<OptionItem> optionItems = quest.getOptions();
        if (optionItems == null || optionItems.size() != 2) {
            InspectLog.e(TAG, "getAnswerSheetDialog failed, must have two options");
            return null;
        }

        // Read once at build time, so the negative label and the negative click's pay/login branch
        // follow the same values.
        final boolean needVipForDef = AppH5Proxy.getInstance().isUhdDefNeedVip();
        final boolean needLoginForDef = AppH5Proxy.getInstance().isUhdDefNeedLogin();

        // The milliseconds from building the dialog to the click are passed on as the section's
        // cost.
        final long showTime = System.currentTimeMillis();
        FullScrennBlurDialog.Builder builder = new FullScrennBlurDialog.Builder(context)
            .setTitle(quest.getTitle())
            .setMessage(quest.getDescription())
            .setPositiveText(optionItems.get(0).getTitle())
            .setOnPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 4K positive click reports abnormal_btn_click, stores
                    // HAS_DETECT_4K_FAILED as true and finishes with false and dirtyData without
                    // touching the task queue.
                    if (ACTION_4K_DETECTION.equalsIgnoreCase(mInitialAction)) {
                        StatisticUtil.reportUAStream("playtestpage", null,
                                null, null, null,
                                null, "abnormal_btn_click",
                                null, null, "click", null);
                        AppToolsProxy.getInstance().setValueForKey(HAS_DETECT_4K_FAILED, Boolean.class, true);
                        AppUtils.finishDetect(context, false, dirtyData);
                    } else {
                        // Outside 4K mode, option 0 is treated as a failure: its result fills
                        // every remaining section of the task before the next task starts.
                        quest.onSelectOption(0);
                        // 调度下一个任务， 如果无下一个任务，结束检测
                        setFailedAndScheduleNext(context, (System.currentTimeMillis() - showTime), quest.getResult(), true);
                    }
                }
            })
            .setNegativeText(optionItems.get(1).getTitle())
            .setOnNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 4K negative click reports normal_btn_click, clears the failure flag and
                    // counts the run if canRecord. It then opens pay when VIP is needed, else
                    // login when login is needed, and only otherwise finishes. On the pay and
                    // login paths, context must be an Activity because of the casts.
                    if (ACTION_4K_DETECTION.equalsIgnoreCase(mInitialAction)) {
                        StatisticUtil.reportUAStream("playtestpage", null,
                                null, null, null,
                                null, "normal_btn_click",
                                null, null, "click", null);
                        AppToolsProxy.getInstance().setValueForKey(HAS_DETECT_4K_FAILED, Boolean.class, false);
                        if (canRecord) {
                            record4kDetectTimes();
                        }
                        if (needVipForDef) {
                            AppH5Proxy.getInstance().startPayForUhdDefinition((Activity) context);
                        } else if (needLoginForDef) {
                            AppH5Proxy.getInstance().startLoginForUhdDefinition((Activity) context);
                        } else {
                            AppUtils.finishDetect(context, true);
                        }
                    } else {
                        // Option 1 records only the current section and advances one step at a
                        // time.
                        quest.onSelectOption(1);
                        setStateAndScheduleNext(context, (System.currentTimeMillis() - showTime), quest.getResult());
                    }
                }
            })
            .setUseNormal();

            // A default index of 0 puts focus on the negative button; any other value focuses the
            // positive one.
            if (quest.getDefaultIndex() == 0) {
                builder.setNegativeButtonFocusDefault();
            } else {
                builder.setPositiveButtonFocusDefault();
            }

            // The negative label follows the same VIP-then-login order the negative click handler
            // uses.
            if (ACTION_4K_DETECTION.equalsIgnoreCase(mInitialAction)) {
                // 换成真正要显示的本地化文字
                if (needVipForDef) {
                    builder.setNegativeText("正常，开会员立刻享4K");
                } else if (needLoginForDef) {
                    builder.setNegativeText("正常，登录立刻享4K");
                } else {
                    builder.setNegativeText("立即享受4K");
                }
            }

            return builder.create();
    }

    /**
     * Returns an unshown builder. Both the exit button and a BACK key release report partial
     * results (default action only) and finish with false. The key listener returns false, so the
     * event is not consumed and the dialog's own key handling still runs; the continue button has
     * no listener.
     */
    public FullScrennBlurDialog.Builder getExitDialogBuilder(final Context context) {
        return new FullScrennBlurDialog.Builder(context)
                .setTitle("您确认现在退出吗？")
                .setPositiveText("退出")
                .setOnPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DetectTaskManager.getInstance().reportDetectTaskResult(false);
                        AppUtils.finishDetect(context, false);
                    }
                })
                .setNegativeText("继续检测")
                .setUseNormal()
                .setPositiveButtonFocusDefault()
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            // 未结束检测， 需要上报已经检测的结果
                            DetectTaskManager.getInstance().reportDetectTaskResult(false);
                            AppUtils.finishDetect(context, false);
                        }
                        return false;
                    }
                });
    }

    /**
     * Counts confirmed-normal 4K runs under HAS_DETECT_TIMES, reading 1 when unset, up to a limit.
     * With limit 2, a stored 1 becomes 2; once it is 2 the counter stays and is_support_real_4k is
     * set true instead.
     */
    private void record4kDetectTimes() {
        Integer valueHasDetectTimes = (Integer)AppToolsProxy.getInstance().getValueForKey(HAS_DETECT_TIMES, Integer.class, 1);
        if (valueHasDetectTimes == null) {
            return;
        }
        int times = valueHasDetectTimes.intValue();
        String maxTimesStr = AppSettingProxy.getInstance().getCommonConfig(MAX_DETECT_TIMES_4K);
        int maxDetectTimes = MAX_DETECT_TIMES;
        // isDigitsOnly rejects signs and spaces, so only plain numbers override the default; a
        // configured "0" sets is_support_real_4k on the first normal answer.
        if (!TextUtils.isEmpty(maxTimesStr) && TextUtils.isDigitsOnly(maxTimesStr)) {
            maxDetectTimes = Integer.parseInt(maxTimesStr);
        }
        if (times < maxDetectTimes) {
            times ++;
            InspectLog.i(TAG, "record4kDetectTimes:" + times);
            AppToolsProxy.getInstance().setValueForKey(HAS_DETECT_TIMES, Integer.class, times);
        } else {
            AppToolsProxy.getInstance().setValueForKey("is_support_real_4k", Boolean.class, true);
        }
    }

    public String getCurTaskTitle() {
        if (mCurTask != null) {
            return mCurTask.getTaskTitle();
        }
        return null;
    }

    /**
     * Empty in 4K mode or when nothing is running; otherwise the second line depends on whether
     * the current task is last in the list.
     */
    public String getWaitingTips() {
        if (ACTION_4K_DETECTION.equalsIgnoreCase(mInitialAction)) {
            return "";
        }
        if (mDetectTaskGroup == null || mCurTask == null) {
            return "";
        }
        if (mDetectTaskGroup.getTaskList().indexOf(mCurTask) == (mDetectTaskGroup.getTaskList().size() - 1)) {
            return "正在检测" + getCurTaskTitle() + "\n即将完成播放检测";
        } else {
            return "正在检测" +  getCurTaskTitle() + "\n等待进行下一个检测任务";
        }
    }

    /**
     * Zero when no task is running.
     */
    public long getSectionDuration() {
        if (mCurTask != null) {
            return mCurTask.getSectionDuration();
        }
        return 0;
    }

    public boolean hasNextSection() {
        return mCurTask != null && mCurTask.hasNextSection();
    }

    /**
     * 上报检测结果
     * @param isFinish
     */
    public void reportDetectTaskResult(boolean isFinish) {
        // Only the default action reports; gathering and sending happen in an AsyncTask, off the
        // calling thread.
        if (!ACTION_DEFAULT_DETECTION.equalsIgnoreCase(mInitialAction)) {
            InspectLog.e(TAG, "not default detect, do not report detected result");
            return;
        }
        new ReportTask(isFinish).execute();
    }

    /**
     * Builds one Properties map and sends it both as a UA stream event and as a custom event;
     * isFinishReport selects the event id.
     */
    private class ReportTask extends AsyncTask<Void, Long, String> {

        private boolean isFinishReport;

        private ReportTask(boolean isFinishReport) {
            this.isFinishReport = isFinishReport;
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Null if the group never loaded. ensureNonNull maps it to an empty string because
            // Properties, being a Hashtable, rejects null values.
            String payload = getTaskResult();

            // 上报项堆积在一条json数据中
            Properties properties = new Properties();
            properties.put("taskResult", ensureNonNull(payload));
            properties.put("cpuHardware", ensureNonNull(DeviceUtils.HARDWARE.getCpuHardware()));
            properties.put("cpuNums", DeviceUtils.HARDWARE.getNumCores());
            properties.put("cpuFreq", DeviceUtils.HARDWARE.getMaxCpuFreq());
            properties.put("totalMem", DeviceUtils.HARDWARE.getTotalRam());

            // playtestpage_back for an early exit, playtestpage_finished for a completed run.
            String eventId = "playtestpage_back";
            if (isFinishReport) {
                eventId = "playtestpage_finished";
            }

            StatisticUtil.reportUAStream("playtestpage", null,
                    null, null, null,
                    null, eventId,
                    properties, null, "click", null);
            StatisticUtil.reportCustomEvent(eventId, properties); //自定义事件

            InspectLog.i(TAG, "reportDetectTaskResult:" + properties.toString());

            return null;
        }
    }


    /**
     * Walks tasks in list order, skipping null entries and stopping at the first task that is
     * neither executed nor has results. For [A executed, B running with results, C untouched] it
     * keeps A's and B's results and stops at C; the running task is not yet marked executed.
     */
    private String getTaskResult() {
        if (mDetectTaskGroup == null) {
            InspectLog.e(TAG, "getTaskResult failed, taskgroup empty");
            // 说明检测任务还未准备好，此时直接返回
            return null;
        }
        List<TaskResult> resultList = new ArrayList<>();
        for (int i = 0; i < mDetectTaskGroup.getTaskList().size(); i ++ ) {
            BaseTask task = mDetectTaskGroup.getTaskList().get(i);
            if (task == null) {
                continue;
            }
            List<TaskResult> result = task.getTaskResult();
            if (!task.isExecuted() && (result == null || result.isEmpty())) {
                // 后面的任务没有执行，且未检测， 退出是不添加结果
                break;
            }
            if (result != null) {
                resultList.addAll(result);
            }
        }
        // An empty result list still serializes as an empty JSON array.
        return new Gson().toJson(generateReportTaskResults(resultList));
    }

    /**
     * 上报结果中需要 value整型, 且多个成array实现
     * @param taskResults
     * @return
     */
    private List<TaskResult> generateReportTaskResults(List<TaskResult> taskResults) {
        // Gives one copy per entry of each result's values, with that entry set as value. A result
        // with values [1, 3] yields two entries; results whose values are null are dropped.
        List<TaskResult> reportResult = new ArrayList<>();
        if (taskResults == null) {
            return reportResult;
        }
        for (TaskResult result : taskResults) {
            if (result.values != null) {
                for (Integer value : result.values) {
                    TaskResult newResult = result.copyOf();
                    newResult.value = value;
                    reportResult.add(newResult);
                }
            }
        }
        return reportResult;
    }


    private String ensureNonNull(String value) {
        return value == null ? "" : value;
    }
}
