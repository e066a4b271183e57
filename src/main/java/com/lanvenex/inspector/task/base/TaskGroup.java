/*
 * Turns JSON into a group of tasks and checks it before handing it out. fromJson deserializes
 * through a Gson instance from GsonHelper, which builds the task list as BaseTask values. It
 * rejects the whole group if parsing fails, if the list is null or empty, or if any task is null
 * or fails onTaskInit. Instances come only from fromJson, because the constructor is private.
 */
package com.lanvenex.inspector.task.base;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lanvenex.inspector.task.utils.GsonHelper;
import com.lanvenex.inspector.utils.InspectLog;

import java.util.List;

/**
 * 任务集合类，含有任务集合的基本信息.
 *
 */
public class TaskGroup {
    private static final String TAG = "TaskGroup";
    private int taskGroupId;
    private String taskGroupTitle;
    private String taskGroupDescription;
    private List<BaseTask> taskList;

    private TaskGroup() {}

    public static TaskGroup fromJson(String json) {
        // The task list is typed as BaseTask, so the Gson instance from GsonHelper is what
        // determines which concrete task classes get built.
        Gson gson = GsonHelper.getPolyMorphGson();
        TaskGroup taskGroup;
        try {
            taskGroup = gson.fromJson(json, TaskGroup.class);
        } catch (JsonSyntaxException e) {
            InspectLog.e(TAG, "deserialization failed:" + e);
            return null;
        }

        if (taskGroup == null || taskGroup.taskList == null ||
                taskGroup.taskList.isEmpty()) {
            InspectLog.e(TAG, "taskgroup must has at least one task");
            return null;
        }

        // A single bad task rejects the whole group: null is returned, not a group with that task
        // removed.
        for (BaseTask task : taskGroup.taskList) {
            if (task == null || !task.onTaskInit()) {
                InspectLog.e(TAG, "init failed, invalid task:" + task);
                return null;
            }
        }

        return taskGroup;
    }

    public int getTaskGroupId() {
        return taskGroupId;
    }

    public String getTaskGroupTitle() {
        return taskGroupTitle;
    }

    public String getTaskGroupDescription() {
        return taskGroupDescription;
    }

    public List<BaseTask> getTaskList() {
        return taskList;
    }

    /**
     * Equality looks only at taskGroupId. Title, description and tasks are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof TaskGroup) {
            TaskGroup taskGroup = (TaskGroup) o;
            return this.taskGroupId == taskGroup.taskGroupId;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Built from the id alone, as equals compares only the id.
        return taskGroupId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("============================================================================");
        sb.append("\ntaskGroupId:").append(taskGroupId)
                .append(", taskGroupTitle:").append(taskGroupTitle)
                .append(", taskGroupDescription:").append(taskGroupDescription);

        // Tasks are appended on one line each after the header and are not separated by line
        // breaks.
        if (taskList != null && !taskList.isEmpty()) {
            sb.append(", taskList:").append("\n");
            for (int i = 0; i < taskList.size(); i++) {
                BaseTask item = taskList.get(i);
                sb.append("  |--[").append(i).append("]  ")
                        .append(item == null ? "" : item.toString());
            }
        }

        return sb.toString();
    }
}
