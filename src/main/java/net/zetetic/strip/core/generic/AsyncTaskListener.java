/*
 * Four callbacks: started, completed and cancelled with a result, errorOccurred with an exception.
 */
package net.zetetic.strip.core.generic;

public interface AsyncTaskListener<T> {

    void completed(T result);

    void started();

    void errorOccurred(Exception exception);

    void cancelled(T result);
}
