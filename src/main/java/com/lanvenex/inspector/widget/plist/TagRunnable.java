/*
 * A Runnable carrying a string tag plus a flag that run() sets, letting PlistTaskExecutorService
 * skip tasks that have already started.
 */
package com.lanvenex.inspector.widget.plist;

/**
 * 增加唯一标识的runable
 */
public class TagRunnable implements Runnable{

    /**
     * Tag that PlistTaskExecutorService.ignoreRedundanceTask() looks for when choosing a task to
     * cancel.
     */
    public final static String TAG_INIT = "TAG_INIT";
    public final static String TAG_LOOP = "TAG_LOOP";
    public final static String TAG_RECYCLE = "TAG_RECYCLE";

    private String runnableTag = "";
    /**
     * Volatile so the worker thread's write in run() is visible to threads checking
     * isAlreadyRunning().
     */
    private volatile boolean isInRunningFlag = false;

    public void setTag(String tag) {
        this.runnableTag = tag;
    }

    public String getTag() {
        return runnableTag;
    }

    public boolean isAlreadyRunning(){
        return isInRunningFlag;
    }

    @Override
    public void run() {
        // The base run() only marks the task as started; it does no other work.
        isInRunningFlag = true;
    }
}
