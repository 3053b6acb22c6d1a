/*
 * An OkHttp interceptor that logs each request's URL, connection and headers before proceeding,
 * then logs the response's URL, elapsed time, status code and headers.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class LoggingInterceptor implements Interceptor {

    private final String TAG = this.getClass().getSimpleName();

    private final int priority;

    public LoggingInterceptor() {
        // android.util.Log.INFO
        priority = 4;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // nanoTime is used for the elapsed-time measurement; dividing the difference by 1e6 gives
        // milliseconds, so 2,500,000 ns prints as 2.5ms.
        long t1 = System.nanoTime();
        // chain.connection() is null when this runs as an application interceptor, and then it
        // logs as null.
        Timber.tag(TAG).log(priority, "Sending request %s on %s%n%s",
                request.url(), chain.connection(), request.headers());

        Response response = chain.proceed(request);

        long t2 = System.nanoTime();
        // The response's request URL is logged, which can differ from the original one after
        // redirects.
        Timber.tag(TAG).log(priority, "Received response for %s in %.1fms%ncode: %d%n%s",
                response.request().url(), (t2 - t1) / 1e6d, response.code(), response.headers());

        return response;
    }
}
