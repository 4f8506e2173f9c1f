/*
 * Callback interface for observers of a BackgroundTask: finish, completion, error message and
 * status text.
 */
package com.evledor.task;

public interface TaskListener {

    void onFinished();
    void onTaskComplete(BackgroundTask task);
    void onTaskError(BackgroundTask task, String errorMsg);
    void onStatus(String message); // messaging from task ...
}
