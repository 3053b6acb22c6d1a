/*
 * Shows and runs syncing for whichever sync mode the settings hold. configureInterface reads that
 * mode, builds the matching authenticator, and wires the options list, operation spinner and
 * buttons. A run starts in performSyncOperation. It stores the run's cancellation token and
 * rollback service in fields for cancelSync and the task listener, then starts a SyncTask whose
 * supplier backs up the database before building the evaluator. The revert and delete buttons act
 * on a backup file left in the backup directory, each through a new rollback service in the
 * background. Results from other activities go to the current authenticator.
 */
package net.zetetic.strip.controllers.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.onboarding.DisplayQRCodeForSyncKeyScreen;
import net.zetetic.strip.controllers.fragments.onboarding.WelcomeScreen;
import net.zetetic.strip.core.CancellationService;
import net.zetetic.strip.core.DefaultCancellationService;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Supplier;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.ConflictAuthority;
import net.zetetic.strip.models.SyncConfiguration;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.SyncOptionRepository;
import net.zetetic.strip.services.sync.DefaultSessionSyncRollbackService;
import net.zetetic.strip.services.sync.DropboxAuthenticator;
import net.zetetic.strip.services.sync.RemoteAuthenticator;
import net.zetetic.strip.services.sync.SyncServiceFactory;
import net.zetetic.strip.services.sync.WifiAuthenticator;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudRemoteAuthenticator;
import net.zetetic.strip.services.sync.core.SessionSyncEvaluator;
import net.zetetic.strip.services.sync.core.SessionSyncRollbackService;
import net.zetetic.strip.services.sync.drive.GoogleDriveAuthenticator;
import net.zetetic.strip.tasks.SyncTask;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.adapters.SyncOptionsAdapter;
import net.zetetic.strip.views.listeners.SyncOptionsClickListener;

import timber.log.Timber;

/**
 * Root of SyncActivity: the sync options of the current mode, the operations, and the progress of
 * a run. SyncTaskListener drives the progress views through the package fields below, posting to
 * handler.
 */
public class SyncDisplay extends ZeteticFragment {

    /**
     * The same repository goes to SyncOptionsClickListener, so both read and change one settings
     * store.
     */
    private final LocalSettingsRepository settingsRepository = new LocalSettingsRepository();
    /**
     * The factory gets this fragment and builds a new evaluator for each run.
     */
    private final SyncServiceFactory syncServiceFactory = new SyncServiceFactory(this);
    /**
     * One listener serves every run and reaches the views through the package fields.
     */
    private final SyncTaskListener taskListener = new SyncTaskListener(this);

    /**
     * Bound to the main looper, so work posted from the task's thread can touch views.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Backup of the database taken before the current run; rolled back on failure or cancel.
     */
    SessionSyncRollbackService syncOperation;
    /**
     * Set while a failure is shown, null otherwise; gives the failure message.
     */
    Supplier<String> syncOperationStatusUpdate;

    Button syncCancelButton;
    Button closeButton;
    Button revertButton;
    Button deleteLocalBackupButton;
    ProgressBar syncOperationProgressBar;
    TextView syncOperationProgressText;

    private ListView syncOptionsList;
    private Spinner syncOperationSpinner;
    private TextView syncOperationDescription;
    /**
     * Null for any mode other than the four handled in buildRemoteAuthenticator; the uses below
     * either check for null or run only in Dropbox mode.
     */
    private RemoteAuthenticator remoteAuthenticator;
    private SyncModeType syncModeType;
    /**
     * Null until the first run; afterwards it keeps the most recent run's token, even once that
     * run has ended.
     */
    private CancellationService cancellationService;

    private RemoteAuthenticator buildRemoteAuthenticator(SyncModeType type) {
        if (type == SyncModeType.Dropbox) {
            return new DropboxAuthenticator(this);
        } else if (type == SyncModeType.GoogleDrive) {
            return new GoogleDriveAuthenticator(this);
        } else if (type == SyncModeType.WIFI) {
            // The WiFi authenticator takes only the service name, not this fragment.
            return new WifiAuthenticator(getString(R.string.codebook_wifi_sharing_service_name));
        } else if (type == SyncModeType.CodebookCloud) {
            CodebookApplication application = CodebookApplication.getInstance();
            return new CodebookCloudRemoteAuthenticator(application, application.getCodebookCloudClient());
        }
        return null;
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.google_account_configuration);
        // Read again on each configure, so a mode change or an unlink rebuilds the authenticator.
        syncModeType = settingsRepository.getSyncModeType();
        remoteAuthenticator = buildRemoteAuthenticator(syncModeType);

        syncOptionsList = findViewById(R.id.sync_settings_list);
        syncOperationSpinner = findViewById(R.id.syncOperationSpinner);
        syncOperationDescription = findViewById(R.id.syncOperationDescription);
        Button syncButton = findViewById(R.id.syncButton);
        Button syncLogButton = findViewById(R.id.syncLogButton);
        syncOperationProgressBar = findViewById(R.id.syncOperationProgressBar);
        syncOperationProgressText = findViewById(R.id.syncOperationProgressText);
        syncCancelButton = findViewById(R.id.syncCancelButton);
        closeButton = findViewById(R.id.closeButton);
        revertButton = findViewById(R.id.revertButton);
        deleteLocalBackupButton = findViewById(R.id.deleteLocalBackupButton);

        // Must follow the two assignments above, because the options adapter and click listener
        // take syncModeType and remoteAuthenticator.
        configureSyncOptions();

        // The app's own cloud is synced by its steward, not through the operations here.
        int operationsVisibility = syncModeType == SyncModeType.CodebookCloud ? View.GONE : View.VISIBLE;
        syncOperationSpinner.setVisibility(operationsVisibility);
        syncOperationDescription.setVisibility(operationsVisibility);
        syncButton.setVisibility(operationsVisibility);
        // Set only while this spinner has no adapter, because replacing it would reset the chosen
        // operation on each configure.
        if (syncOperationSpinner.getAdapter() == null) {
            ArrayAdapter<SyncOperation> operations = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, SyncOperation.values());
            operations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            syncOperationSpinner.setAdapter(operations);
        }
        syncOperationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showOperationDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Called directly as well, so the description shows at once rather than waiting for the
        // selection callback.
        showOperationDescription();

        syncButton.setOnClickListener(v -> onSyncClicked());
        syncCancelButton.setOnClickListener(v -> cancelSync());
        closeButton.setOnClickListener(v -> onCloseClicked());
        revertButton.setOnClickListener(v -> revertToLocalBackup());
        deleteLocalBackupButton.setOnClickListener(v -> deleteLocalBackup());
        syncLogButton.setOnClickListener(v -> displaySyncLog());
        // Without a sync key the sync setup starts (a new key or one imported); with one, its QR
        // codes show for another device to scan.
        Button syncKeyButton = findViewById(R.id.syncKeyButton);
        // The sync key is checked at click time, so a key created after this screen was built is
        // still seen.
        syncKeyButton.setOnClickListener(v -> pushFragment(CodebookApplication.getInstance().getSyncKey() == null ? new WelcomeScreen() : new DisplayQRCodeForSyncKeyScreen()));

        // A backup left on disk (a rollback that failed, or a run that never ended) can be
        // reverted to or deleted.
        boolean backupAvailable = hasLocalBackup() && !CodebookApplication.getInstance().getSyncInProgress();
        // Hidden during a run, because the backup on disk then belongs to that run.
        revertButton.setVisibility(backupAvailable ? View.VISIBLE : View.GONE);
        deleteLocalBackupButton.setVisibility(backupAvailable ? View.VISIBLE : View.GONE);

        // A failure that was showing before the views were rebuilt is shown again; showBackButton
        // needs the supplier to be non-null.
        if (syncOperationStatusUpdate != null) {
            showBackButton();
        }

        // Returning from the Dropbox sign-in, the credentials are picked up here.
        if (syncModeType == SyncModeType.Dropbox && !remoteAuthenticator.isAuthenticated()) {
            // The final local ties the background call to this authenticator even if a later
            // configure replaces the field.
            final RemoteAuthenticator authenticator = remoteAuthenticator;
            // After the existing credentials are validated, the options are rebuilt so they show
            // the signed-in state.
            runInBackground(authenticator::validateExistingAuthentication, this::configureSyncOptions);
        }
    }

    private void configureSyncOptions() {
        // Rebuilt from every stored sync option each time, with the current mode and
        // authenticator.
        SyncOptionsAdapter adapter = new SyncOptionsAdapter(CodebookApplication.getInstance(), new SyncOptionRepository().getAll(), syncModeType, remoteAuthenticator);
        syncOptionsList.setAdapter(adapter);
        syncOptionsList.setOnItemClickListener(new SyncOptionsClickListener(this, syncModeType, settingsRepository, remoteAuthenticator));
    }

    private SyncOperation getSelectedOperation() {
        return (SyncOperation) syncOperationSpinner.getSelectedItem();
    }

    private void showOperationDescription() {
        SyncOperation operation = getSelectedOperation();
        if (operation != null) {
            // The operation's description is formatted with the localized name of the mode, for
            // example "Dropbox" in Dropbox mode.
            syncOperationDescription.setText(operation.getDescription(syncModeType.toLocalizedString()));
        }
    }

    private void onSyncClicked() {
        SyncOperation operation = getSelectedOperation();
        // Only Merge asks for a conflict authority. Any other operation clears it, so an earlier
        // merge's choice does not reach the new SyncConfiguration.
        if (operation == SyncOperation.Merge) {
            // A merge asks which side wins a conflict.
            AlertDialogFragment.newInstance(this, builder -> configureConflictAuthorityDialog(operation, builder)).show();
        } else {
            CodebookApplication.getInstance().setConflictAuthority(null);
            performSyncOperation(operation);
        }
    }

    private void configureConflictAuthorityDialog(SyncOperation operation, AlertDialog.Builder builder) {
        ConflictAuthority[] authorities = ConflictAuthority.values();
        String[] names = new String[authorities.length];
        // The names are in enum order, so the dialog's index "which" maps straight back to
        // authorities[which].
        for (int i = 0; i < authorities.length; i++) {
            names[i] = authorities[i].toString();
        }
        builder.setTitle(operation.toString());
        builder.setItems(names, (dialog, which) -> {
            // Stored before performSyncOperation runs, because that method reads the authority
            // into the SyncConfiguration.
            CodebookApplication.getInstance().setConflictAuthority(authorities[which]);
            performSyncOperation(operation);
        });
        // Cancel only closes the dialog; no run starts.
        builder.setNegativeButton(R.string.cancel, null);
    }

    /**
     * The backup is taken and the evaluator built on the task's thread; a failed backup is
     * reported as the run's error.
     */
    private void performSyncOperation(SyncOperation operation) {
        CodebookApplication application = CodebookApplication.getInstance();
        // A second start while a run is active is ignored without any message.
        if (application.getSyncInProgress()) {
            return;
        }
        Timber.tag(TAG).i("Starting %s with %s", operation.name(), syncModeType);
        application.setCurrentSyncOperation(operation);
        // Copied into a final local so the supplier uses the mode from this click, even if the
        // field changes before the task runs.
        final SyncModeType type = syncModeType;
        final SyncConfiguration configuration = new SyncConfiguration(operation, application.getConflictAuthority());
        final CancellationService cancellation = new DefaultCancellationService();
        final SessionSyncRollbackService rollbackService = new DefaultSessionSyncRollbackService();
        Supplier<Either<Error, SessionSyncEvaluator>> evaluator = () -> {
            // The backup comes first, so the run can always roll back. If it fails, no evaluator
            // is built and the error becomes the run's result.
            Either<Error, Unit> backup = rollbackService.createBackup();
            if (backup.errorExists()) {
                return Either.error(backup.getError());
            }
            return syncServiceFactory.buildSyncEvaluator(type, configuration, taskListener, cancellation);
        };
        // Both are stored before the task starts, so cancel and close can reach this run from the
        // start.
        cancellationService = cancellation;
        syncOperation = rollbackService;
        // The revert and delete buttons are hidden while the run owns the backup.
        hideRevertButton();
        hideDeleteLocalBackupButton();
        syncCancelButton.setVisibility(View.VISIBLE);
        // Keeps the screen from timing out during the run.
        application.disableScreenTimeout(getActivity());
        new SyncTask(evaluator, taskListener, cancellation, rollbackService).execute();
    }

    private void cancelSync() {
        if (cancellationService != null) {
            // Before any run there is no token, so only the listener is told.
            cancellationService.cancel();
        }
        SyncOperation operation = CodebookApplication.getInstance().getCurrentSyncOperation();
        // The %s in the message receives the current operation through its toString.
        taskListener.taskCancelling(String.format(getString(R.string.sessionSyncAbortedWithCancellationToken), operation));
    }

    /**
     * During a run, close cancels it; afterwards it clears the progress views.
     */
    private void onCloseClicked() {
        // While a run is active, close acts as cancel and leaves the views as they are.
        if (CodebookApplication.getInstance().getSyncInProgress()) {
            cancelSync();
            return;
        }
        // Clearing the supplier stops a later configureInterface from showing the failure again.
        syncOperationStatusUpdate = null;
        closeButton.setVisibility(View.GONE);
        syncCancelButton.setVisibility(View.GONE);
        syncOperationProgressBar.setVisibility(View.GONE);
        syncOperationProgressText.setVisibility(View.GONE);
    }

    private boolean hasLocalBackup() {
        // A backup counts as present when a file with the database's name exists in the backup
        // directory.
        File backup = new File(CodebookApplication.getInstance().getBackupDirectory(), CodebookApplication.DATABASE_NAME);
        return backup.exists();
    }

    private void revertToLocalBackup() {
        hideRevertButton();
        hideDeleteLocalBackupButton();
        // A new rollback service rather than syncOperation, so this also works for a backup left
        // by an earlier session, when syncOperation is null.
        SessionSyncRollbackService rollbackService = new DefaultSessionSyncRollbackService();
        // The outcome goes to the progress text, with the error message on failure.
        runInBackground(rollbackService::rollback, (Either<Error, Unit> result) -> {
            syncOperationProgressText.setVisibility(View.VISIBLE);
            if (result.errorExists()) {
                syncOperationProgressText.setText(String.format(getString(R.string.sync_operation_failed_message), result.getError().getMessage()));
            } else {
                syncOperationProgressText.setText(R.string.sync_operation_succeeded_message);
            }
            // Queued after either outcome, success or failure.
            queueEvent("SyncReverted");
        });
    }

    private void deleteLocalBackup() {
        hideRevertButton();
        hideDeleteLocalBackupButton();
        SessionSyncRollbackService rollbackService = new DefaultSessionSyncRollbackService();
        // Nothing is shown after the discard, and both buttons stay hidden.
        runInBackground(rollbackService::discardBackup);
    }

    private void displaySyncLog() {
        CodebookApplication application = CodebookApplication.getInstance();
        Either<Error, ByteBuffer> log = application.getFileSystem().readFile(application.getSyncLogPath().getAbsolutePath());
        // A log that cannot be read shows as an empty view instead of an error.
        String content = log.hasValue() ? StandardCharsets.UTF_8.decode(log.getValue()).toString() : "";
        pushFragment(SyncLogView.newInstance(application, R.string.debug_log, content));
    }

    /**
     * The failed state: the message from syncOperationStatusUpdate, with close to dismiss it.
     */
    void showBackButton() {
        syncCancelButton.setVisibility(View.GONE);
        syncOperationProgressBar.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        syncOperationProgressText.setVisibility(View.VISIBLE);
        // Calls get() on the supplier without a check, so syncOperationStatusUpdate must be set
        // first.
        syncOperationProgressText.setText(String.format(getString(R.string.sync_operation_failed_message), syncOperationStatusUpdate.get()));
    }

    void showDeleteLocalBackupButton() {
        deleteLocalBackupButton.setVisibility(View.VISIBLE);
    }

    void hideDeleteLocalBackupButton() {
        deleteLocalBackupButton.setVisibility(View.GONE);
    }

    void hideRevertButton() {
        revertButton.setVisibility(View.GONE);
    }

    /**
     * Called once the GET_ACCOUNTS permission is granted, so the account picker can open.
     */
    public void displayAccountSelector() {
        // In a mode with no authenticator, the grant does nothing.
        if (remoteAuthenticator != null) {
            remoteAuthenticator.beginAuthentication();
        }
    }

    /**
     * Cloud Connect is not offered by this build, so there is no sign-in to begin.
     */
    public void beginCloudConnectAuthentication() {
        Timber.tag(TAG).i("Cloud Connect authentication is not supported");
    }

    public void unlinkCloudConnectAccount() {
        // After the credentials are removed, the whole interface is rebuilt, so the mode and
        // options show the signed-out state.
        settingsRepository.deleteCloudConnectCredentials();
        configureInterface();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (remoteAuthenticator != null) {
            // Every result goes to the current authenticator; which request codes matter is up to
            // that authenticator.
            remoteAuthenticator.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout must hold every view id looked up in configureInterface.
        return inflater.inflate(R.layout.fragment_sync_display, container, false);
    }
}
