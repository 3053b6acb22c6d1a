/*
 * Callback that performs a unit of work and returns its result to the caller.
 */
package net.zetetic.strip.helpers;

public interface RunnableWithResult<Result> {
    Result run();
}
