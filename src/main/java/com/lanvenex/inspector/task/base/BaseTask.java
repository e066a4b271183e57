/*
 * Serves as the base for an inspection task whose result type is Response. Subclasses override
 * execute, cancel and the section methods. The defaults describe a single section with no results,
 * execute returns null, and onTaskInit accepts the task. TaskGroup.fromJson calls onTaskInit on
 * each task after deserializing it.
 */
package com.lanvenex.inspector.task.base;

import android.content.Context;

import java.util.List;

/**
 * 检测项基类。所有检测项目必须继承此类。
 * <p>
 * 终端开发者利用此类重写关于检测逻辑的方法，进行相应实现。
 * <p>
 */

public class BaseTask<Response> {
    /**
     * These identity fields have no setters here. When a task is built through TaskGroup.fromJson,
     * Gson deserialization fills them.
     */
    private int taskId;
    private String taskTitle;
    private String taskDescription;
    private String taskGuide;
    private QuestItem quest;
    /**
     * Starts false in the constructor and changes only through setExecuted.
     */
    private boolean isExecuted;

    public static final int STATE_UNITIALIZED = 0;
    public static final int STATE_EXEC_SUCCESS = 1;
    public static final int STATE_EXEC_FAIL = 2;

    /**
     * 获取检测项id
     *
     * @return int 当前检测项id
     */
    public int getTaskId() {
        return taskId;
    }

    /**
     * 获取检测项标题
     *
     * @return String 当前检测项标题
     */
    public String getTaskTitle() {
        return taskTitle;
    }

    /**
     * 获取检测项描述
     *
     * @return String 当前检测项描述
     */
    public String getTaskDescription() {
        return taskDescription;
    }

    /**
     * 获取检测项指导信息
     *
     * @return String 当前检测项指导信息
     */
    public String getTaskGuide() {
        return taskGuide;
    }

    /**
     * 获取当前检测项是否被执行过
     *
     * @return boolean 当前检测项是否被执行过.true,表示被执行过；
     */
    public boolean isExecuted() {
        return isExecuted;
    }

    public void setExecuted(boolean isExecuted){
        this.isExecuted = isExecuted;
    }

    /**
     * 获取当前检测项的问题项
     * <p>
     *
     * @return 当前检测项的问题项
     */
    public QuestItem getTaskQuest(){
        return quest;
    }

    /**
     * TaskGroup.fromJson calls this on each task. Returning false rejects the whole group, so
     * overrides should fail only when the task cannot run at all.
     */
    protected boolean onTaskInit(){
        return true;
    }

    /**
     * 扩展接口：处理开始检测项的动作
     * <p>
     * 子类可以重写此接口进行相关操作。
     */
    public Response execute(Context context) {
        return null;
    }

    /**
     * 取消检测
     * <p>
     * 子类可以重写此接口进行取消相关检测项操作。
     */
    public void cancel(){

    }

    /**
     * Together, hasNextSection, getCurrentSection, getSectionDuration and switchToNextSection
     * describe a task split into sections. The defaults report one section, numbered 0, with zero
     * duration and nothing to switch to.
     */
    public boolean hasNextSection(){
        return false;
    }

    public int getCurrentSection(){
        return 0;
    }

    public long getSectionDuration(){
        return 0;
    }

    public boolean switchToNextSection() {
        return false;
    }

    /**
     * The default is null rather than an empty list, so callers must check for null.
     */
    public List<TaskResult> getTaskResult() {
        return null;
    }

    public void  setSectionResult(List<Integer> value, long resultDelay){
        // do nothing
    }

    protected BaseTask() {
        isExecuted = false;
    }


}
