package camerax.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executor for io operations, backed by a pool of two threads.
 */
final class IoExecutor implements Executor {

    // Lazy/late singleton instantiation
    @Nullable
    private static volatile Executor instance = null;

    @NonNull
    private final ExecutorService threadPool = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread threadObj = new Thread(r);
            // Yields names like CameraX-camerax_io_0 and _1. The index rises again only if the
            // pool replaces a dead thread.
            threadObj.setName(String.format(Locale.US, THREAD_NAME_STEM, threadCounter.getAndIncrement()));
            return threadObj;
        }

        // Prefix of the thread names - the thread index is appended.
        private static final String THREAD_NAME_STEM = "CameraX-camerax_io_%d";
        // Keeps track of the thread index
        private final AtomicInteger threadCounter = new AtomicInteger(0);
    });

    /**
     * Returns the shared io Executor.
     * <p>Uses lazy, late, double-lock checked singleton instance(pattern).
     * </p>
     * @return An IoExecutor as an Executor
     */
    @NonNull
    static Executor getInstance() {
        // Double-checked locking. The volatile field ensures other threads see a fully constructed
        // instance.
        if(null == instance) {
            synchronized (IoExecutor.class) {
                if (null == instance) {
                    instance = new IoExecutor();
                }

            }
        }
        return instance;
    }

    @Override
    public void execute(@NonNull Runnable r) {
        threadPool.execute(r);
    }
}
