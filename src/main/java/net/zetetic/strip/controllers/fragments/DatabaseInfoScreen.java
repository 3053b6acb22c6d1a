/*
 * Shows database statistics in three lists and lets the user export a copy of the main database
 * file. Every list is filled from one DatabaseInfo snapshot. The memory list's adapter callback
 * starts the export path: a yes/no confirmation, then biometric authentication when the hardware
 * is supported and a valid key is registered, otherwise a password dialog. Only after success is
 * the file copied into a "shared" folder and offered through a FileProvider URI in a send intent.
 * The lists are rebuilt by configureInterface and by sync-applied events, which arrive only
 * between onResume and onPause.
 */
package net.zetetic.strip.controllers.fragments;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.AuthenticationResult;
import net.zetetic.strip.models.DatabaseInfo;
import net.zetetic.strip.repositories.DatabaseInfoRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.SchemaManager;
import net.zetetic.strip.security.BiometricAuthenticationListener;
import net.zetetic.strip.security.BiometricCryptoManager;
import net.zetetic.strip.security.BiometricHardwareStatus;
import net.zetetic.strip.security.BiometricKeyStatus;
import net.zetetic.strip.security.BiometricService;
import net.zetetic.strip.security.DefaultBiometricService;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncAppliedChangesEvent;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.AuthenticationDialogFragment;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.DatabaseInfoAdapter;

import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class DatabaseInfoScreen extends ZeteticFragment {

    /**
     * Request code checked in onRequestPermissionsResult; a grant for it restarts the
     * authenticated export.
     */
    private static final int CODEBOOK_PERMISSIONS_REQUEST_EXTERNAL_READ_WRITE = 100;
    /**
     * Request code passed to startActivityForResult when the send intent is launched.
     */
    private static final int ACTIVITY_REQUEST_SAVE_SETTINGS_FILE = 101;

    /**
     * Built once in the constructor with its own LocalSettingsRepository and used for both the
     * hardware and key checks.
     */
    private final BiometricService biometricService;

    /**
     * Replaced by a new instance on every updateInterface call.
     */
    private DatabaseInfoRepository databaseInfoRepository;

    public DatabaseInfoScreen() {
        LocalSettingsRepository localSettingsRepository = new LocalSettingsRepository();
        biometricService = new DefaultBiometricService(CodebookApplication.getInstance(), localSettingsRepository);
    }


    /**
     * Biometrics are used only when both checks pass; any other hardware or key status goes
     * straight to the password dialog.
     */
    private void authenticateShareMainDatabaseReplica() {
        BiometricHardwareStatus hardwareStatus = biometricService.getBiometricHardwareStatus();
        BiometricKeyStatus keyStatus = biometricService.getKeyStatus();

        if (hardwareStatus.equals(BiometricHardwareStatus.HardwareSupported) && keyStatus.equals(BiometricKeyStatus.ValidKeyRegistered)) {

            BiometricAuthenticationListener listener = new BiometricAuthenticationListener() {
                @Override
                public void error(int code, CharSequence errorString) {
                    // A cancel by the user ends silently; any other error text is shown against
                    // the activity's content root view.
                    if(code == BiometricPrompt.ERROR_USER_CANCELED) {
                        return;
                    }

                    View searchView = findViewById(android.R.id.content);
                    CodebookApplication.getInstance().displayBiometricAuthenticationError(searchView, errorString.toString());
                }

                @Override
                public void failure() {
                    // A failed attempt is only logged and does not start the export.
                    Timber.tag(TAG).i("Failed to authenticate via fingerprint");
                }

                @Override
                public void success(BiometricCryptoManager biometricCryptoManager, BiometricPrompt.CryptoObject cryptoObject) {
                    // The crypto manager and object are not used; success just gates the export.
                    shareMainDatabaseReplica();
                }

                @Override
                public void dismissed() {

                }

                @Override
                public void keystorePermanentlyInvalidated() {

                }
            };

            // The callback given as the third argument also falls back to the password dialog,
            // receiving an authentication strength it ignores.
            biometricService.authenticate(getActivity(), listener, authenticationStrength -> {
                displayManualAuthenticationPrompt();
            });
        }
        else {
            displayManualAuthenticationPrompt();
        }

    }

    /**
     * Returns true once the send activity has been started, and false after logging and showing an
     * error dialog with the exception message.
     */
    private boolean shareMainDatabaseReplica() {

        try {
            File mainDatabase = CodebookApplication.getInstance().getDatabasePath("strip.db");

            // The database is closed before its file is copied and is reopened through getDatabase
            // once the intent has been started.
            SchemaManager.getInstance().close();
            File shareFile = copyToSharedFilesDirectory(mainDatabase);
            // A null copy is turned into an exception so it reaches the same error dialog as other
            // failures.
            if(shareFile == null) {
                throw new IOException("The database copy could not be created");
            }
            // The authority is the package name with ".provider" appended, so a package
            // "com.example.app" gives "com.example.app.provider".
            String authority = String.format("%s%s", CodebookApplication.getInstance().getApplicationContext().getPackageName(), ".provider");
            Uri exportUri = FileProvider.getUriForFile(this.getContext(), authority, shareFile);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("application/octet-stream");
            // Grants the receiving app read and write access to the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_TITLE, "strip.db");
            intent.putExtra(Intent.EXTRA_STREAM, exportUri);

            startActivityForResult(intent, ACTIVITY_REQUEST_SAVE_SETTINGS_FILE);
            SchemaManager.getInstance().getDatabase();
            return true;
        }
        catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to share the main database");
            AlertDialogFragment.newInstance(this, builder -> {
                builder.setTitle(CodebookApplication.getInstance().getString(R.string.install_prompt_title));
                builder.setMessage(CodebookApplication.getInstance().getString(R.string.error_sharing_file, e.getMessage()));
                builder.setPositiveButton(android.R.string.ok, null);
            }).show();
            return false;
        }
    }

    // Copies the file into the "shared" folder of the app's files directory so it can be handed out through the FileProvider
    private File copyToSharedFilesDirectory(File source) {

        // Stays null when the source cannot be opened or the folder cannot be created. Null is
        // also returned when the copy fails.
        File backup = null;

        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;

        FileChannel sourceChannel = null;
        FileChannel targetChannel = null;

        try {
            // Opening the source first means a missing database goes to the outer catch and
            // returns null before any folder work.
            fileInputStream = new FileInputStream(source);

            File sharedPath = new File(CodebookApplication.getInstance().getFilesDir().getAbsoluteFile(), "shared");

            // An existing folder is reused, otherwise it is created; if neither works the method
            // returns null.
            if(sharedPath.exists() || sharedPath.mkdirs()) {
                backup = new File(sharedPath, source.getName());

                // Any earlier copy with the same name is deleted first; the result of delete is
                // not checked.
                if(backup.exists()){
                    backup.delete();
                }
            }
            else {
                return null;
            }

            fileOutputStream = new FileOutputStream(backup);

            sourceChannel = fileInputStream.getChannel();
            targetChannel = fileOutputStream.getChannel();

            try {
                if(sourceChannel != null) {
                    // Copies from offset 0 up to the source size measured at this moment, until
                    // every byte is moved.
                    long size = sourceChannel.size();
                    long position = 0;
                    while(position < size) {
                        // transferTo may move fewer bytes than asked, so the loop resumes from the
                        // new position: with size 10,000 and a first transfer of 8,192, the next
                        // call asks for 1,808.
                        long transferred = sourceChannel.transferTo(position, size - position, targetChannel);
                        // A transfer of zero or fewer bytes would never advance the position, so
                        // it is treated as a failure instead of looping forever.
                        if(transferred <= 0) {
                            throw new IOException("Failed to copy the main database");
                        }
                        position += transferred;
                    }
                }
            } catch (FileNotFoundException e) {
                Timber.tag(TAG).e(e, "An error occurred accessing channels during main database backup");
                return null;
            } catch (IOException e) {
                Timber.tag(TAG).e(e, "An error occurred accessing channel size during main database backup");
                return null;
            }

        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error copying file to files directory");
            return null;
        } finally {
            // Channels are closed before their streams; an error while closing is logged and does
            // not change the returned file.
            try {
                if(sourceChannel != null) {
                    sourceChannel.close();
                }
                if(targetChannel != null) {
                    targetChannel.close();
                }
                if(fileInputStream != null) {
                    fileInputStream.close();
                }
                if(fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
            catch (IOException e) {
                Timber.tag(TAG).e(e, "Failed to close channel");
            }
        }

        // Reached only when the copy loop finished, giving the copy named like the source, e.g.
        // strip.db inside files/shared.
        return backup;
    }

    /**
     * Only a ValidPassword result continues to the export; any other result does nothing.
     */
    private void displayManualAuthenticationPrompt() {
        AuthenticationDialogFragment.newInstance(this, res -> {
            if(res.equals(AuthenticationResult.ValidPassword)) {
                shareMainDatabaseReplica();
            }
        }).show();
    }

    private void confirmUserBackupApproved() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {

            // The No button shares this listener, but only the positive button leads to
            // authentication.
            if(which == DialogInterface.BUTTON_POSITIVE) {
                authenticateShareMainDatabaseReplica();
            }
        };

        AlertDialogFragment.newInstance(this, builder -> {
            builder.setTitle(CodebookApplication.getInstance().getString(R.string.install_prompt_title));
            builder.setIcon(R.drawable.ic_app_shield);
            builder.setMessage(CodebookApplication.getInstance().getString(R.string.database_info_confirmation));
            builder.setNegativeButton(getString(R.string.button_no), dialogClickListener);
            builder.setPositiveButton(getString(R.string.button_yes), dialogClickListener);
        }).show();
    }

    /**
     * All three adapters read the same DatabaseInfo, separated by the section keys "records",
     * "memory" and "sqlcipher".
     */
    private void updateInterface() {
        databaseInfoRepository = new DatabaseInfoRepository();
        DatabaseInfo infoObj = databaseInfoRepository.getDatabaseInfo();

        TouchListView recordsList = findViewById(R.id.recordItems);

        TouchListView memoryList = findViewById(R.id.memoryItems);

        TouchListView sqlcipherList = findViewById(R.id.sqlCipherItems);

        recordsList.setAdapter(new DatabaseInfoAdapter(CodebookApplication.getInstance(), infoObj, "records"));
        // Returning true from this callback, after opening the confirmation dialog, is the
        // adapter's result for the event.
        memoryList.setAdapter(new DatabaseInfoAdapter(CodebookApplication.getInstance(), infoObj, "memory", view -> {
            confirmUserBackupApproved();
            return true;
        }));
        sqlcipherList.setAdapter(new DatabaseInfoAdapter(CodebookApplication.getInstance(), infoObj, "sqlcipher"));

        // The height of each list is set only after its adapter has been attached.
        recordsList.setListViewHeight();
        memoryList.setListViewHeight();
        sqlcipherList.setListViewHeight();
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.title_activity_database_info);
        updateInterface();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Queues the named event once each time the fragment is created.
        this.queueEvent("DatabaseInformationAccessed");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_database_info, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_database_info_screen, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume; EventBus rejects registering an
        // already registered subscriber.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is examined; an empty result array is ignored.
        if(requestCode == CODEBOOK_PERMISSIONS_REQUEST_EXTERNAL_READ_WRITE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            authenticateShareMainDatabaseReplica();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread because updateInterface looks up and changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncAppliedChanges(SyncAppliedChangesEvent event) {
        Timber.tag(TAG).d("Received SyncAppliedChangesEvent, reloading Database Info");
        updateInterface();
    }
}
