/*
 * Carries one measured result for a task section: ids, value, duration, description and a vid.
 * hasProblem sums the transient values list to flag a problem.
 */
package com.lanvenex.inspector.task.base;

import java.util.List;

public class TaskResult {
    public int taskId;
    public int sectionId;
    public long value;
    public long duration;
    public String taskDesc;
    public String vid;
    /**
     * Being transient, this list is left out of serialization. copyOf does not copy it either, so
     * a copy's hasProblem returns false.
     */
    public transient List<Integer> values;

    public TaskResult copyOf() {
        TaskResult r = new TaskResult();
        r.taskId = this.taskId;
        r.sectionId = this.sectionId;
        r.taskDesc = this.taskDesc;
        r.vid = this.vid;
        r.duration = this.duration;
        r.value = this.value;
        return r;
    }

    /**
     * True when the values sum to non-zero. For example, [0, 2] gives true, while a null list
     * gives false and [1, -1] sums to 0, giving false.
     */
    public boolean hasProblem() {
        int sum = 0;
        if (values != null) {
            for (Integer value : values) {
                sum += value;
            }
        }

        return sum != 0;
    }
}
