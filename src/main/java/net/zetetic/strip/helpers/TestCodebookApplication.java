/*
 * Test application that turns off login, skips startup services and normal initialization, and
 * swaps in executors that run each task synchronously on the submitting thread, so tests see work
 * finish before a call returns.
 */
package net.zetetic.strip.helpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import net.zetetic.strip.R;
import net.zetetic.strip.core.DefaultApplicationExecutors;

// CodebookApplication for use in Tests. There are no services and all work runs on the calling thread.
public class TestCodebookApplication extends CodebookApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        setTheme(R.style.AppTheme_Dark);
        DirectExecutorService background = new DirectExecutorService();
        DirectExecutorService mainThread = new DirectExecutorService();
        DirectExecutorService highestPriority = new DirectExecutorService();
        // Assigned after super.onCreate() returns, so these are the executors in place once
        // creation finishes.
        applicationExecutors = new DefaultApplicationExecutors(background, mainThread, highestPriority);
    }

    @Override
    public boolean shouldDisplayLogin() {
        return false;
    }

    @Override
    // Do nothing for tests
    public void startApplicationServices() {
    }

    // Skip the regular initialization for tests
    @Override
    protected void initializeOnCreate() {
    }
    
    /**
     * Executor whose execute runs the command immediately. submit and invokeAll from
     * AbstractExecutorService go through execute, so their futures are already complete when
     * returned. Lifecycle methods are no-ops: it never reports shutdown, and awaitTermination
     * returns false at once.
     */
    private static class DirectExecutorService extends AbstractExecutorService {
        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return Collections.emptyList();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return false;
        }

        @Override
        public void execute(Runnable command) {
            command.run();
        }
    }

}
