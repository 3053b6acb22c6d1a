/*
 * Listens on the default EventBus and turns sync requests into unique WorkManager jobs named
 * "performSync" that run SyncWorker. Other events keep two flags up to date: whether the data
 * model is being edited and whether a sync is in progress. The monitor combines these flags with
 * the stored auto-sync setting to decide whether to act on a RequestSyncEvent. PerformSyncEvents
 * skip those checks and are always enqueued. The constructor registers the monitor, so an instance
 * must exist before events are posted for it to see them.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;

import com.google.gson.Gson;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.codebookcloud.SyncWorker;

import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class RequestSyncMonitor {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Every handler runs in ASYNC mode, so these flags are written and read on different
     * background threads. volatile makes each write visible to the next check.
     */
    private volatile boolean syncStarted;
    private volatile boolean currentlyEditing;
    private final LocalSettingsRepository settingsRepository;
    private final Gson gson;

    public RequestSyncMonitor() {
        this.syncStarted = false;
        this.currentlyEditing = false;
        this.settingsRepository = new LocalSettingsRepository();
        this.gson = new Gson();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        EventBus.getDefault().unregister(this);
    }

    public boolean isAutoSyncEnabled() {
        return this.settingsRepository.getAutoSync();
    }

    public boolean isCurrentlyEditing() {
        return currentlyEditing;
    }

    public boolean isSyncStarted() {
        return syncStarted;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDataModelEditing(DataModelEditingEvent event) {
        this.currentlyEditing = event.isEditing();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPerformSyncEvent(PerformSyncEvent event) {
        Timber.tag(TAG).i("Received onPerformSyncEvent for SyncOperation %s", event.getSyncOperation());

        // The whole event, including its user-initiated flag, goes into the "performSyncEvent" key
        // that SyncWorker reads.
        String eventJson = gson.toJson(event);
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data workData = new Data.Builder()
                .putString("performSyncEvent", eventJson)
                .build();

        var requestBuilder = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setInputData(workData)
                .setConstraints(constraints);
        // User-initiated syncs are expedited. If the expedited quota is used up, the job runs as
        // ordinary work instead of being rejected.
        if(event.isUserInitiated()) {
            requestBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        var syncWorkRequest = requestBuilder.build();

        // For a plain Sync, KEEP drops the new request while a "performSync" job is pending or
        // running, so repeated requests collapse into one. Other operations use APPEND_OR_REPLACE,
        // which queues them behind the current job, or replaces the chain if it failed or was
        // cancelled.
        var policy = event.getSyncOperation() == SyncOperation.Sync ? ExistingWorkPolicy.KEEP : ExistingWorkPolicy.APPEND_OR_REPLACE;

        Timber.tag(TAG).i("Enqueueing SyncWorker task %s", syncWorkRequest.getId());
        WorkManager.getInstance(CodebookApplication.getInstance())
                .enqueueUniqueWork("performSync", policy, syncWorkRequest);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestSync(RequestSyncEvent event) {
        Timber.tag(TAG).i("New request sync event received");

        var autoSyncEnabled = isAutoSyncEnabled();
        var notCurrentlyEditing = !isCurrentlyEditing();
        var syncIsNotAlreadyRunning = !isSyncStarted();

        // All three conditions must hold. For example, if auto-sync is on but an edit is in
        // progress, the request is only logged, and nothing retries it when editing ends.
        if(autoSyncEnabled && notCurrentlyEditing && syncIsNotAlreadyRunning) {
            this.onPerformSyncEvent(
                    new PerformSyncEvent(SyncOperation.Sync, event.isRemoteDatabaseRestored(), event.isUserInitiated())
            );
        }
        else {
            Timber.tag(TAG).i("Sync request ignored, autoSyncEnabled: %b, notCurrentlyEditing: %b, syncIsNotAlreadyRunning: %b", autoSyncEnabled, notCurrentlyEditing, syncIsNotAlreadyRunning);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSyncServiceEvent(SyncServiceEvent event) {
        // Tracks the sync service's progress events, so onRequestSync can skip requests while a
        // sync is running.
        this.syncStarted = event.isSyncInProgress();
    }
}
