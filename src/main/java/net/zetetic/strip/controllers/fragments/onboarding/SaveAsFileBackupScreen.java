/*
 * Saves the sync key, encoded as a URL string, into a file at a location the user picks through
 * the system document picker. configureInterface generates the string on a background thread and
 * keeps it in encryptedSyncKeyURL. Back on the UI thread it either shows the error or launches
 * ACTION_CREATE_DOCUMENT. onActivityResult then writes the kept string as UTF-8 to the chosen URI
 * and finishes the screen, or shows a write error. The field is the only link between the
 * generating task and the later picker result.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.services.sync.SyncServiceFactory;

/**
 * SaveAsFileBackupScreen encapsulates saving a Sync Key backup to a file on device or
 * external storage capable of hosting files.
 */
public class SaveAsFileBackupScreen extends OnboardingScreen {
    /**
     * Request code that lets onActivityResult recognise the picker's reply.
     */
    private static final int ACTIVITY_SAVE_FILE = 1024;
    private static final String SyncKeyMimeType = "application/codebook-sync-key";
    private final SyncServiceFactory syncServiceFactory;
    private TextView status;
    private ProgressBar progressBar;
    /**
     * Set only when generation succeeds with a value; read later in onActivityResult.
     */
    private String encryptedSyncKeyURL;
    private final boolean dismissAfterCompleted;

    public SaveAsFileBackupScreen() {
        this(false);
    }

    public SaveAsFileBackupScreen(boolean dismissAfterCompleted) {
        super();
        this.dismissAfterCompleted = dismissAfterCompleted;
        this.syncServiceFactory = new SyncServiceFactory(this);
    }

    /**
     * Clears the status and hides the progress bar before leaving, by popping or by pushing the
     * completion screen.
     */
    private void updateInterfaceForCompletion() {
        status.setText("");
        progressBar.setVisibility(View.INVISIBLE);
        if (dismissAfterCompleted) {
            popFragment();
        } else {
            pushFragment(new OnboardingCompleteScreen());
        }
    }

    /**
     * Leaves the screen in place so the message stays visible.
     */
    private void updateInterfaceWithError(String message) {
        progressBar.setVisibility(View.INVISIBLE);
        status.setText(message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_synckey_backup_saving, container, false);
    }

    @Override
    public void configureInterface() {
        status = (TextView) findViewById(R.id.synckey_backup_status);
        progressBar = (ProgressBar) findViewById(R.id.synckey_backup_progress_bar);

        status.setText(CodebookApplication.getInstance().getString(R.string.synckey_exported_to_file));
        progressBar.setVisibility(View.VISIBLE);

        runInBackground(() -> {
            // Base64.NO_WRAP keeps the encoded output free of line breaks, so the file holds one
            // continuous string.
            Either<?, ?> result = CodebookApplication
                    .getInstance()
                    .getSyncKey()
                    .generateURL(Base64.NO_WRAP, CodebookApplication.getInstance().getCodebookApplicationDatabasePath().getAbsolutePath());

            if(!result.errorExists() && result.hasValue()) {
                encryptedSyncKeyURL = (String)result.getValue();
            }

            runOnUiThread(() -> {
                // The picker is launched only when generation reported no error.
                if(result.errorExists()) {
                    updateInterfaceWithError(((net.zetetic.strip.core.Error)result.getError()).getMessage());
                } else {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(SaveAsFileBackupScreen.SyncKeyMimeType);
                    // Suggested file name; the user can change it in the picker.
                    intent.putExtra(Intent.EXTRA_TITLE, "Codebook.synckey");
                    startActivityForResult(intent, SaveAsFileBackupScreen.ACTIVITY_SAVE_FILE);
                }
            });
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Other request codes and a cancelled picker are ignored, which leaves the status text and
        // progress bar as they were.
        if(requestCode == SaveAsFileBackupScreen.ACTIVITY_SAVE_FILE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri fileContentURI = resultData.getData();
                try {
                    OutputStream stream = getContext().getContentResolver().openOutputStream(fileContentURI);
                    try {
                        // The finally block closes the stream even when the write throws;
                        // completion runs only after both the write and the close succeed.
                        stream.write(encryptedSyncKeyURL.getBytes(Charset.forName("UTF-8")));
                    } finally {
                        stream.close();
                    }
                    updateInterfaceForCompletion();
                } catch (FileNotFoundException e) {
                    updateInterfaceWithError("Unable to create the file: " + e.getLocalizedMessage());
                } catch(IOException e) {
                    updateInterfaceWithError("Error writing to the file: " + e.getLocalizedMessage());
                }
            }
        }
    }
}
