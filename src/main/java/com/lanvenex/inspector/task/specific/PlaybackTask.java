/*
 * Holds the settings of one playback check, read from JSON, and opens the full-screen player
 * plugin with them. Gson skips `transient` fields by default, so `params` and `sectionIndex` are
 * rebuilt at run time and never read from JSON. `onTaskInit` unpacks the raw fields into a
 * `StartPlayParam`, and `execute` turns that object into intent extras. So `onTaskInit` must run
 * first, because `execute` dereferences `params`. The section methods walk `vsections` through
 * `sectionIndex`, store one `TaskResult` per section, and collect them again in `getTaskResult`.
 */
package com.lanvenex.inspector.task.specific;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanvenex.inspector.SpecialSplashActivity;
import com.lanvenex.inspector.player.FullPlayerActivityForPlugin;
import com.lanvenex.inspector.player.model.StartPlayParam;
import com.lanvenex.inspector.player.model.StartPlayParamConstant;
import com.lanvenex.inspector.task.base.BaseTask;
import com.lanvenex.inspector.task.base.TaskResult;
import com.lanvenex.inspector.utils.AppUtils;
import com.tencent.qqlivetv.dynamicload.core.DLBasePluginActivity;
import com.tencent.qqlivetv.dynamicload.core.DLBasePluginFragmentActivity;
import com.tencent.qqlivetv.dynamicload.internal.DLIntent;
import com.tencent.qqlivetv.dynamicload.internal.DLPluginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A task whose execution result is always null; progress is tracked per section instead.
 */
public class PlaybackTask extends BaseTask<String> {
    private static final int VROUTE_SDK = 0;
    private static final int VROUTE_PULL = 1;
    private static final int VTYPE_VCID = 0;
    private static final int VTYPE_URL = 1;

    // bit 2-0 is playbacktype
    private static final int ENFORCED_PLAYER_TYPE_MASK = 0x0007;
    // bit 3 is enablePlayerSwitch
    private static final int DISABLE_PLAYER_TYPE_SWITCH_OFFSET = 0x0003;
    // bit 7-4 is enforceFormat
    private static final int ENFORCED_VIDEO_FORMAT_MASK = 0x000F;
    private static final int ENFORCED_VIDEO_FORMAT_OFFSET = 0x0004;
    // bit 8 is enableDefSwitch
    private static final int DISABLE_DEF_SWITCH_OFFSET = 0x0008;
    // bit 9 is drm
    private static final int VIDEO_DRM_OFFSET = 0x0009;
    // bit 10 hdr
    private static final int VIDEO_HDR10_OFFSET = 0x000A;

    private static final String TAG = "PlaybackTask";
    private String vcontrol;
    private int vsource;
    private int vroute;
    private int vtype;
    private String vcid;
    private String vvid;
    private String vurl;
    private String vdef;
    /**
     * Packed option bits, decoded in `onTaskInit` by the masks and bit offsets above.
     */
    private int vflag;
    private List<Section> vsections;
    /**
     * Built or reused in `onTaskInit`; `execute` reads every field of it into the launch intent.
     */
    private transient StartPlayParam params;
    private static final int FLAG_PLAY_STATE_QUEST = 1;
    private static final int PLAYBACK_NO_ERROR = 0;
    private static final int PLAYBACK_WITH_ERROR = 1;
    /**
     * Position in `vsections`; only `switchToNextSection` moves it forward, and `onTaskInit` puts
     * it back to zero.
     */
    private transient int sectionIndex;
    @Override
    public String execute(Context context) {
        if (vroute == VROUTE_SDK) {
            // The plugin-aware intent targets the player activity by class, and every play setting
            // travels as a `start_param_*` extra.
            DLIntent intent = new DLIntent();
            intent.setPluginClass(FullPlayerActivityForPlugin.class);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_TITLE, params.title);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_URL, params.url);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_TYPE, params.type);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_CID, params.cid);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_VID, params.vid);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_DEF, params.definition);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_CONTROLS, params.controls);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_PLAYER_TYPE, params.enforcePlayerType);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_PLAYER_SWITCH, params.enablePlayerSwitch);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_FORMAT, params.enforceFormat);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_DEF_SWITCH, params.enableDefSwitch);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_IS_DRM, params.isDrm);
            intent.putExtra(StartPlayParamConstant.PLAY_PARAM_IS_HDR, params.isHdr);
            // Launches from any context other than `SpecialSplashActivity` clear the activities
            // above an existing player instance.
            if (!(context instanceof SpecialSplashActivity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // Picks a launcher: a plugin activity or plugin fragment activity starts the player
            // itself; any other context goes through the plugin manager with the app's own package
            // name.
            if (context instanceof DLBasePluginActivity) {
                ((DLBasePluginActivity) context).startPluginActivity(intent);
            } else if (context instanceof DLBasePluginFragmentActivity) {
                ((DLBasePluginFragmentActivity) context).startPluginActivity(intent);
            } else {
                intent.setPluginPackage(AppUtils.getPackageName());
                DLPluginManager.getInstance().startPluginActivity(context, intent);
            }
        }
        return null;
    }

    @Override
    public boolean onTaskInit() {
        sectionIndex = 0;
        if (params == null) {
            params = new StartPlayParam();
        }
        // Calls `super` directly so the base title is used, not the title of the current section.
        params.title = super.getTaskTitle();
        if (vsource == VTYPE_URL) {
            params.url = vurl;
        } else if (vsource == VTYPE_VCID) {
            // A `vtype` of 0 becomes type 2; any other value passes through unchanged.
            params.type = vtype == 0 ? 2 : vtype;
            params.cid = vcid;
            params.vid = vvid;
            params.definition = vdef;
            params.controls = vcontrol;
            // Example: `vflag` 0x2A5 gives player type 5 (bits 2-0), player switch false (bit 3
            // clear), format 10 (bits 7-4 = 1010), def switch false (bit 8), DRM true (bit 9) and
            // HDR false (bit 10).
            params.enforcePlayerType = vflag & ENFORCED_PLAYER_TYPE_MASK;
            params.enablePlayerSwitch = (vflag & (1 << DISABLE_PLAYER_TYPE_SWITCH_OFFSET)) != 0;
            params.enforceFormat = (vflag >> ENFORCED_VIDEO_FORMAT_OFFSET) & ENFORCED_VIDEO_FORMAT_MASK;
            params.enableDefSwitch = (vflag & (1 << DISABLE_DEF_SWITCH_OFFSET)) != 0;
            params.isDrm = (vflag & (1 << VIDEO_DRM_OFFSET)) != 0;
            params.isHdr = (vflag & (1 << VIDEO_HDR10_OFFSET)) != 0;
        }
        return true;
    }

    public StartPlayParam getStartPlayParams() {
        return params;
    }

    @Override
    public boolean switchToNextSection() {
        if (hasNextSection()) {
            ++sectionIndex;
            return true;
        }
        return false;
    }

    @Override
    public boolean hasNextSection() {
        // True only while a later section exists. With 3 sections, index 0 and 1 give true and
        // index 2 gives false; an empty list compares against -1, which always gives false.
        return (vsections != null && sectionIndex < vsections.size() - 1);
    }

    @Override
    public String getTaskTitle() {
        String title;
        // Shows the title of the current section when sections exist, and falls back to the task
        // title otherwise.
        if (vsections != null && !vsections.isEmpty()) {
            title = vsections.get(sectionIndex).sectionTitle;
        } else {
            title = super.getTaskTitle();
        }
        return title;
    }

    @Override
    public long getSectionDuration() {
        long sectionDuration;
        if (vsections != null && !vsections.isEmpty()) {
            sectionDuration = vsections.get(sectionIndex).sectionDuration;
        } else {
            // Without sections the duration reported is 0.
            sectionDuration = 0;
        }
        return sectionDuration;
    }

    @Override
    public void setSectionResult(List<Integer> values, long duration) {
        TaskResult taskResult = new TaskResult();
        taskResult.taskId = getTaskId();
        // URL-based tasks have no `vvid`, so the URL identifies the played item instead.
        taskResult.vid = TextUtils.isEmpty(vvid) ? vurl : vvid;
        taskResult.values = values;
        taskResult.taskDesc = getTaskTitle();
        taskResult.duration = duration;
        // A task without sections keeps no section result; a second call for the same section
        // replaces its earlier result.
        if (vsections != null && !vsections.isEmpty()) {
            taskResult.sectionId = vsections.get(sectionIndex).sectionId;
            vsections.get(sectionIndex).result = taskResult;
        }
    }

    @Override
    public int getCurrentSection() {
        int sectionId = 0;
        if (vsections != null && !vsections.isEmpty()) {
            // Reports 0 when the task has no sections.
            sectionId = vsections.get(sectionIndex).sectionId;
        }
        return sectionId;
    }

    @Override
    public List<TaskResult> getTaskResult() {
        List<TaskResult> taskResults = new ArrayList<>();
        if (vsections == null) {
            return taskResults;
        }
        // Results come back in section order; sections never given a result are skipped, so the
        // list can be shorter than `vsections`.
        for (int i = 0; i < vsections.size(); i++) {
            TaskResult taskResult = vsections.get(i).result;
            if (taskResult != null) {
                taskResults.add(taskResult);
            }
        }
        return taskResults;
    }

    @Override
    public void cancel() {

    }

    @Override
    public String toString() {
        return "taskId:"+getTaskId()+",taskTitle:"+ getTaskTitle()+",taskDescription:"+getTaskDescription()+",taskGuide:"+getTaskGuide()+",taskState:"
                + isExecuted() + ",vsource:" + vsource + ",vroute:" + vroute + ",vtype:" + vtype + ",vcid:" + vcid + ",vvid:" + vvid + ",vdef:" + vdef
                + ",vflag:" + Integer.toHexString(vflag) + ",vurl:" + vurl + ",vcontrol" + vcontrol
                + ",quest:\n      |--" + getTaskQuest();
    }

    /**
     * One timed part of a playback check, filled from JSON; `result` stays null until
     * `setSectionResult` runs for it.
     */
    private static class Section {
        int sectionId;
        long sectionDuration;
        String sectionTitle;
        TaskResult result;
    }
}
