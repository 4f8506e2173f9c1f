package com.evledor.task;

import androidx.annotation.NonNull;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class TaskRef {

    /**
     * Weak references keep the task and listener collectable. Either may come back null later.
     */
    private WeakReference taskRef; // ref BackgroundTask
    private WeakReference listenerRef; // ref TaskListener

    // constructor
    public TaskRef(@NonNull BackgroundTask task, TaskListener listener) {
        // always a task
        taskRef = new WeakReference<>(task);

        // listener may or may not be present; if present, add
        if (null != listener) {
            // listenerRef stays null when no listener is given.
            listenerRef = new WeakReference<>(listener);
        }
    }

    /**
     * Returns null once the task has been garbage-collected.
     */
    public BackgroundTask getTask() {

        Reference ref = this.taskRef;
        if (null != ref) {
            return (BackgroundTask) ref.get();
        }
        else {
            return null;
        }
    }
}
