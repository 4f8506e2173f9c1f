/*
 * An Executor that can also answer whether it has pending tasks.
 */
package app.work.executor;

import java.util.concurrent.Executor;

public interface SerialExecutor extends Executor {
    boolean hasPendingTasks();
}
