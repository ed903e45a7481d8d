/*
 * Keeps two in-memory indexes of task references, one by string key and one by integer id, in a
 * lazily created process-wide singleton. removeTask is synchronized on the instance, so both maps
 * change together under one lock.
 */
package miui.globalbrowser.download2;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class TaskCache {
    private Map<String, TaskRef> tasksByKey;

    private Map<Integer, TaskRef> tasksById;

    private static TaskCache inst;

    private TaskCache() {
        tasksByKey = new HashMap<String, TaskRef>();
        tasksById = new HashMap<Integer, TaskRef>();
    }

    private static class TaskRef {
    }

    public static TaskCache getInstance() {
        synchronized (TaskCache.class) {
            if (null == inst) {
                synchronized (TaskCache.class) {
                    inst = new TaskCache();
                }
            }
        }

        return inst;
    }

    /**
     * With a non-empty key, removes that key and then either the given id or, if the id is
     * negative, every id entry pointing to the same reference. With an empty or null key and id of
     * 0 or more, removes the id and every key pointing to its reference; a negative id with no key
     * removes nothing.
     */
    public synchronized void removeTask(String key, int taskId) {
        if (!TextUtils.isEmpty(key)) {
            TaskRef ref = tasksByKey.get(key);
            tasksByKey.remove(key);
            if (taskId >= 0) {
                tasksById.remove(taskId);
            } else {
                for (Integer k : tasksById.keySet()) {
                    if (tasksById.get(k) == ref) {
                        tasksById.remove(k);
                    }
                }
            }
        } else {
            if (taskId >= 0) {
                TaskRef ref = tasksById.get(taskId);
                tasksById.remove(taskId);
                if (!TextUtils.isEmpty(key)) {
                    tasksByKey.remove(key);
                } else {
                    for (String k : tasksByKey.keySet()) {
                        if (tasksByKey.get(k) == ref) {
                            tasksByKey.remove(k);
                        }
                    }
                }
            }
        }
    }
}
