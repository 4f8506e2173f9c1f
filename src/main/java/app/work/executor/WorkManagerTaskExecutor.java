/*
 * Implements TaskExecutor with three executors built once and returned by the getters. The first
 * posts each Runnable to a Handler on the main Looper, so the work runs on the main thread. The
 * second wraps the background Executor passed to the constructor. The third is derived from that
 * second executor.
 */
package app.work.executor;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.s_2;

import cg.i0_2;
import cg.p1_2;

import java.util.concurrent.Executor;

public class WorkManagerTaskExecutor implements TaskExecutor {

    final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private final Executor mainThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainThreadHandler.post(command);
        }
    };

    private final s_2 serialExecutor;
    private final i0_2 coroutineDispatcher;

    /**
     * The dispatcher is built from serialExecutor, so serialExecutor must be assigned first.
     */
    public WorkManagerTaskExecutor(Executor backgroundExecutor) {
        this.serialExecutor = new s_2(backgroundExecutor);
        this.coroutineDispatcher = p1_2.a(serialExecutor);
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public i0_2 getTaskCoroutineDispatcher() {
        return coroutineDispatcher;
    }

    /**
     * Returning s_2 here is legal only because s_2 is a SerialExecutor, and it gives callers the
     * concrete type.
     */
    @Override
    public s_2 getSerialTaskExecutor() {
        return serialExecutor;
    }
}
