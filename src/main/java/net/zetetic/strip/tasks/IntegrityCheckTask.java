/*
 * Runs a database integrity check on a background thread and reports its lifecycle to an
 * AsyncTaskListener. started fires first, then exactly one of completed or cancelled receives the
 * result. errorOccurred is also called from the background thread when validation throws.
 */
package net.zetetic.strip.tasks;

import android.os.AsyncTask;

import net.zetetic.strip.core.generic.AsyncTaskListener;
import net.zetetic.strip.helpers.IntegrityCheck;
import net.zetetic.strip.helpers.IntegrityCheckResult;
import net.zetetic.strip.repositories.SchemaManager;

public class IntegrityCheckTask extends AsyncTask<Void, Void, IntegrityCheckResult> {

    private final AsyncTaskListener<IntegrityCheckResult> listener;

    public IntegrityCheckTask(AsyncTaskListener<IntegrityCheckResult> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Called on the main thread before doInBackground starts, so the listener can show
        // progress first.
        this.listener.started();
    }

    @Override
    protected IntegrityCheckResult doInBackground(Void... voids) {
        try {
            return new IntegrityCheck(SchemaManager.getInstance().getDatabase()).validate();
        } catch (Exception ex) {
            // This callback runs on the worker thread, not the UI thread. The null returned next
            // is then delivered to completed or cancelled.
            this.listener.errorOccurred(ex);
            return null;
        }
    }

    @Override
    protected void onCancelled(IntegrityCheckResult result) {
        // AsyncTask calls this instead of onPostExecute when the task was cancelled. The result
        // may be null if cancellation interrupted the check.
        this.listener.cancelled(result);
    }

    @Override
    protected void onPostExecute(IntegrityCheckResult result) {
        super.onPostExecute(result);
        this.listener.completed(result);
    }
}
