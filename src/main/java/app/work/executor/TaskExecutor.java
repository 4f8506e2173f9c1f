/*
 * Supplies a main-thread executor, a serial executor and a dispatcher; executeSerially hands a
 * Runnable to the serial one.
 */
package app.work.executor;

import cg.i0_2;

import java.util.concurrent.Executor;

public interface TaskExecutor {

    Executor getMainThreadExecutor();

    SerialExecutor getSerialTaskExecutor();

    i0_2 getTaskCoroutineDispatcher();

    default void executeSerially(final Runnable r) {
        getSerialTaskExecutor().execute(r);
    }
}
