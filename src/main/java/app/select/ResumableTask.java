/*
 * Lets callers try or force resuming a task with a value, and exposes its coroutine context.
 */
package app.select;

import kotlin.coroutines.CoroutineContext;

public interface ResumableTask {
    boolean tryResume(Object token, Object value);

    void resume(Object value);

    CoroutineContext getContext();
}
