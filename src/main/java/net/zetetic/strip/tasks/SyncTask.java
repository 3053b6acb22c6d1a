/*
 * Runs a session sync off the main thread and turns its outcome into TaskListener calls plus an
 * optional SyncResult. The evaluator is built lazily by the supplier in doInBackground, and any
 * failure is saved in fields instead of thrown. onPostExecute reads those fields on the UI thread
 * and reports exactly one outcome. Cancellation, from AsyncTask or from the CancellationService,
 * takes priority over error and success.
 */
package net.zetetic.strip.tasks;

import android.os.AsyncTask;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Cancellable;
import net.zetetic.strip.core.CancellationService;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Supplier;
import net.zetetic.strip.core.generic.Action;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.ProgressValue;
import net.zetetic.strip.models.SyncResult;
import net.zetetic.strip.models.SyncResultType;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.core.SessionSyncEvaluator;
import net.zetetic.strip.services.sync.core.SessionSyncRollbackService;
import net.zetetic.strip.views.listeners.TaskListener;

import timber.log.Timber;

/**
 * Background Task to process SessionSyncEvaluator
 */
public class SyncTask extends AsyncTask<Void, ProgressValue, Void> implements Cancellable {

    private final String TAG = getClass().getSimpleName();
    private final LocalSettingsRepository settingsRepository;
    private final TaskListener taskListener;
    private final Action<SyncResult> syncResultHandler;

    /**
     * Set on the background thread from the supplier's value; it stays null if the supplier
     * reports an error or the run is skipped.
     */
    private SessionSyncEvaluator evaluator;
    /**
     * Written on the worker thread and read in onPostExecute after the background work ends, which
     * AsyncTask orders for the UI thread.
     */
    private Exception errorInBackground;
    /**
     * Holds the supplier's error text, kept apart from thrown exceptions so the user sees that
     * message instead of the generic one.
     */
    private String errorMessage;
    private final Supplier<Either<Error, SessionSyncEvaluator>> sessionSyncEvaluatorSupplier;
    private String cancelTitle;
    private String cancelDescription;
    private final CancellationService cancellationService;
    private final SessionSyncRollbackService rollbackService;

    /**
     * Create SyncTask with optional callback for results
     */
    public SyncTask(
            Supplier<Either<Error, SessionSyncEvaluator>> sessionSyncEvaluatorSupplier,
            TaskListener taskListener,
            Action<SyncResult> syncResultHandler,
            CancellationService cancellationService,
            SessionSyncRollbackService rollbackService) {
        this.sessionSyncEvaluatorSupplier = sessionSyncEvaluatorSupplier;
        this.cancellationService = cancellationService;
        this.rollbackService = rollbackService;
        this.settingsRepository = new LocalSettingsRepository();
        this.taskListener = taskListener;
        this.syncResultHandler = syncResultHandler;
        // Registers the task with the cancellation service as soon as it is constructed, before
        // execute is called.
        this.cancellationService.monitor(this);
    }

    public SyncTask(
            Supplier<Either<Error, SessionSyncEvaluator>> sessionSyncEvaluatorSupplier,
            TaskListener taskListener,
            CancellationService cancellationService,
            SessionSyncRollbackService rollbackService) {
        // Passes a null result handler; every later use of the handler checks for null.
        this(sessionSyncEvaluatorSupplier, taskListener, null, cancellationService, rollbackService);
    }

    @Override
    protected void onPreExecute() {
        this.taskListener.taskStarted();
    }

    @Override
    protected Void doInBackground(Void... args) {
        try {
            // An early cancel returns with no error recorded. onPostExecute then sees the
            // cancellation and reports it as cancelled.
            if(this.cancellationService != null && this.cancellationService.isCancelled()) {
                return null;
            }

            // Runs the supplier on the worker thread, so building the evaluator may block.
            Either<Error, SessionSyncEvaluator> supplied = sessionSyncEvaluatorSupplier.get();
            if(supplied.errorExists()) {
                this.errorMessage = supplied.getError().getMessage();
                return null;
            }

            this.evaluator = supplied.getValue();
            // Runs the sync synchronously; an exception from it, or from the steps above, is
            // stored instead of being thrown.
            this.evaluator.run();
        } catch(Exception e) {
            this.errorInBackground = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Checked first, so a cancelled sync that also failed is reported only as cancelled.
        boolean cancelled = isCancelled() || (this.cancellationService != null && this.cancellationService.isCancelled());
        if(cancelled) {
            onCancelled();
            return;
        }

        // Either source of failure leads to one error report. A supplier error has no exception,
        // so Timber is passed a null throwable.
        if(this.errorInBackground != null || !StringHelper.isNullOrEmpty(errorMessage)) {
            Timber.tag(TAG).e(errorInBackground, "Error occurred during sync");
            String title = CodebookApplication.getInstance().getString(R.string.text_error_occurred);
            // If the supplier said "no account", that text is shown. If only an exception was
            // caught, the generic unknown sync error string is shown instead.
            String message = StringHelper.isNullOrEmpty(errorMessage) ? CodebookApplication.getInstance().getString(R.string.text_syncerror_unknown) : errorMessage;
            this.taskListener.taskErrorOccurred(title, message);
            if (this.syncResultHandler != null) {
                // The SyncResult carries the caught exception, which is null when the error came
                // from the supplier.
                this.syncResultHandler.invoke(new SyncResult(SyncResultType.Error, this.errorInBackground));
            }
        } else {
            // Success is reported with an empty title and message.
            this.taskListener.taskCompleted("", "");
            if (this.syncResultHandler != null) {
                this.syncResultHandler.invoke(new SyncResult(SyncResultType.Success));
            }
        }
    }

    @Override
    protected void onCancelled() {
        // The resource string is a format template filled with the current sync operation from the
        // application. The description reuses the same text.
        this.cancelTitle = String.format(CodebookApplication.getInstance().getString(R.string.sessionSyncAbortedWithCancellationToken), CodebookApplication.getInstance().getCurrentSyncOperation());
        this.cancelDescription = this.cancelTitle;
        this.taskListener.taskCancelled(cancelTitle, cancelDescription);
        if (this.syncResultHandler != null) {
            this.syncResultHandler.invoke(new SyncResult(SyncResultType.Cancel));
        }
    }

    @Override
    protected void onProgressUpdate(ProgressValue... values) {
        super.onProgressUpdate(values);
    }
}
