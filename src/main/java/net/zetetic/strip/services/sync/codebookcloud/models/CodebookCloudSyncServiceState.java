/*
 * Keeps the latest sync-related state gathered from EventBus events and turns it into one
 * SyncServiceStatus for display. Each @Subscribe handler stores its event's payload in a field and
 * then calls postStatus. postStatus asks getStatus for the current status and posts it as a sticky
 * event, so later subscribers also get the latest one. getStatus checks conditions in a fixed
 * priority order: halting error, sync key, credentials, auto-sync, high-water mark, then
 * subscription. Only when none of these applies does it report the last sync event. Handlers
 * receive events only while the instance is registered with an EventBus.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.common.base.Optional;

import net.zetetic.strip.R;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.core.Supplier;
import net.zetetic.strip.events.SyncKeyAvailableEvent;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.AutoSyncEnabledEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.HighWaterMarkEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.OAuthCredentialsEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.RemoveCodebookCloudHaltingErrorEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.SubscriptionStatusEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncServiceEvent;

import org.joda.time.DateTime;

import timber.log.Timber;

public class CodebookCloudSyncServiceState {
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    private final ApplicationContext application;

    private boolean syncKeyAvailable;
    /**
     * Null until the first HighWaterMarkEvent; while it is null, getStatus reports that nothing
     * has been restored.
     */
    private Result<HighWaterMarkStatus> highWaterMarkStatusResult;
    private SubscriptionStatus codebookCloudSubscriptionStatus;
    private OAuthCredentials credentials;
    /**
     * Absent means unknown. Only an explicitly present false produces the automatic-sync-disabled
     * status.
     */
    private Optional<Boolean> autoSyncEnabled;
    private DateTime lastSyncStartedOn;
    private DateTime lastSyncCompletedOn;
    private DateTime lastSyncCancelledOn;

    /**
     * The last event received, read by getStatus once all checks pass;
     * RemoveCodebookCloudHaltingErrorEvent clears it back to null.
     */
    private SyncServiceEvent syncServiceEvent;

    private boolean syncInProgress;

    /**
     * Latched true by a SyncErrorOccurred event and cleared only by
     * RemoveCodebookCloudHaltingErrorEvent. Until then the error outranks every other status
     * whenever checks are not skipped.
     */
    private boolean codebookCloudError;
    private String codebookCloudErrorMessage;
    private String syncInProgressMessage;



    /**
     * Reads the stored auto-sync setting once, at construction.
     */
    public CodebookCloudSyncServiceState(ApplicationContext application) {
        this(application, () -> Optional.of(new LocalSettingsRepository().getAutoSync()));
    }


    public String getString(int resourceId) {
        return application.getString(resourceId);
    }

    public CodebookCloudSyncServiceState(
            ApplicationContext application,
            Supplier<Optional<Boolean>> autoSyncEnabledSupplier
    ) {
        this.application = application;
        autoSyncEnabled = Optional.absent();
        // Starts with no subscription, so once the earlier checks pass, the subscription
        // description is shown until a SubscriptionStatusEvent arrives.
        codebookCloudSubscriptionStatus = SubscriptionStatus.noSubscription();
        // The supplier runs only here; later changes arrive through AutoSyncEnabledEvent.
        autoSyncEnabled = autoSyncEnabledSupplier.get();
    }

    /**
     * Runs every check before looking at the last sync event.
     */
    public SyncServiceStatus getStatus() {
        return getStatus(false);
    }

    // When ignoreAutoSync is true, the error and availability checks are skipped
    // so that the status of the current sync event is reported.
    public SyncServiceStatus getStatus(boolean ignoreAutoSync) {
        // The first matching branch wins. For example, with a halting error latched and no sync
        // key, the error message is shown, not the missing-key message.
        if (!ignoreAutoSync && codebookCloudError) {
            return new SyncServiceStatus(
                    codebookCloudErrorMessage,
                    SyncServiceStatusIcon.cloudError(),
                    R.color.Red,
                    false,
                    true,
                    false);
        }
        else if(!ignoreAutoSync &&  !syncKeyAvailable) {
            return new SyncServiceStatus(
                    getString(R.string.sync_codebookcloud_status_sync_key_unavailable), SyncServiceStatusIcon.alert(),
                    R.color.Red,
                    false,
                    false,
                    false);
        }
        else if (!ignoreAutoSync && (credentials == null || !credentials.isAuthenticated())) {
            // Null credentials count as unauthenticated, so the sign-in prompt stays until an
            // OAuthCredentialsEvent supplies authenticated ones.
            return new SyncServiceStatus(
                    getString(R.string.codebook_settings_authenticate_text),
                    SyncServiceStatusIcon.alert(),
                    R.color.Red,
                    false,
                    false,
                    false
            );
        }
        else if (
                !ignoreAutoSync &&
                autoSyncEnabled.isPresent() &&
                        !autoSyncEnabled.get() &&
                        !syncInProgress
        ) {
            // Absent or true falls through. A sync that is already running also falls through, so
            // its progress is shown even with auto-sync off.
            return new SyncServiceStatus(
                    getString(R.string.sync_codebookcloud_automatic_sync_disabled),
                    SyncServiceStatusIcon.cloudOffline(),
                    R.color.Orange,
                    false,
                    false,
                    false
            );
        }
        else if (!ignoreAutoSync && highWaterMarkStatusResult == null) {
            // Reached before any HighWaterMarkEvent has arrived.
            return new SyncServiceStatus(
                    getString(R.string.sync_codebookcloud_not_restored),
                    SyncServiceStatusIcon.cloudOffline(),
                    R.color.Red,
                    false,
                    false,
                    false
            );
        }
        else if(!ignoreAutoSync && highWaterMarkStatusResult.getStatus() == ResultStatus.Failure) {
            // Not null here, because the branch above returns when it is null and checks are not
            // skipped.
            var statusMessage = highWaterMarkStatusResult.getError().getMessage();
            return new SyncServiceStatus(
                    statusMessage,
                    SyncServiceStatusIcon.cloudOffline(),
                    R.color.Red,
                    false,
                    false,
                    false
            );
        }
        else if (!ignoreAutoSync && !codebookCloudSubscriptionStatus.isCodebookCloudSyncAvailable()) {
            var status = codebookCloudSubscriptionStatus.getDisplayStatusDescription();
            return new SyncServiceStatus(
                    status,
                    SyncServiceStatusIcon.cloudReady(),
                    R.color.Red,
                    false,
                    false,
                    true
            );
        }
        else if (syncServiceEvent != null) {
            if (syncServiceEvent instanceof SyncServiceEvent.SyncStarted syncStarted) {
                // Reading the status also records the start time as a side effect.
                lastSyncStartedOn = syncStarted.syncStarted();
                var lastSyncDate = DateFormatter.toShortTimeFormat(lastSyncStartedOn);
                // The resource string is a format pattern that receives the start time in short
                // time format.
                var statusMessage = String.format(getString(R.string.sync_codebookcloud_synchronize_in_progress), lastSyncDate);
                return new SyncServiceStatus(statusMessage,
                        SyncServiceStatusIcon.cloudSync(),
                        R.color.WhiteTransparent,
                        true,
                        false,
                        false
                );
            }
            else if (syncServiceEvent instanceof SyncServiceEvent.SyncInProgress syncInProgress) {
                syncInProgressMessage = syncInProgress.message();

                return new SyncServiceStatus(syncInProgressMessage,
                        SyncServiceStatusIcon.cloudSync(),
                        R.color.WhiteTransparent,
                        true,
                        false,
                        false
                );
            }
            else if (syncServiceEvent instanceof SyncServiceEvent.SyncCompleted syncCompleted) {
                // Records the completion time as a side effect of reading the status.
                lastSyncCompletedOn = syncCompleted.syncCompleted();
                return new SyncServiceStatus(getString(R.string.sync_codebookcloud_footer_synchronized),
                        SyncServiceStatusIcon.cloudReady(),
                        R.color.WhiteTransparent,
                        false,
                        false,
                        false
                );
            }
            else if (syncServiceEvent instanceof SyncServiceEvent.SyncErrorOccurred syncErrorOccurred) {
                return new SyncServiceStatus(
                        syncErrorOccurred.error().getMessage(),
                        SyncServiceStatusIcon.alert(),
                        R.color.Red,
                        false,
                        true,
                        false
                );
            }
        }

        // Fallback when no event matched or none was received: a successful high-water mark with
        // no running sync reads as synchronized. The null check keeps this branch from failing
        // when ignoreAutoSync skipped the earlier null branch.
        if(highWaterMarkStatusResult != null && highWaterMarkStatusResult.getStatus() == ResultStatus.Success && !syncInProgress) {
            return new SyncServiceStatus(
                    getString(R.string.sync_codebookcloud_footer_synchronized),
                    SyncServiceStatusIcon.cloudReady(),
                    R.color.WhiteTransparent,
                    false,
                    false,
                    false
            );
        }

        // Null means no status applies. postStatus then posts nothing, and the previous sticky
        // status stays in place.
        return null;
    }

    public void postStatus() {
        postStatus(false);
    }

    public void postStatus(boolean ignoreAutoSync){
        var status = getStatus(ignoreAutoSync);

        if (status != null) {
            Timber.tag(TAG).d("Current status: %s", status.message());
            // A new sticky post replaces the previous sticky SyncServiceStatus, so new subscribers
            // receive only the latest.
            EventBus.getDefault().postSticky(status);
        }
    }

    @Subscribe
    public void onAutoSyncEnabledEvent(AutoSyncEnabledEvent autoSyncEnabledEvent) {
        Timber.tag(TAG).d("Entered onAutoSyncEnabledEvent");
        // Like the other handlers, this stores the new value and reposts the status with full
        // checks.
        autoSyncEnabled = Optional.of(autoSyncEnabledEvent.isEnabled());
        postStatus();
    }

    @Subscribe
    public void onHighWatermarkEvent(HighWaterMarkEvent highWaterMarkEvent) {
        Timber.tag(TAG).d("Entered onHighWatermarkEvent");
        highWaterMarkStatusResult = highWaterMarkEvent.getStatusResult();
        postStatus();
    }

    @Subscribe
    public void onSyncKeyAvailableEvent(SyncKeyAvailableEvent event) {
        Timber.tag(TAG).d("Entered onSyncKeyAvailableEvent");
        syncKeyAvailable = event.available();
        postStatus();
    }

    @Subscribe
    public void onOAuthCredentialsEvent(OAuthCredentialsEvent oAuthCredentialsEvent){
        Timber.tag(TAG).d("Entered onOAuthCredentialsEvent");
        credentials = oAuthCredentialsEvent.credentials();
        postStatus();
    }

    @Subscribe
    public void onSubscriptionStatusEvent(SubscriptionStatusEvent subscriptionStatusEvent){
        Timber.tag(TAG).d("Entered onSubscriptionStatusEvent");
        codebookCloudSubscriptionStatus = subscriptionStatusEvent.status();
        postStatus();
    }

    @Subscribe
    public void onRemoveCodebookCloudHaltingErrorEvent(RemoveCodebookCloudHaltingErrorEvent event) {
        // Clearing the stored event as well stops an old SyncErrorOccurred from being reported
        // again when checks are skipped. syncInProgress is left unchanged.
        codebookCloudError = false;
        codebookCloudErrorMessage = "";
        syncServiceEvent = null;
        postStatus();
    }

    @Subscribe
    public void onSyncServiceEvent(SyncServiceEvent syncServiceEvent) {
        Timber.tag(TAG).d("Entered onSyncServiceEvent with %s", syncServiceEvent);
        this.syncServiceEvent = syncServiceEvent;
        // This flag also becomes the ignoreAutoSync argument below. While a sync runs, the checks
        // are skipped so its progress shows.
        syncInProgress = syncServiceEvent.isSyncInProgress();

        if(syncServiceEvent instanceof SyncServiceEvent.SyncErrorOccurred syncErrorOccurred) {
            Timber.tag(TAG).d("Sync error occurred %s", syncErrorOccurred.error().getMessage());
            codebookCloudError = true;
            codebookCloudErrorMessage = syncErrorOccurred.error().getMessage();
        }

        // Example: SyncErrorOccurred sets syncInProgress to false, so getStatus(false) runs, and
        // its first branch reports the error that was just latched.
        postStatus(syncInProgress);
    }
}
