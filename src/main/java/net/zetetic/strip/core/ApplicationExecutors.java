/*
 * Supplies separate executors for disk, main-thread and network work.
 */
package net.zetetic.strip.core;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public interface ApplicationExecutors {

    Executor diskIO();
    Executor mainThread();
    ExecutorService networkIO();

}
