/*
 * Pairs a Future with a tag string so queued work can be matched and cancelled by tag, forwarding
 * cancel and isDone to the wrapped Future.
 */
package com.lanvenex.inspector.widget.plist;

import java.util.concurrent.Future;

/**
 * 用于返回带tag标签的future
 */
public class TagFuture{
    private Future workFuture;
    private String futureTag = "";

    /**
     * The tag passed in replaces the empty-string default, so a null tag argument leaves the tag
     * null.
     */
    public TagFuture(Future future,String tag){
        workFuture = future;
        futureTag = tag;
    }

    /**
     * Attempts to cancel execution of this task.  This attempt will
     * fail if the task has already completed, has already been cancelled,
     * or could not be cancelled for some other reason. If successful,
     * and this task has not started when {@code cancel} is called,
     * this task should never run.  If the task has already started,
     * then the {@code mayInterruptIfRunning} parameter determines
     * whether the thread executing this task should be interrupted in
     * an attempt to stop the task.
     *
     * @param mayInterruptIfRunning {@code true} if the thread executing this
     *                              task should be interrupted; otherwise, in-progress tasks are allowed
     *                              to complete
     * @return {@code false} if the task could not be cancelled,
     * typically because it has already completed normally;
     * {@code true} otherwise
     */
    public boolean cancel(boolean mayInterruptIfRunning){
        if (workFuture != null){
            return workFuture.cancel(mayInterruptIfRunning);
        }
        // With no wrapped Future there is nothing to cancel, so this reports failure.
        return false;
    }

    public void setTag(String futureTag) {
        this.futureTag = futureTag;
    }

    public String getTag() {
        return futureTag;
    }

    /**
     * Returns {@code true} if this task completed.
     *
     * Completion may be due to normal termination, an exception, or
     * cancellation -- in all of these cases, this method will return
     * {@code true}.
     *
     * @return {@code true} if this task completed
     */
    public boolean isDone(){
        if (workFuture != null){
            return workFuture.isDone();
        }
        // With no wrapped Future the entry counts as finished, so trimming and isAllWorkDone()
        // treat it as complete.
        return true;
    }
}
