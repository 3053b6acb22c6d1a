/*
 * Bundles three executors behind ApplicationExecutors. Disk work runs on one background thread,
 * network work on a fixed pool of three threads, and main-thread work is posted to the Android
 * main looper. The second constructor accepts any executors, so callers can substitute their own,
 * for example synchronous ones.
 */
package net.zetetic.strip.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DefaultApplicationExecutors implements ApplicationExecutors {

    /**
     * Size of the network pool; at most three network tasks run at once, and further ones queue.
     */
    private static final int THREAD_COUNT = 3;

    private final Executor diskIO;
    private final ExecutorService networkIO;
    private final Executor mainThread;

    public DefaultApplicationExecutors(){
        this(
            new SingleThreadExecutor(),
            Executors.newFixedThreadPool(THREAD_COUNT),
            new MainThreadExecutor()
        );
    }

    @Override
    public Executor diskIO() {
        return diskIO;
    }

    @Override
    public Executor mainThread() {
        return mainThread;
    }

    @Override
    public ExecutorService networkIO() {
        return networkIO;
    }

    public DefaultApplicationExecutors(Executor diskIO, ExecutorService networkIO, Executor mainThread){
        this.diskIO = diskIO;
        this.networkIO = networkIO;
        this.mainThread = mainThread;
    }

    /**
     * Wraps a single-thread executor so disk tasks run one at a time, in the order they were
     * submitted.
     */
    private static class SingleThreadExecutor implements Executor {
        private final Executor executor = Executors.newSingleThreadExecutor();
        @Override
        public void execute(Runnable runnable) {
            this.executor.execute(runnable);
        }
    }

    /**
     * Posts each runnable to the main looper, so it runs later on the UI thread even if execute is
     * called from that thread.
     */
    private static class MainThreadExecutor implements Executor{
        private final Handler handler = new Handler(Looper.getMainLooper());
        @Override
        public void execute(Runnable runnable) {
            this.handler.post(runnable);
        }
    }
}
