/*
 * Runs each task on one shared cached thread pool, reusing idle threads; callers get no result
 * back.
 */
package net.zetetic.strip.helpers;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FireAndForgetExecutor {
    private static final Executor executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
