/*
 * Builds the SessionSyncEvaluator that runs one synchronization for a chosen mode, and chains
 * syncs across every linked cloud account. buildSyncEvaluator picks an authenticator by mode and
 * validates it. It then wires a network evaluator for WIFI, or a cloud evaluator with a Dropbox or
 * Google Drive provider, and gives it a progress reporter that forwards to the caller's
 * TaskListener. Failures while building come back as an Either error rather than as an exception.
 * migrateRemoteServices backs up local data once, then RemoteServiceMigrator runs one SyncTask per
 * account, each starting only from the previous task's result callback.
 */
package net.zetetic.strip.services.sync;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.core.CancellationService;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Supplier;
import net.zetetic.strip.core.TraceListener;
import net.zetetic.strip.core.generic.Action;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.SyncConfiguration;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.models.SyncResult;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.NetworkStreamService;
import net.zetetic.strip.services.WifiService;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncContext;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncDirectoryLocator;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncEvaluator;
import net.zetetic.strip.services.sync.core.ProgressReporter;
import net.zetetic.strip.services.sync.core.SessionSyncEvaluator;
import net.zetetic.strip.services.sync.core.SessionSyncProvider;
import net.zetetic.strip.services.sync.core.SessionSyncRollbackService;
import net.zetetic.strip.services.sync.drive.GoogleDriveAuthenticator;
import net.zetetic.strip.services.sync.drive.GoogleDriveSessionSyncProvider;
import net.zetetic.strip.services.sync.dropbox.DropboxGatewayImpl;
import net.zetetic.strip.services.sync.dropbox.DropboxSessionSyncProvider;
import net.zetetic.strip.services.sync.network.NetworkSessionSyncContext;
import net.zetetic.strip.services.sync.network.NetworkSessionSyncDirectoryLocator;
import net.zetetic.strip.services.sync.network.NetworkSessionSyncEvaluator;
import net.zetetic.strip.tasks.SyncTask;
import net.zetetic.strip.views.listeners.TaskListener;

import timber.log.Timber;

public class SyncServiceFactory {
    private final String TAG = getClass().getSimpleName();
    private final ZeteticFragment fragment;
    private final LocalSettingsRepository settingsRepository;
    /**
     * Fixed port handed to NetworkStreamService together with the host address resolved for the
     * stored Wi-Fi service name.
     */
    private final int CODEBOOK_PORT = 57419;

    public SyncServiceFactory(ZeteticFragment fragment){
        this.fragment = fragment;
        this.settingsRepository = new LocalSettingsRepository();
    }

    /**
     * Adapts sync progress events to the TaskListener. The disabled flag lives inside each
     * reporter, so setDisabled affects only the evaluator built with it. After that call,
     * completion and progress stop reaching the listener, and raiseError still reports but no
     * longer throws.
     */
    private ProgressReporter buildProgressReporter(final TaskListener listener, final CancellationService cancellationService){
        return new ProgressReporter() {

            boolean disabled = false;

            @Override
            public void raiseBeginSync() {
                listener.taskStarted();
            }

            @Override
            public void raiseConnect() {

            }

            @Override
            public void raiseComplete(){
                if(!disabled)
                    listener.taskCompleted("Synchronization Completed", "Synchronization Completed Successfully");
            }

            @Override
            public void raiseError(String message, Object... args) {
                listener.taskErrorOccurred("Synchronization Error Occurred", message);
                // The listener hears every error. While the reporter is enabled, the error also
                // becomes a RuntimeException, which aborts the running sync from inside the
                // reporter call.
                if(!disabled){
                    throw new RuntimeException(message);
                }
            }

            @Override
            public void raiseProgressUpdate(int percentComplete, String message, Object... args) {
                Timber.tag(TAG).i("Synchronization progress %d percent complete: %s", percentComplete, message);
                if(!disabled){
                    // Percent updates are held back once the cancellation service reports
                    // cancelled. For 40 and "Uploading", the listener gets "40% Uploading".
                    if(!cancellationService.isCancelled()) {
                        listener.taskProgressUpdate("Synchronization Update", String.format("%s%% %s", percentComplete, message));
                    }
                }
            }

            @Override
            public void raiseProgressUpdate(String message, Object... args) {
                Timber.tag(TAG).i("Synchronization progress: %s", message);
                if(!disabled){
                    listener.taskProgressUpdate("Synchronization Update", String.format("%s", message, Arrays.toString(args)));
                }
            }

            @Override
            public void setDisabled() {
                this.disabled = true;
            }
        };
    }

    /**
     * Chooses the authenticator for the mode. Dropbox and Google Drive get one bound to the
     * fragment, and WIFI gets one named from the sharing service string resource. Any other mode
     * passes null, which skips validation in the overload below.
     */
    public Either<Error, SessionSyncEvaluator> buildSyncEvaluator(SyncModeType syncModeType, SyncConfiguration configuration, TaskListener taskListener, CancellationService cancellationService){
        Timber.tag(TAG).i("Entered buildSyncEvaluator syncModeType=%s configuration=%s taskListener=%s cancellationService=%s", syncModeType, configuration, taskListener, cancellationService);
        RemoteAuthenticator remoteAuthenticator = null;
        if(syncModeType == SyncModeType.Dropbox){
            remoteAuthenticator = new DropboxAuthenticator(fragment);
        } else if (syncModeType == SyncModeType.GoogleDrive) {
            remoteAuthenticator = new GoogleDriveAuthenticator(fragment);
        } else if (syncModeType == SyncModeType.WIFI){
            String serviceName = CodebookApplication.getInstance().getString(R.string.codebook_wifi_sharing_service_name);
            remoteAuthenticator = new WifiAuthenticator(serviceName);
        }
        return buildSyncEvaluator(syncModeType, configuration, taskListener, remoteAuthenticator, cancellationService);
    }

    /**
     * Lists linked cloud accounts in a fixed order, Dropbox then Google Drive, giving zero to two
     * entries. Dropbox counts as linked when a stored access token is non-empty, and Google Drive
     * when a stored username is non-empty. WIFI is never listed.
     */
    public AccountInformation[] getAvailableRemoteServicesInformation(){
        List<AccountInformation> listAccountInformation = new ArrayList<>();
        if(!StringHelper.isNullOrEmpty(settingsRepository.getDropboxAccessToken())){
            listAccountInformation.add(
                    new AccountInformation(
                            SyncModeType.Dropbox,
                            settingsRepository.getAuthenticatedDropboxUsername(),
                            R.drawable.ic_action_dropbox));
        }
        if(!StringHelper.isNullOrEmpty(settingsRepository.getAuthenticatedGoogleDriveUsername())){
            listAccountInformation.add(
                    new AccountInformation(
                            SyncModeType.GoogleDrive,
                            settingsRepository.getAuthenticatedGoogleDriveUsername(),
                            R.drawable.ic_action_google_drive));
        }
        return listAccountInformation.toArray(new AccountInformation[listAccountInformation.size()]);
    }

    /**
     * Creates one backup before any account syncs, and the same rollback service is handed to
     * every SyncTask in the chain. The call returns after starting the first task. Later steps run
     * from task callbacks and end with onComplete, which fires at once when no account is linked.
     */
    public void migrateRemoteServices(TaskListener taskListener, final Action<AccountInformation> onAccountSynced, final net.zetetic.strip.core.Action onProgress, final net.zetetic.strip.core.Action onComplete, CancellationService cancellationService){
        AccountInformation[] accountsToMigrate = getAvailableRemoteServicesInformation();
        SessionSyncRollbackService rollbackService = new DefaultSessionSyncRollbackService();
        rollbackService.createBackup();

        RemoteServiceMigrator migrator = new RemoteServiceMigrator(taskListener, onAccountSynced, onProgress, onComplete, cancellationService, rollbackService);
        for(AccountInformation account : accountsToMigrate){
            migrator.enqueue(account);
        }
        migrator.runNextSync();
    }

    /**
     * Runs two passes over the accounts. The first syncs each pending account in queue order. The
     * second syncs again every finished account except the one synced last. For Dropbox and Drive
     * the steps are: sync Dropbox, sync Drive, drop Drive, call onProgress, sync Dropbox again,
     * then onComplete. With one account, neither the second pass nor onProgress happens.
     */
    private class RemoteServiceMigrator {

        private final TaskListener listener;
        private final Action onAccountSynced;
        private final net.zetetic.strip.core.Action onProgress;
        private final net.zetetic.strip.core.Action onComplete;
        private final CancellationService cancellationService;
        /**
         * Every sync in the chain uses a plain Sync operation with no extra option.
         */
        private final SyncConfiguration syncConfiguration = new SyncConfiguration(SyncOperation.Sync, Optional.absent());
        final Queue<AccountInformation> pendingQueue = new ConcurrentLinkedQueue<>();
        /**
         * A deque, so the most recently finished account can be removed from the tail while
         * runRollbacks takes accounts from the head.
         */
        final Deque<AccountInformation> finishedQueue = new LinkedBlockingDeque<>();
        private final SessionSyncRollbackService rollbackService;

        public RemoteServiceMigrator(TaskListener taskListener, Action<AccountInformation> onAccountSynced, net.zetetic.strip.core.Action onProgress, net.zetetic.strip.core.Action onComplete, CancellationService cancellationService, SessionSyncRollbackService rollbackService){

            this.listener = taskListener;
            this.onAccountSynced = onAccountSynced;
            this.onProgress = onProgress;
            this.onComplete = onComplete;
            this.cancellationService = cancellationService;
            this.rollbackService = rollbackService;
        }

        public void enqueue(AccountInformation account){
            pendingQueue.add(account);
        }

        /**
         * Each step starts one task and returns. The next step runs only when that task hands its
         * result to recordResult, so the chain advances one task at a time.
         */
        public void runNextSync() {
            if(pendingQueue.isEmpty() == false){
                final AccountInformation nextAccount = pendingQueue.poll();
                // The evaluator is built only when the task calls this supplier, not here.
                Supplier<Either<Error, SessionSyncEvaluator>> pendingEvaluator = () -> {
                    return buildPendingEvaluator(nextAccount);
                };
                SyncTask task = new SyncTask(pendingEvaluator, listener, (SyncResult result) -> recordResult(nextAccount, result),
                cancellationService, rollbackService);
                task.execute();
            } else {
                if(finishedQueue.size() > 0){
                    finishedQueue.removeLast(); // drop the last synced account

                    if(finishedQueue.size() > 0){
                        // onProgress fires only when the second pass has at least one account to
                        // sync.
                        onProgress.invoke();
                    }
                }
                runRollbacks();
            }
        }

        private Either<Error, SessionSyncEvaluator> buildPendingEvaluator(AccountInformation account){
            return buildSyncEvaluator(account.getAccountType(), syncConfiguration, listener, cancellationService);
        }

        /**
         * Stores the result on the account and reports it before queueing the account as finished
         * and moving on, so onAccountSynced sees each first-pass account in order.
         */
        private void recordResult(AccountInformation account, SyncResult result){
            account.setSyncResult(result);
            onAccountSynced.invoke(account);
            finishedQueue.add(account);
            runNextSync();
        }

        /**
         * Used by the second pass. It builds the evaluator the same way as the first pass, so the
         * repeat is a normal Sync of that account with its own mode.
         */
        private Either<Error, SessionSyncEvaluator> buildEvaluator(AccountInformation account){
            return buildSyncEvaluator(account.getAccountType(), syncConfiguration, listener, cancellationService);
        }

        /**
         * Ignores the result, so the second pass moves on whatever the outcome of the previous
         * task.
         */
        private void onSyncFinished(SyncResult result) {
            runRollbacks();
        }

        /**
         * Takes finished accounts oldest first, one task at a time, chaining through
         * onSyncFinished. onComplete runs once the deque is empty.
         */
        private void runRollbacks() {
            if(finishedQueue.isEmpty() == false){
                final AccountInformation finishedAccount = finishedQueue.poll();
                Supplier<Either<Error, SessionSyncEvaluator>> rollback = () -> {
                    return buildEvaluator(finishedAccount);
                };
                SyncTask task = new SyncTask(rollback, listener, result -> onSyncFinished(result), cancellationService, rollbackService);
                task.execute();
            } else {
                onComplete.invoke();
            }
        }
    }

    /**
     * Builds the evaluator for one run, with a fresh trace listener, data store and progress
     * reporter on each call. Any exception thrown while building is traced, stored with the
     * application and returned as an error carrying its message. This covers a failed
     * authenticator validation, a wrong authenticator type for Google Drive and an unsupported
     * mode.
     */
    public Either<Error, SessionSyncEvaluator> buildSyncEvaluator(SyncModeType syncModeType, SyncConfiguration configuration, TaskListener taskListener, RemoteAuthenticator remoteAuthenticator, CancellationService cancellationService){
        Timber.tag(TAG).i("Entered buildSyncEvaluator syncModeType=%s configuration=%s taskListener=%s remoteAuthenticator=%s cancellationService=%s", syncModeType, configuration, taskListener, remoteAuthenticator, cancellationService);
        TraceListener traceListener = new SyncTraceListener();

        try{
            DefaultDataStore localDataStore = new DefaultDataStore();

            CodebookApplication application = CodebookApplication.getInstance();

            ProgressReporter reporter = buildProgressReporter(taskListener, cancellationService);

            // A null authenticator skips validation, and for WIFI the validation does nothing.
            if(remoteAuthenticator != null){
                remoteAuthenticator.validateExistingAuthentication();
            }

            SessionSyncEvaluator syncEvaluator;
            if(syncModeType == SyncModeType.WIFI){
                Timber.tag(TAG).i("Start build of components for NetworkSessionSyncEvaluator");
                NetworkSessionSyncContext context = new NetworkSessionSyncContext();
                String wifiName = settingsRepository.getWifiServiceName();
                // The host is looked up from the stored Wi-Fi service name, not from the
                // authenticator's name. A lookup error returns straight away without storing the
                // trace.
                Either<Error, String> hostAddressResult = WifiService.getInstance().getHostAddress(wifiName);
                if(hostAddressResult.errorExists()){
                    Timber.tag(TAG).e("Failed to get host address for '%s', returning error:%s", wifiName, hostAddressResult.getError().getMessage());
                    return Either.error(hostAddressResult.getError());
                }
                NetworkSessionSyncDirectoryLocator structureLocator = new NetworkSessionSyncDirectoryLocator(application);
                NetworkStreamService streamService = new NetworkStreamService(hostAddressResult.getValue(), CODEBOOK_PORT);
                syncEvaluator = new NetworkSessionSyncEvaluator(
                        application,
                        localDataStore,
                        reporter,
                        context,
                        streamService,
                        structureLocator,
                        traceListener,
                        cancellationService);
            }
            else {
                Timber.tag(TAG).i("Start build of components for CloudSessionSyncEvaluator");
                CloudSessionSyncDirectoryLocator structureLocator = new CloudSessionSyncDirectoryLocator(application);
                CloudSessionSyncContext context = new CloudSessionSyncContext();
                SessionSyncProvider providerSynchronizer;
                if(syncModeType == SyncModeType.Dropbox) {
                    DropboxGatewayImpl gateway = new DropboxGatewayImpl();
                    providerSynchronizer = new DropboxSessionSyncProvider(gateway, traceListener);
                } else if(syncModeType == SyncModeType.GoogleDrive){
                    // Google Drive needs the credential held by its authenticator, so this mode
                    // requires a GoogleDriveAuthenticator to be passed. Any other type fails the
                    // cast and ends in the catch below.
                    GoogleAccountCredential credential = ((GoogleDriveAuthenticator)remoteAuthenticator).credential;
                    providerSynchronizer = new GoogleDriveSessionSyncProvider(fragment, credential, traceListener);
                } else {
                    // Any mode other than WIFI, Dropbox and Google Drive lands here, and the
                    // exception is caught below and turned into an error result.
                    String message = String.format("Sync evaluator support not complete for %s", syncModeType.toString());
                    throw new UnsupportedOperationException(message);
                }
                syncEvaluator = new CloudSessionSyncEvaluator(
                        application,
                        providerSynchronizer,
                        localDataStore,
                        context,
                        reporter,
                        structureLocator,
                        traceListener,
                        configuration,
                        cancellationService);
            }

            return Either.value(syncEvaluator);
        } catch(Exception e){
            traceListener.trace(TAG, String.format("An error occurred building sync evaluator:%s", e.toString()));
            CodebookApplication.getInstance().storeTrace(traceListener);
            return Either.error(new Error(e.getMessage()));
        }
    }
}
