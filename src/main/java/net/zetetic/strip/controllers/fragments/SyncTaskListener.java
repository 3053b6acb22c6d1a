/*
 * Turns sync task callbacks into screen states on a SyncDisplay: callbacks handle the sync lock,
 * rollback and backup discard directly, and post view changes through the display's handler. The
 * application's sync-in-progress flag, current operation and screen timeout are updated as the
 * states change. Two flags gate later callbacks: cancelled drops progress updates once cancelling
 * begins, and failed keeps a failure on screen against a later success or second failure.
 * taskStarted clears cancelled, and its posted started state clears failed, ready for the next
 * run.
 */
package net.zetetic.strip.controllers.fragments;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.listeners.TaskListener;

class SyncTaskListener implements TaskListener {

    final SyncDisplay syncDisplay;
    /**
     * Set by the first failure shown and cleared only by showStartedState; while set,
     * showSucceededState and showFailedState return early.
     */
    boolean failed;
    /**
     * Set by taskCancelling or taskCancelled and cleared by taskStarted; while set, progress
     * updates are dropped.
     */
    boolean cancelled;

    SyncTaskListener(SyncDisplay syncDisplay) {
        this.syncDisplay = syncDisplay;
        this.failed = false;
        this.cancelled = false;
    }

    private void configureErrorDialog(Error error, AlertDialog.Builder alertBuilder) {
        alertBuilder.setIcon(R.drawable.information);
        alertBuilder.setTitle(R.string.sync_operation_failed_label);
        // The error's message is formatted into the failure message string.
        alertBuilder.setMessage(String.format(syncDisplay.getString(R.string.sync_operation_failed_message), error.getMessage()));
        alertBuilder.setPositiveButton(R.string.ok_button, null);
    }

    private void showErrorDialog(Error error) {
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(syncDisplay, (alertBuilder) -> configureErrorDialog(error, alertBuilder));
        alertDialogFragment.show();
    }

    /**
     * Final state after cancellation: clears the in-progress flag and current operation,
     * re-enables the screen timeout for the captured activity, then re-runs configureInterface.
     */
    private void showCancelledState(String message, Activity activity){
        syncDisplay.syncOperationStatusUpdate = null;
        syncDisplay.syncCancelButton.setVisibility(View.GONE);
        syncDisplay.closeButton.setVisibility(View.VISIBLE);
        syncDisplay.syncOperationProgressBar.setVisibility(View.GONE);
        syncDisplay.syncOperationProgressText.setVisibility(View.VISIBLE);
        syncDisplay.syncOperationProgressText.setText(message);
        CodebookApplication.getInstance().setSyncInProgress(false);
        CodebookApplication.getInstance().resetCurrentSyncOperation();
        syncDisplay.queueEvent("SyncCancelled");
        CodebookApplication.getInstance().enableScreenTimeout(activity);
        syncDisplay.configureInterface();
    }

    private void showCancellingState(String message) {
        // The lock is released while cancellation is still under way, and the spinner stays
        // visible with the cancelling message.
        CodebookApplication.getInstance().releaseSyncLock();
        CodebookApplication.getInstance().setSyncInProgress(false);
        syncDisplay.closeButton.setVisibility(View.VISIBLE);
        syncDisplay.syncOperationProgressBar.setVisibility(View.VISIBLE);
        syncDisplay.syncOperationProgressText.setVisibility(View.VISIBLE);
        syncDisplay.syncOperationProgressText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        syncDisplay.syncOperationProgressText.setText(message);
        syncDisplay.syncCancelButton.setVisibility(View.GONE);

        syncDisplay.syncOperationStatusUpdate = null;
    }

    private void showSucceededState(Activity activity){
        // A failure already shown for this run wins; for example, taskErrorOccurred followed by
        // taskCompleted leaves the failure screen in place.
        if(failed){
            return;
        }
        syncDisplay.syncOperationStatusUpdate = null;
        syncDisplay.closeButton.setVisibility(View.VISIBLE);
        syncDisplay.syncOperationProgressBar.setVisibility(View.INVISIBLE);
        syncDisplay.syncCancelButton.setVisibility(View.GONE);
        syncDisplay.syncOperationProgressText.setVisibility(View.VISIBLE);
        syncDisplay.syncOperationProgressText.setText(R.string.sync_operation_succeeded_message);
        CodebookApplication.getInstance().setSyncInProgress(false);
        CodebookApplication.getInstance().resetCurrentSyncOperation();
        syncDisplay.configureInterface();
        syncDisplay.queueEvent("SyncSucceeded");
        CodebookApplication.getInstance().enableScreenTimeout(activity);
        syncDisplay.showDeleteLocalBackupButton();
    }

    /**
     * Returns its argument unchanged; used so syncOperationStatusUpdate can yield the failure
     * message later.
     */
    private static String passThrough(String data){
        return data;
    }

    private void showFailedState(String message, Activity activity){
        if(failed){
            return;
        }
        // Unlike every other state, failure leaves a status supplier that returns the failure
        // message instead of null.
        syncDisplay.syncOperationStatusUpdate = () -> passThrough(message);
        syncDisplay.showBackButton();
        CodebookApplication.getInstance().setSyncInProgress(false);
        CodebookApplication.getInstance().resetCurrentSyncOperation();
        syncDisplay.queueEvent("SyncFailed");
        CodebookApplication.getInstance().enableScreenTimeout(activity);
        // Set only after the state is shown, so a second taskErrorOccurred in the same run is
        // ignored.
        this.failed = true;
        // Both buttons are hidden if visible, and then the delete-local-backup button is shown
        // again, so it ends visible either way.
        if(syncDisplay.revertButton.getVisibility() == View.VISIBLE){
            syncDisplay.hideRevertButton();
        }
        if(syncDisplay.deleteLocalBackupButton.getVisibility() == View.VISIBLE){
            syncDisplay.hideDeleteLocalBackupButton();
        }
        syncDisplay.showDeleteLocalBackupButton();
    }

    private void showProgressState(String message) {
        // Each progress update sets the in-progress flag again, keeping it true during the run.
        CodebookApplication.getInstance().setSyncInProgress(true);
        syncDisplay.closeButton.setVisibility(View.VISIBLE);
        syncDisplay.syncOperationProgressBar.setVisibility(View.VISIBLE);
        syncDisplay.syncOperationProgressText.setVisibility(View.VISIBLE);
        syncDisplay.syncOperationProgressText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        syncDisplay.syncOperationProgressText.setText(message);
        syncDisplay.syncCancelButton.setVisibility(View.GONE);
        syncDisplay.syncOperationStatusUpdate = null;
    }

    private void showStartedState(){
        // Clearing failed here, on the handler, is what lets a new run show success again.
        failed = false;
        syncDisplay.syncOperationStatusUpdate = null;
        syncDisplay.closeButton.setVisibility(View.VISIBLE);
        syncDisplay.syncOperationProgressBar.setVisibility(View.VISIBLE);
        syncDisplay.syncCancelButton.setVisibility(View.GONE);
        syncDisplay.syncOperationProgressText.setVisibility(View.VISIBLE);
        syncDisplay.syncOperationProgressText.setText(R.string.sync_operation_started_message);
        syncDisplay.syncOperationProgressText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        syncDisplay.syncOperationProgressText.setTextColor(ContextCompat.getColor(CodebookApplication.getInstance(), R.color.light_text));

        CodebookApplication.getInstance().setSyncInProgress(true);
        syncDisplay.queueEvent("SyncStarted");
    }

    private void showErrorOnUiThread(Error error){
        // Dialogs need the UI thread, and the rollback error arrives on whatever thread called the
        // task callback.
        syncDisplay.runOnUiThread(() -> showErrorDialog(error));
    }

    @Override
    public void taskCancelled(String type, String message) {
        cancelled = true;
        // The activity is read at callback time and captured, so the posted state re-enables the
        // screen timeout for that activity.
        final Activity activity = syncDisplay.getActivity();
        if( syncDisplay.syncOperation != null){
            // Rollback runs before the state is posted; a rollback error gets its own dialog, but
            // the cancelled state is still shown.
            Either<Error,Unit> rollbackResult = syncDisplay.syncOperation.rollback();
            if(rollbackResult.errorExists()){
                showErrorOnUiThread(rollbackResult.getError());
            }
        }
        syncDisplay.handler.post(() -> showCancelledState(message, activity) );
    }

    @Override
    public void taskCancelling(final String message) {
        cancelled = true;
        syncDisplay.handler.post(() -> showCancellingState(message) );
    }

    @Override
    public void taskCompleted(String type, String message) {
        CodebookApplication.getInstance().releaseSyncLock();
        final Activity activity = syncDisplay.getActivity();
        if(syncDisplay.syncOperation != null){
            // On success the operation's backup is discarded rather than rolled back.
            syncDisplay.syncOperation.discardBackup();
        }
        syncDisplay.handler.post(() -> showSucceededState(activity));
    }

    @Override
    public void taskErrorOccurred(String type, String message) {
        CodebookApplication.getInstance().releaseSyncLock();
        final Activity activity = syncDisplay.getActivity();
        if(syncDisplay.syncOperation != null){
            // On error the operation is rolled back before the failed state is posted.
            Either<Error,Unit> rollbackResult = syncDisplay.syncOperation.rollback();
            if(rollbackResult.errorExists()){
                showErrorOnUiThread(rollbackResult.getError());
            }
        }
        syncDisplay.handler.post( () -> showFailedState(message, activity));
    }

    @Override
    public void taskProgressUpdate(String type, final String message) {
        // Dropped once cancellation has begun, so a late progress message cannot replace the
        // cancelling or cancelled text.
        if(cancelled){
            return;
        }
        syncDisplay.handler.post(() -> showProgressState(message));
    }

    @Override
    public void taskStarted() {
        // The lock is requested and cancelled cleared at once; failed is cleared later, when the
        // posted started state runs.
        CodebookApplication.getInstance().requestSyncLock();
        cancelled = false;
        syncDisplay.handler.post(this::showStartedState);
    }
}
