/*
 * Wraps a RunnableWithResult so it runs as an AsyncTask background job. The result is available
 * only through the AsyncTask API, because no completion callback is overridden.
 */
package net.zetetic.strip.tasks;

import android.os.AsyncTask;

import net.zetetic.strip.helpers.RunnableWithResult;

public class RunnableTask<Result> extends AsyncTask<Void, Void, Result> {

    private final RunnableWithResult<Result> action;

    public RunnableTask(RunnableWithResult<Result> action) {
        this.action = action;
    }

    @Override
    protected Result doInBackground(Void... voids) {
        return action.run();
    }
}
