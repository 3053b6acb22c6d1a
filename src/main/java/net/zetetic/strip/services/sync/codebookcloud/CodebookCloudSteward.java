/*
 * Coordinates automatic cloud sync by reacting to event bus messages: start and stop commands,
 * auto-sync toggles, data-model updates, sync progress and high water mark results. Starting
 * passes three gates (no stored halting error, authenticated, auto-sync on), then asks a fresh
 * trigger for a status and enqueues a periodic WorkManager job. Each high water mark event
 * compares the server's mark with the stored remote's changeset number and then posts a sync
 * request, posts a discrepancy error or checks for local changes; its finally block schedules the
 * next one-shot timer, so checks form a chain. The stopped flag, set by stopService, ends that
 * chain, and a sync error stops the service and stores its message, which blocks later starts
 * until it is cleared.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.joda.time.DateTimeZone;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.common.base.Optional;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.zetetic.strip.R;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.ChangesetRemote;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.ChangesetRemotesRepository;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.AutoSyncEnabledEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.CancelSyncEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.DataModelUpdatedEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.HighWaterMarkEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.HighWaterMarkTrigger;
import net.zetetic.strip.services.sync.codebookcloud.events.RemoveCodebookCloudHaltingErrorEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.RequestSyncEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.RequestSyncMonitor;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStartServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStopServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudUser;
import net.zetetic.strip.services.sync.codebookcloud.models.HighWaterMarkStatus;

import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Instant;

import timber.log.Timber;

// receives service commands and coordinates sync actions
public class CodebookCloudSteward {

    /**
     * Register and unregister must use this same name, since cancelUniqueWork finds the periodic
     * job only by it.
     */
    private static final String uniquePeriodicWorkName = "backgroundSync";
    private final String TAG = this.getClass().getSimpleName();

    private final CodebookCloudAccountService accountService;
    private final CodebookCloudClient client;
    private final CodebookCloudSyncService syncService;
    private final RequestSyncMonitor requestSyncMonitor;

    private ApplicationContext application;
    private ChangesetRemotesRepository remotesRepository;
    private LocalSettingsRepository settingsRepository;


    /**
     * Last successful server status; it stays null until the first successful event, and until
     * then the timer uses the default delay.
     */
    private HighWaterMarkStatus highWaterMarkStatus;
    /**
     * Holds at most one pending one-shot check, because the synchronized scheduler cancels any
     * existing timer before creating another.
     */
    private Timer highWaterMarkTimer;
    /**
     * Replaced on each start; the timer task reads this field when it fires, so it calls whichever
     * trigger is current at that moment.
     */
    private HighWaterMarkTrigger highWaterMarkTrigger;
    /**
     * Lets repeated starts skip enqueueing again; unregisterBackgroundSyncWorker clears it so the
     * next start enqueues anew.
     */
    private boolean registeredBackgroundWorkRequest = false;

    /**
     * Cleared by startService and set by stopService; onHighWaterMarkEvent and
     * scheduleNextHighWaterMarkTimer return early while it is true, which ends the polling chain.
     */
    private boolean stopped = false;

    /**
     * Registers with the default EventBus last, so subscriber methods receive events only after
     * every field is assigned. The remotes repository and application go through protected setters
     * that callers can use to replace them.
     */
    public CodebookCloudSteward(CodebookCloudAccountService accountService, CodebookCloudClient client) {
        this.accountService = accountService;
        this.client = client;
        this.requestSyncMonitor = new RequestSyncMonitor();
        this.setChangesetRemotesRepository(new ChangesetRemotesRepository());
        this.setApplication(CodebookApplication.getInstance());

        this.syncService = new CodebookCloudSyncService(new DefaultDataStore());

        this.settingsRepository = new LocalSettingsRepository();
        EventBus.getDefault().register(this);
    }


    /**
     * Posts a plain RequestSyncEvent only when the sync service reports success with a true value;
     * a false value or a failed check is only logged.
     */
    private void checkForUnseenLocalChangesToSync() {
        Timber.tag(TAG).d("Checking to see if we have local changes queued for sync");

        final Result<Boolean> result = this.syncService.hasLocalNewChangesSinceLastSync(SyncOperation.Sync);
        if (result.getStatus() == ResultStatus.Success) {
            if(result.getValue()) {
                Timber.tag(TAG).i("Local changes are queued, requesting sync");
                EventBus.getDefault().post(new RequestSyncEvent());
            }
            else {
                Timber.tag(TAG).d("No local changes queued for sync");
            }
        }
        else {
            Timber.tag(TAG).w("Unable to check for local changes since last sync: %s", result.getError());
        }
    }

    /**
     * The halting-error gate re-posts the stored message as SyncErrorOccurred before returning, so
     * listeners see why sync stays off. Only when all three gates pass does it clear stopped,
     * build a new trigger, request a first status and enqueue the worker if this instance has not
     * already done so.
     */
    private void startService() {
        final String codebookCloudErrorMessage = this.settingsRepository.getCodebookCloudErrorMessage();
        if(StringHelper.isNullOrEmpty(codebookCloudErrorMessage) == false) {
            Timber.tag(TAG).i("Ignoring service start-up, Codebook Cloud halting error occurred");
            final SyncServiceEvent.SyncErrorOccurred errorEvent = new SyncServiceEvent.SyncErrorOccurred(new Error(codebookCloudErrorMessage));
            EventBus.getDefault().post(errorEvent);
            return;
        }
        if( this.client.isAuthenticated() == false ) {
            Timber.tag(TAG).i("Ignoring service start-up, not authenticated");
            return;
        }
        if( this.isAutoSyncEnabled() == false ) {
            Timber.tag(TAG).i("Ignoring service start-up, auto-sync is disabled");
            return;
        }

        Timber.tag(TAG).i("Starting Codebook Cloud service");
        // Stopped must be false before the first check, since onHighWaterMarkEvent and the timer
        // scheduler do nothing while it is true.
        this.setStopped(false);
        this.highWaterMarkTrigger = new HighWaterMarkTrigger(this.client);

        this.highWaterMarkTrigger.checkStatus();
        if (this.registeredBackgroundWorkRequest == false) {
            registerBackgroundSyncWorker();
        }
        else {
            Timber.tag(TAG).i("Background sync worker already registered, skipping registration.");
        }

    }

    /**
     * The remote is keyed by the user's id, uses the email as its identifier and a fixed display
     * name, and is saved before the same object is returned.
     */
    public ChangesetRemote createChangesetRemote(CodebookCloudUser user) {
        Timber.tag(TAG).i("Creating new changeset remote for UUID %s", user.getId());

        final ChangesetRemote changesetRemote = new ChangesetRemote();
        changesetRemote.uuid = user.getId();
        changesetRemote.identifier = user.getEmail();
        changesetRemote.name = "Codebook Cloud";
        this.remotesRepository.save(changesetRemote);

        return changesetRemote;
    }


    /**
     * Runs only if the garbage collector finalizes this object; it cancels the timer, the periodic
     * job and the bus registration.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.stopHighWaterMarkTimer();
        this.unregisterBackgroundSyncWorker();
        EventBus.getDefault().unregister(this);
    }

    public Optional<ChangesetRemote> getChangesetRemoteByUUID(String uuid) {
        return this.remotesRepository.findByUUID(uuid);
    }

    /**
     * Reads the persisted flag that onAutoSync writes.
     */
    public boolean isAutoSyncEnabled() {
        return this.settingsRepository.getAutoSync();
    }

    protected boolean isStopped() {
        return this.stopped;
    }

    /**
     * The flag is persisted before acting so that startService's own isAutoSyncEnabled gate sees
     * the new value. Disabling stops with cancellation, so a CancelSyncEvent is posted.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAutoSync(AutoSyncEnabledEvent event) {
        this.settingsRepository.setAutoSync(event.isEnabled());

        if( event.isEnabled() ) {
            this.startService();
        }
        else {
            this.stopService(true);
        }
    }

    /**
     * Removing the message lets the next startService pass its first gate; this handler does not
     * start the service itself.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onClearCodebookCloudHaltingErrorEvent(RemoveCodebookCloudHaltingErrorEvent event) {
        this.settingsRepository.deleteCodebookCloudErrorMessage();
    }

    /**
     * Acts only in CodebookCloud sync mode and uses the two-argument RequestSyncEvent, unlike the
     * one-argument form used by raiseRequestSyncEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDataModelUpdated(DataModelUpdatedEvent event) {
        Timber.tag(TAG).i("Received DataModelUpdatedEvent event, checking if syncType is Codebook Cloud");
        if (this.settingsRepository.getSyncModeType() == SyncModeType.CodebookCloud) {
            // let's POST an event to the service
            RequestSyncEvent requestSync = new RequestSyncEvent(false, true);
            EventBus.getDefault().post(requestSync);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onHighWaterMarkEvent(HighWaterMarkEvent event) {
        try {
            Timber.tag(TAG).d("Received new high water mark event");
            if( this.isStopped() ) {
                Timber.tag(TAG).d("We have been stopped, ignoring high water mark event");
                return;
            }
            // A held sync lock means a sync is already running, so this round is skipped; the
            // finally block still schedules the next check.
            boolean shouldCheckForLocalChanges = this.application.isSyncLockHeld() == false;
            if( shouldCheckForLocalChanges == false ) {
                Timber.tag(TAG).i("Ignoring high water mark timer event, sync already started");
                return;
            }


            // before we proceed, refresh the subscription status if it needs it
            if( this.accountService.getSubscriptionStatus().getNeedsRefresh() ) {
                Timber.tag(TAG).i("Subscription status needs refresh, refreshing");
                this.accountService.refreshSubscription();
            }

            Result<HighWaterMarkStatus> statusResult = event.getStatusResult();

            if( statusResult.getStatus() == ResultStatus.Success ) {
                // Kept so the next timer uses the server's hwmDelay.
                this.highWaterMarkStatus = statusResult.getValue();

                DateTime syncDelayedUntil = null;
                // A deadline is set only when the server asks for a positive delay and none is
                // pending (a stored 0); onSyncEvent resets it to 0 once a sync is in progress. For
                // example, a 30 s delay received at 12:00:00 stores the epoch millis for 12:00:30.
                if (this.highWaterMarkStatus.syncDelay.getStandardSeconds() > 0 && this.settingsRepository.getSyncDelayedUntil() == 0) {
                    syncDelayedUntil = new DateTime().plus(this.highWaterMarkStatus.syncDelay);
                    this.settingsRepository.setSyncDelayedUntil(syncDelayedUntil.toInstant().getMillis());
                }

                // retrieve user, we use the id as the UUID value for the changeset remote
                Result<CodebookCloudUser> userResult = this.client.getUser();

                if( userResult.getStatus() == ResultStatus.Success ) {
                    CodebookCloudUser user = userResult.getValue();

                    Optional<ChangesetRemote> remoteOptional = this.getChangesetRemoteByUUID(user.getId());
                    // When no remote exists for the user id, a new one is created and saved.
                    ChangesetRemote remote = remoteOptional.isPresent() ? remoteOptional.get() : this.createChangesetRemote(user);

                    DateTime restoredAtUtcTimestamp = this.highWaterMarkStatus.restoredAtUtcTimestamp;


                    // On first use the timestamp is seeded with the epoch in UTC, so any real
                    // restore time the server reports compares as later.
                    if (this.application.getLastRestoredAtUtcTimestamp() == null) {
                        DateTime lastRestoredTimestamp = Instant.EPOCH.toDateTime()
                                .withZone(DateTimeZone.UTC);
                        this.application.setLastRestoredAtUtcTimestamp(lastRestoredTimestamp);
                    }

                    // A server restore time later than the last one seen counts as a restore, and
                    // the stored remote record is deleted.
                    final boolean wasRestoredAfterLastRestore = restoredAtUtcTimestamp != null && restoredAtUtcTimestamp.isAfter(this.application.getLastRestoredAtUtcTimestamp());
                    if( wasRestoredAfterLastRestore ) {
                        this.remotesRepository.delete(remote);
                    }

                    // Trace: csn 0 is new and requests a sync. csn 10 with mark 12 has advanced
                    // and requests a sync. csn 10 with mark 8 is out of date and raises a
                    // discrepancy unless a restore happened. csn 10 with mark 10 is neither case
                    // and leads only to the local-changes check.
                    final boolean isNewRemote = remote.remote_csn == 0;
                    final boolean isVersionIsOutOfDate = (isNewRemote == false && this.highWaterMarkStatus.highWaterMark < remote.remote_csn);
                    final boolean hasAdvancedToNewVersion = isNewRemote || (this.highWaterMarkStatus.highWaterMark > remote.remote_csn) || wasRestoredAfterLastRestore;

                    if( hasAdvancedToNewVersion == true) {
                        if (isNewRemote == true) {
                            Timber.tag(TAG).i("New remote detected, requesting first sync");
                        }
                        else if (wasRestoredAfterLastRestore == true) {
                            Timber.tag(TAG).i("Remote database restored");
                        }
                        else {
                            Timber.tag(TAG).i("New changes on remote detected");
                        }

                        // The restore flag becomes the isFirstSync argument, so a restore posts
                        // RequestSyncEvent(true), while a new remote or new changes post false.
                        this.raiseRequestSyncEvent(wasRestoredAfterLastRestore);
                    }

                    // A server mark behind the local csn, without a restore, posts
                    // SyncErrorOccurred, which onSyncEvent turns into a stop plus a stored halting
                    // error. Every other case checks local changes, even when a sync request was
                    // just posted.
                    if( isVersionIsOutOfDate && wasRestoredAfterLastRestore == false ) {
                        this.raiseSyncDiscrepancyEvent(remote.remote_csn, this.highWaterMarkStatus.highWaterMark);
                    }
                    else {
                        this.checkForUnseenLocalChangesToSync();
                    }
                }
                else {
                    Timber.tag(TAG).e("Unable to fetch changeset remote for HWM check without UUID from user result: %s", userResult.getError());
                }
            }
            else {
                Timber.tag(TAG).w("Error occurred checking HWM: %s", event.getStatusResult().getError());
            }
        }
        catch (Exception error) {
            Timber.tag(TAG).e(error, "Error while responding to high water mark event");
        }
        finally {
            // Runs on every path, including the early returns above; the scheduler itself does
            // nothing when stopped.
            this.scheduleNextHighWaterMarkTimer();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onStartServiceEvent(StewardStartServiceEvent event) {
        this.startService();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onStopServiceEvent(StewardStopServiceEvent event) {
        this.stopService(event.getShouldCancelOperation());
    }

    /**
     * While a sync is in progress the delay deadline is cleared; otherwise the application's
     * current operation is reset to Sync. A SyncErrorOccurred stops the service without cancelling
     * and stores its message as the halting error, which blocks startService until
     * RemoveCodebookCloudHaltingErrorEvent clears it.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSyncEvent(SyncServiceEvent event) {
        if( event.isSyncInProgress() ) {
            // delete the sync-delayed setting, since sync is in progress
            this.settingsRepository.setSyncDelayedUntil(0);
        }
        else {
            SyncOperation operation = this.application.getCurrentSyncOperation();

            if( operation != SyncOperation.Sync ) {
                this.application.setCurrentSyncOperation(SyncOperation.Sync);
            }
        }

        if( event instanceof SyncServiceEvent.SyncErrorOccurred) {
            final SyncServiceEvent.SyncErrorOccurred syncEvent = (SyncServiceEvent.SyncErrorOccurred) event;
            stopService(false);

            this.settingsRepository.setCodebookCloudErrorMessage(syncEvent.error().getMessage());
        }
    }

    protected void raiseCancelSyncEvent() {
        EventBus.getDefault().post(new CancelSyncEvent());
    }

    protected void raiseRequestSyncEvent(boolean isFirstSync) {
        EventBus.getDefault().post(new RequestSyncEvent(isFirstSync));
    }

    /**
     * The message is formatted with the local remote_csn first and the server's mark second, then
     * posted as a sync error, which onSyncEvent turns into a stop.
     */
    protected void raiseSyncDiscrepancyEvent(long clientHighWaterMark, long serverHighWaterMark) {
        final String message = this.application.getString(R.string.sync_hwm_discrepancy_message, clientHighWaterMark, serverHighWaterMark);
        final Error error = new Error(message);
        EventBus.getDefault().post(new SyncServiceEvent.SyncErrorOccurred(error));
    }

    /**
     * The job runs every 6 hours, first after 1 hour, and only on a connected network. The UPDATE
     * policy updates an existing job with this name instead of adding a second one.
     */
    protected void registerBackgroundSyncWorker() {
        registeredBackgroundWorkRequest = true;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BackgroundSyncWorker.class, 6, TimeUnit.HOURS)
                .setInitialDelay(1, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(CodebookApplication.getInstance()).enqueueUniquePeriodicWork(uniquePeriodicWorkName, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    /**
     * Schedules a single one-shot check. It uses the server's hwmDelay, or the default before any
     * status has arrived. The next check is scheduled from the finally block of
     * onHighWaterMarkEvent. A timer already scheduled is replaced, so a second start keeps one
     * chain of checks; once stopped, nothing is scheduled.
     */
    protected synchronized void scheduleNextHighWaterMarkTimer() {
        Timber.tag(TAG).d("Scheduling high water mark timer");
        this.stopHighWaterMarkTimer();
        if (this.isStopped()) {
            return;
        }

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                highWaterMarkTrigger.checkStatus();
            }
        };
        // A cancelled java.util.Timer cannot be reused, so each schedule creates a new one; being
        // a daemon, its thread does not keep the process alive.
        this.highWaterMarkTimer = new Timer("high-water-mark-timer", true);
        this.highWaterMarkTimer.schedule(timerTask, this.highWaterMarkStatus != null ? this.highWaterMarkStatus.hwmDelay.getMillis() : HighWaterMarkStatus.Defaults.hwmDelay.getMillis());
    }

    protected void setApplication(ApplicationContext application) {
        this.application = application;
    }

    protected void setChangesetRemotesRepository(ChangesetRemotesRepository remotesRepository) {
        this.remotesRepository = remotesRepository;
    }

    protected void setSettingsRepository(final LocalSettingsRepository settingsRepository) {
        this.settingsRepository = settingsRepository;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Synchronized with the scheduler so that cancelling and replacing the timer cannot
     * interleave. Timer.cancel drops pending tasks but lets a task that is already running finish.
     */
    protected synchronized void stopHighWaterMarkTimer() {
        Timber.tag(TAG).i("Stopping high water mark timer");
        if (this.highWaterMarkTimer != null) {
            this.highWaterMarkTimer.cancel();
            this.highWaterMarkTimer = null;
        }
    }

    /**
     * The stopped flag is set first so that an event or a scheduling call already in flight sees
     * it. The timer and the periodic job are cancelled next, and a cancel event is posted only on
     * request; sync errors stop without it.
     */
    protected void stopService(boolean cancelOperation) {
        Timber.tag(TAG).i("Stopping Codebook Cloud service");
        this.setStopped(true);
        this.stopHighWaterMarkTimer();
        this.unregisterBackgroundSyncWorker();

        if(cancelOperation) {
            this.raiseCancelSyncEvent();
        }
    }

    /**
     * Cancels by name whether or not this instance enqueued the job, and resets the flag so the
     * next start enqueues again.
     */
    protected void unregisterBackgroundSyncWorker() {
        WorkManager.getInstance(CodebookApplication.getInstance()).cancelUniqueWork(uniquePeriodicWorkName);
        this.registeredBackgroundWorkRequest = false;
    }
}
