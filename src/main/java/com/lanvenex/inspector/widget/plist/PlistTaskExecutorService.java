/*
 * Runs tagged tasks one at a time on a private single-thread executor and records each tagged task
 * alongside its Future so queued work can later be cancelled by tag or pruned. submit() appends to
 * two parallel lists, and cancelByTag(), ignoreRedundanceTask() and isAllWorkDone() read those
 * lists under the instance lock. Since one worker runs tasks in submission order, list position
 * matches execution order. The recycle flag is only stored here, for task code to read.
 */
package com.lanvenex.inspector.widget.plist;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 业务操作执行类，将业务产生的所有操作来源都归一化，分为"初始化"、"循环"和"回收"等三类
 * 目的是，可以通过cancel操作消除掉不需要的多余的任务操作，减少cpu的消耗。
 *
 * 结构：单个任务操作队列的结构=事件处理+事件标签(LinkedList)；多个任务之间的操作队列，由ExecutorService自动维护.
 */
public class PlistTaskExecutorService {

    /**
     * 实际工作的线程池
     */
    private ExecutorService workService;

    /**
     * 维护一个任务执行 future 队列，用于做相同类型任务的合并裁剪
     */
    private List<TagFuture> taskFutureQueue;

    /**
     * 任务操作队列
     */
    private List<TagRunnable> taskQueue;

    /**
     * 回收的标识。
     * 当外面知道自己业务逻辑即将停止工作被回收时，将这个标识置为true，后续的任务在自己处理的时候就回收一些资源，避免丢给pool pool的线程来执行。
     */
    private boolean recycleSign;

    public boolean isRecycleSign() {
        return recycleSign;
    }

    /**
     * Only stores the flag; nothing in this class reads it, so tasks must check isRecycleSign()
     * themselves.
     */
    public void setRecycleSign(boolean recycleSign) {
        this.recycleSign = recycleSign;
    }

    public PlistTaskExecutorService() {
        // A single worker means at most one task runs at a time, in submission order, which is
        // what the head-trimming and last-entry checks below depend on.
        workService = Executors.newSingleThreadExecutor();
        taskFutureQueue = new LinkedList<TagFuture>();
        taskQueue = new LinkedList<TagRunnable>();
        recycleSign = false;
    }

    /**
     * Initiates an orderly shutdown in which previously submitted
     * tasks are executed, but no new tasks will be accepted.
     * Invocation has no additional effect if already shut down.
     */
    public void shutdown() {
        if (null == workService){
            return;
        }
        workService.shutdown();
    }
    /**
     * 关闭当前线程池
     */
    public void shutdownNow() {
        if (null == workService){
            return;
        }
        workService.shutdownNow();
    }

    /**
     * Returns {@code true} if all tasks have completed following shut down.
     * Note that {@code isTerminated} is never {@code true} unless
     * either {@code shutdown} or {@code shutdownNow} was called first.
     *
     * @return {@code true} if all tasks have completed following shut down
     */
    public boolean isTerminated() {
        // With no executor, this reports not terminated rather than true.
        return null != workService ? workService.isTerminated() : false;
    }

    /**
     * 提交任务
     */
    public Future<?> submit(TagRunnable task) {
        // Tasks are dropped once shutdown() or shutdownNow() has been called.
        if (null == workService || workService.isShutdown() || null == task){
            return null;
        }
        // Holding the lock across submit and the two appends keeps the lists index-aligned with
        // each other and in the executor's order.
        synchronized (this){
            final Future<?> future = workService.submit(task);
            // Untagged tasks still run but are never recorded, so they cannot be cancelled or
            // pruned here.
            if (!TextUtils.isEmpty(task.getTag())){
                taskQueue.add(task);
                taskFutureQueue.add(new TagFuture(future,task.getTag()));
            }
            // Once the queue has grown large, trim it
            if(taskFutureQueue.size() >= 12){
                // Release completed tasks in queue header
                while (taskFutureQueue.size() > 0 && taskFutureQueue.get(0).isDone()){
                    // Both lists are trimmed from index 0 together, keeping entry i of each list
                    // the same task. Example: with 12 entries whose first 5 are done, the 5 are
                    // removed and 7 remain.
                    taskFutureQueue.remove(0);
                    taskQueue.remove(0);
                }
            }
            return future;
        }
    }

    /**
     * 根据标签取消Thread队列中的任务
     * @param removeName 取消标签
     */
    public void cancelByTag(String removeName) {
        // A null or empty tag cancels nothing.
        if (TextUtils.isEmpty(removeName)){
            return;
        }
        synchronized (this){
            Iterator<TagFuture> docIte = taskFutureQueue.iterator();
            while (docIte.hasNext()){
                TagFuture future = docIte.next();
                if (TextUtils.equals(future.getTag(),removeName)){
                    // Passing false leaves a running task to finish; only tasks not yet started
                    // are prevented from running. Cancelled entries stay in the lists until
                    // trimmed by submit().
                    future.cancel(false);
                }
            }
        }
    }

    /**
     * 去除任务队列中冗余的多余的loop，只保留一个即可。
     * TAG_INIT的task如果还没在执行，就尽量移除掉。
     */
    public synchronized void ignoreRedundanceTask(){
        // The two iterators advance in step, relying on the lists being index-aligned.
        Iterator<TagFuture> fit = taskFutureQueue.iterator();
        Iterator<TagRunnable> rit = taskQueue.iterator();

        boolean hasCancelledInit = false;
        while (fit.hasNext() && rit.hasNext()){
            TagRunnable task = rit.next();
            TagFuture future = fit.next();
            // Once an init task has been cancelled, every later entry is cancelled too, whatever
            // its tag.
            if (hasCancelledInit){
                future.cancel(false);
                continue;
            }
            // Only the first pending TAG_INIT task whose run() has not yet set its flag is chosen.
            // Example: for [LOOP done, INIT pending, LOOP, RECYCLE], the INIT and both tasks after
            // it are cancelled, while earlier entries are untouched.
            if (!future.isDone()
                    && TextUtils.equals(task.getTag(), TagRunnable.TAG_INIT)
                    && false == task.isAlreadyRunning()){
                future.cancel(false);
                hasCancelledInit = true;
            }
        }
    }

    /**
     * 判断当前队列的任务都已执行完毕
     */
    public synchronized boolean isAllWorkDone(){
        // Every entry is checked, as a cancelled newest entry counts as done while earlier ones
        // may still run. An empty list reports true.
        for (TagFuture future : taskFutureQueue) {
            if (!future.isDone()) {
                return false;
            }
        }
        return true;
    }
}
