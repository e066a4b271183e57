/*
 * Keeps a process-wide map from an id string to its own PlistTaskExecutorService, creating
 * executors on demand. Removal is deferred: ids are queued into a buffer, and a background sweep
 * every 15 seconds drops an executor from the map only once its isAllWorkDone() returns true.
 */
package com.lanvenex.inspector.widget.plist;

import android.text.TextUtils;

import com.lanvenex.inspector.utils.InspectLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlistTaskManager {

    private static final String TAG = "PlistTaskManager";

    /**
     * Eagerly created singleton; the constructor also starts the recycle sweep.
     */
    private static PlistTaskManager instance = new PlistTaskManager();
    private PlistTaskManager(){
        // Instance field initializers run before this body, so recycleService is already set here
        // even though it is declared further down.
        if (null != recycleService){
            recycleService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Draining the buffer under its lock lets removeTaskExecutorAsync() callers
                        // add ids without waiting for the whole sweep.
                        synchronized (taskSetBuffer){
                            taskSetToRemove.addAll(taskSetBuffer);
                            taskSetBuffer.clear();
                        }
                        // 遍历循环队列，将废弃的任务队列资源进行回收。
                        Iterator<String> it = taskSetToRemove.iterator();
                        // An id whose executor still has unfinished work stays in taskSetToRemove
                        // and is retried on the next run.
                        while (it.hasNext()){
                            String uuid = it.next();
                            PlistTaskExecutorService taskExecutor = taskMap.get(uuid);
                            // An id with no executor left is dropped too.
                            if (null == taskExecutor || taskExecutor.isAllWorkDone()){
                                // 在当前的队列中的任务全部执行完毕，则可以删除对应队列
                                taskMap.remove(uuid);
                                it.remove();
                            }
                        }
                    } catch (Exception e) {
                        // Catching here keeps one failing pass from cancelling later runs of the
                        // fixed-delay schedule.
                        InspectLog.e(TAG,"recycleService exception : " + e);
                    }
                }
            },1000,15000, TimeUnit.MILLISECONDS);
        }
    }

    public static PlistTaskManager getInstance(){
        return instance;
    }

    private ConcurrentHashMap<String, PlistTaskExecutorService> taskMap = new ConcurrentHashMap<>();
    /**
     * Single background thread for the sweep; the first run is after 1 second, then every 15
     * seconds after each run ends.
     */
    private ScheduledExecutorService recycleService = Executors.newSingleThreadScheduledExecutor();

    // 用来回收和管理每一个业务（活动）的操作执行list，在部分情况下，要assign Task的时候cancel掉一些不需要的业务或把一些新业务put进去
    private Set<String> taskSetToRemove = new HashSet<>();
    /**
     * Guarded by its own monitor; taskSetToRemove is touched only by the sweep thread.
     */
    private Set<String> taskSetBuffer = new HashSet<>();

    /**
     * 添加一个任务队列，
     * @param uuid 任务标识
     * @return PlistTaskExecutorService 任务执行队列 PlistTaskExecutorService
     */
    public PlistTaskExecutorService addTaskExecutor(String uuid) {
        if (TextUtils.isEmpty(uuid)){
            InspectLog.e(TAG, "addTaskExecutor uuid empty");
            return null;
        }
        // put replaces any executor already registered under this id.
        PlistTaskExecutorService taskExecutor = new PlistTaskExecutorService();
        // 构造后加入到队列中去
        taskMap.put(uuid, taskExecutor);
        return taskExecutor;
    }

    /**
     * 获取指定任务队列 PlistTaskExecutorService
     * @param uuid 任务标识
     * @return 任务执行队列 PlistTaskExecutorService
     */
    public synchronized PlistTaskExecutorService getTaskExecutor(String uuid) {
        if (TextUtils.isEmpty(uuid)){
            InspectLog.e(TAG, "getTaskExecutor uuid empty");
            return null;
        }
        PlistTaskExecutorService taskExecutor = taskMap.get(uuid);
        // 返回前检查下是否存在该队列，不存在自动添加。
        if (null == taskExecutor){
            // A missing id gets a fresh executor, so any non-empty id yields a non-null result.
            return addTaskExecutor(uuid);
        }
        return taskExecutor;
    }

    /**
     * 异步移除该任务的队列
     * @param uuid 任务标识
     */
    public void removeTaskExecutorAsync(String uuid) {
        if (TextUtils.isEmpty(uuid)){
            InspectLog.e(TAG, "removeTaskExecutorAsync uuid empty");
            return;
        }
        // Only queues the id; the executor stays in the map and usable until a later sweep finds
        // its work done.
        synchronized (taskSetBuffer){
            taskSetBuffer.add(uuid);
        }
    }


}
