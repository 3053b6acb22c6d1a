/*
 * Runs a Callable on the given executor with a time limit and reports through callbacks. run
 * queues a wrapper task that submits the operation as a second task and waits up to the timeout.
 * It then calls onSuccess with the result, or onFailure with the exception, and the returned latch
 * counts down once that callback finishes. The wrapper blocks while it waits, so the executor must
 * be able to run both tasks at the same time.
 */
package net.zetetic.strip.core;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

public class TimeRestrictedBackgroundOperation {

	private final String TAG = getClass().getSimpleName();
	private final long milliseconds;
	private final TimeUnit timeUnit;
	private final ExecutorService backgroundExecutor;
	private CountDownLatch doneSignal;

	public TimeRestrictedBackgroundOperation(long timeout, TimeUnit timeUnit, ExecutorService backgroundExecutor){
		// Despite its name, this holds the timeout in timeUnit units.
		this.milliseconds = timeout;
		this.timeUnit = timeUnit;
		this.backgroundExecutor = backgroundExecutor;
	}

	public <T> CountDownLatch run(final Callable<T> operation, Consumer<T> onSuccess, final Consumer<Exception> onFailure) {
		final CountDownLatch latch = new CountDownLatch(1);
		doneSignal = latch;
		backgroundExecutor.execute(() -> {
			try{
				Timber.tag(TAG).i("Beginning background operation");
				// A timed-out get does not cancel the operation, which keeps running on the
				// executor.
				T result = backgroundExecutor.submit(operation).get(milliseconds, timeUnit);
				onSuccess.accept(result);
				Timber.tag(TAG).i("End background operation");
			}
			catch(TimeoutException | ExecutionException | InterruptedException ex){
				Timber.tag(TAG).i(ex, "Failure in time restricted background operation");
				// An ExecutionException wraps the operation's own exception as its cause.
				onFailure.accept(ex);
			}
			finally{
				// Exceptions thrown by either callback are not caught, but the latch still counts
				// down here.
				latch.countDown();
			}
		});
		return latch;
	}
}
