/*
 * Walks the user through importing a sync key from a file during onboarding. On its first
 * configureInterface it hides the password controls and opens the system document picker.
 * onActivityResult reads the chosen document as UTF-8 text into syncKeyURLMaterial, then shows the
 * password field and decrypt button. The decrypt button passes the password and that text to
 * processSyncKeyMaterial, which decodes in the background. A valid key is saved and the screen
 * moves to OnboardingCompleteScreen; otherwise an error is shown. Background work touches views
 * only through runOnUiThread.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.sync.SyncKeyDecodingRequest;
import net.zetetic.strip.services.sync.SyncKeyEncodingListener;
import net.zetetic.strip.services.sync.SyncKeyURLCombinator;
import net.zetetic.strip.services.sync.SyncKeyURLEncoder;
import timber.log.Timber;

public class ImportFileSyncKeyScreen extends OnboardingScreen {
    private static final String SyncKeyMimeType = "application/codebook-sync-key";
    /**
     * Request code that links the picker launched in promptToChooseFile to onActivityResult;
     * results with any other code are ignored there.
     */
    private static final int ACTIVITY_CHOOSE_FILE = 1025;

    /**
     * Ensures the picker opens only once per instance, even if configureInterface runs again.
     */
    private boolean didPromptOnFirstAppearance = false;
    /**
     * Raw text of the chosen file. It stays null until onActivityResult reads a file, and the
     * decrypt button hands it to processSyncKeyMaterial.
     */
    private String syncKeyURLMaterial;

    private final ZeteticSyncRepository syncKeyRepository = new ZeteticSyncRepository();

    private TextView status;
    private ProgressBar progressBar;
    private EditText syncKeyPasswordEditText;
    private TextView errorTextView;
    private Button decryptButton;

    /**
     * INVISIBLE rather than GONE keeps the layout space, so the screen does not shift when
     * showDecryptFileView reveals them.
     */
    private void hideDecryptFileView() {
        syncKeyPasswordEditText.setVisibility(View.INVISIBLE);
        decryptButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Decodes the imported material with the password and stores the resulting key. UI reset and
     * decoding are posted separately: the reset clears the last error and disables the decrypt
     * button so it cannot be pressed again while decoding runs.
     */
    private void processSyncKeyMaterial(final String password, final String materialIn) {
        Timber.tag(TAG).i("processSyncKeyMaterial entered");

        runOnUiThread(() -> {
            errorTextView.setText("");
            CodebookApplication.getInstance().dismissKeyboard(syncKeyPasswordEditText);
            decryptButton.setEnabled(false);
            startProgressBar();
        });

        // Decoding, and the repository save on success, run through runInBackground so the UI
        // thread is not blocked.
        runInBackground(() -> {
            var decoder = new SyncKeyURLEncoder(new SyncKeyEncodingListener() {
                private void stopProgressBarOnUi() {
                    stopProgress(ImportFileSyncKeyScreen.this);
                }

                @Override
                public void encodingBeginning() {
                }

                @Override
                public void encodingEnded() {
                }

                @Override
                public void decodingBeginning() {
                    Timber.tag(TAG).i("Sync key decoding beginning");
                }

                @Override
                public void decodingEnded() {
                    Timber.tag(TAG).i("Sync key decoding ended");
                    // This listener may be called from the background thread doing the decode, so
                    // stopping the progress bar is posted to the UI thread.
                    runOnUiThread(this::stopProgressBarOnUi);
                }
            });
            queueEvent("SyncKeyFileOpened");
            // The trimmed copy is used only for the newline test and the combinator. Single-line
            // input goes to the decoder untrimmed: "abc\n" trims to "abc", which has no newline,
            // so "abc\n" is passed on unchanged.
            var trimmed = materialIn.trim();
            var material = materialIn;
            // Multi-line material is combined into a single URL
            if (trimmed.contains("\n")) {
                var combinator = new SyncKeyURLCombinator(trimmed);
                material = combinator.combinedURLString();
            }
            var decodingResult = decoder.decode(new SyncKeyDecodingRequest(
                    password,
                    material));
            // Set to false only when decoding succeeds but the resulting SyncKey fails isValid.
            boolean isValid = true;
            if (decodingResult.errorExists()) {
                var error = decodingResult.getError();
                // On failure the material is kept, so the user can correct the password and press
                // decrypt again. The button is re-enabled only if the password field is not empty,
                // and focus returns to that field.
                runOnUiThread(() -> {
                    queueEvent("SyncKeyDecryptionFailed");
                    errorTextView.setText(error.toString());
                    updateDecryptButtonEnabledState();
                    stopProgressBar();
                    CodebookApplication.getInstance().setKeyboardFocus(syncKeyPasswordEditText);
                });
            } else {
                queueEvent("SyncKeyDecryptionSucceeded");
                // The key is saved only if SyncKey.isValid passes. This runs on the background
                // thread, before the UI is told the result.
                SyncKey syncKey = new SyncKey(decodingResult.getValue().getSyncKey());
                if (syncKey.isValid()) {
                    syncKeyRepository.save(syncKey);
                } else {
                    isValid = false;
                }
                // A final copy of isValid is needed because the lambda cannot capture a variable
                // that is reassigned.
                var worked = isValid;
                runOnUiThread(() -> {
                    if (worked) {
                        stopProgressBar();
                        pushFragment(new OnboardingCompleteScreen());
                    } else {
                        // updateInterfaceWithError stops the progress bar. The decrypt button
                        // stays disabled until the password text changes and the TextWatcher
                        // re-enables it.
                        updateInterfaceWithError(CodebookApplication.getInstance().getString(R.string.onboarding_file_import_error));
                    }
                });
            }
        });
    }

    private void promptForPassword() {
        status.setText(CodebookApplication.getInstance().getString(R.string.onboarding_file_enter_password));
        showDecryptFileView();
        syncKeyPasswordEditText.requestFocus();
    }

    private void promptToChooseFile() {
        status.setText(CodebookApplication.getInstance().getString(R.string.onboarding_file_choose_file));
        startProgressBar();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, ACTIVITY_CHOOSE_FILE);
    }

    /**
     * Static bridge called from the anonymous SyncKeyEncodingListener in processSyncKeyMaterial.
     */
    static void stopProgress(ImportFileSyncKeyScreen obj) {
        obj.stopProgressBar();
    }

    /**
     * Static bridge called from the anonymous TextWatcher in configureInterface.
     */
    static void refreshDecryptButton(ImportFileSyncKeyScreen obj) {
        obj.updateDecryptButtonEnabledState();
    }

    private void showDecryptFileView() {
        syncKeyPasswordEditText.setVisibility(View.VISIBLE);
        decryptButton.setVisibility(View.VISIBLE);
    }

    private void startProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        // Focus moves to the progress bar while work runs.
        progressBar.requestFocus();
    }

    private void stopProgressBar() {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Enables the button as soon as the password field has one character and disables it when the
     * field is emptied.
     */
    private void updateDecryptButtonEnabledState() {
        var enabled = !StringHelper.isNullOrEmpty(syncKeyPasswordEditText.getText());
        decryptButton.setEnabled(enabled);
    }

    /**
     * Used for file-read failures and for keys that decode but fail validation.
     */
    private void updateInterfaceWithError(final String reason) {
        stopProgressBar();
        errorTextView.setText(reason);
        errorTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the views, wires the password watcher and decrypt button, and on first appearance
     * opens the picker.
     */
    @Override
    public void configureInterface() {
        status = findViewById(R.id.import_status);
        progressBar = findViewById(R.id.import_progress);
        syncKeyPasswordEditText = findViewById(R.id.sync_key_password);
        errorTextView = findViewById(R.id.import_error);
        decryptButton = findViewById(R.id.decrypt_button);

        syncKeyPasswordEditText.addTextChangedListener(new TextWatcher() {
            private void refreshDecryptButtonOnUi() {
                refreshDecryptButton(ImportFileSyncKeyScreen.this);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-evaluates whether decrypt can be pressed.
                runOnUiThread(this::refreshDecryptButtonOnUi);
            }
        });

        decryptButton.setOnClickListener(v -> {
            // The password is checked again here, so the button does nothing without one even if
            // its enabled state is stale.
            if (!v.isEnabled()) return;
            if (StringHelper.isNullOrEmpty(syncKeyPasswordEditText.getText().toString())) return;
            processSyncKeyMaterial(syncKeyPasswordEditText.getText().toString(), syncKeyURLMaterial);
        });

        if (!didPromptOnFirstAppearance) {
            didPromptOnFirstAppearance = true;
            runOnUiThread(() -> {
                hideDecryptFileView();
                promptToChooseFile();
            });
        }
    }

    /**
     * Only a successful ACTIVITY_CHOOSE_FILE result is handled; a cancelled picker leaves the
     * screen unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_CHOOSE_FILE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                try {
                    startProgressBar();
                    status.setText(CodebookApplication.getInstance().getString(R.string.onboarding_file_import_progress));
                    // openInputStream throws FileNotFoundException when the URI cannot be opened;
                    // that is caught below with its own message.
                    InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
                    StringBuilder builder = new StringBuilder();
                    // The file is read one char at a time into the builder, with the
                    // BufferedReader supplying the buffering. Try-with-resources closes the
                    // reader, and with it the stream.
                    try (Reader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(StandardCharsets.UTF_8.name())))) {
                        int c = 0;
                        while ((c = reader.read()) != -1) {
                            builder.append((char) c);
                        }
                    }
                    // The password prompt is shown only after the whole file has been read.
                    this.syncKeyURLMaterial = builder.toString();
                    stopProgressBar();
                    promptForPassword();
                } catch (FileNotFoundException e) {
                    // FileNotFoundException is a subclass of IOException, so its catch must come
                    // first to get the open-specific message.
                    updateInterfaceWithError("Unable to open file: " + e.getLocalizedMessage());
                } catch (IOException e) {
                    updateInterfaceWithError("Unable to read file: " + e.getLocalizedMessage());
                }
            } else {
                updateInterfaceWithError("No data was returned from the selected file.");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_import_file_sync_key, container, false);
    }

}
