/*
 * Lets the user import a sync key by scanning one or two QR codes with the back camera and
 * entering the password that decodes them. onCreateView builds the QR-only barcode detector and
 * the camera source. configureInterface attaches the detector's processor to that detector, so it
 * relies on onCreateView having run first; it also finds the views, registers the surface callback
 * and wires the password and save handlers. The processor stores accepted scan text in
 * qrCodeMaterial and stops the feed. processSyncKeyMaterial then decodes that material with the
 * password in the background; on success it saves the key, may create the database during setup,
 * may sign in to the cloud account, and pushes the next screen.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.migrations.ApplicationMigrationStore;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.DefaultAuthenticationService;
import net.zetetic.strip.services.SetupWizardService;
import net.zetetic.strip.services.sync.SyncKeyDecodingRequest;
import net.zetetic.strip.services.sync.SyncKeyDecodingResponse;
import net.zetetic.strip.services.sync.SyncKeyEncodingListener;
import net.zetetic.strip.services.sync.SyncKeyURLCombinator;
import net.zetetic.strip.services.sync.SyncKeyURLEncoder;
import net.zetetic.strip.services.sync.SyncServiceFactory;
import net.zetetic.strip.views.ZeteticEditText;

import timber.log.Timber;

public class ScanQRCodeForSyncKeyScreen extends OnboardingScreen {
    SyncServiceFactory syncServiceFactory;

    private LinearLayout containerView;
    private LinearLayout progressView;
    private LinearLayout mainView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView surfaceView;
    private Button saveButton;
    private ZeteticEditText syncKeyPasswordEditText;
    private ImageView checkMarkView;
    private TextView masterPasswordInfoText;
    private TextView errorMessage;
    private TextView keyCapturedTextView;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to tell
     * the camera grant apart from other permission results.
     */
    private final int CODEBOOK_PERMISSIONS_REQUEST_CAMERA = 99;
    /**
     * Stays null until a scan is accepted, which keeps the save button disabled. It is written
     * from the detection callback and read by the save and IME "done" handlers.
     */
    private String qrCodeMaterial;
    private ProgressBar progressBar;

    /**
     * Resolved with getDatabasePath only when a store has to be created during first-run setup.
     */
    private final String mainDatabaseFilename = "strip.db";

    private final ZeteticSyncRepository syncKeyRepository;

    /**
     * Receives detection results from the camera source. UI changes are posted back with
     * runOnUiThread.
     */
    private final Detector.Processor<Barcode> barcodeProcessor = new Detector.Processor<Barcode>() {

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detectionResults) {
            refreshQRScanMaterialIfNecessary(detectionResults);
        }

        // Accepts exactly one code whose URI reports version 1, or exactly two codes whose joined
        // text reports version 2. Any other count, a missing version or a mismatched version
        // returns without touching qrCodeMaterial, so scanning keeps going. Once a scan is
        // accepted, the feed stops. Focus then goes to the save button if a password is already
        // typed, or to the password field otherwise.
        private void refreshQRScanMaterialIfNecessary(Detector.Detections<Barcode> detectionResults) {
            SparseArray<Barcode> detectedBarcodes = detectionResults.getDetectedItems();
            // Frames with nothing detected return here, so earlier accepted material is never
            // cleared by an empty frame.
            if (detectedBarcodes == null || detectedBarcodes.size() <= 0) {
                return;
            }
            Barcode detectedBarcode;
            SyncKeyURLCombinator splitURLStringCombinator = null;
            Timber.tag(TAG).i("Number of barcodes detected: %d", detectedBarcodes.size());

            if (detectedBarcodes.size() == 1) {
                detectedBarcode = detectedBarcodes.valueAt(0);
                if (detectedBarcode == null || StringHelper.isNullOrEmpty(detectedBarcode.displayValue)) {
                    return;
                }
                Optional<Integer> version = SyncKeyURLEncoder.getVersionFromUri(detectedBarcode.displayValue);
                // A single code must carry version-1 material; a two-part version-2 code seen
                // alone is ignored until both halves are in view.
                if(!version.isPresent() || version.get() != 1) {
                    return;
                }
                qrCodeMaterial = detectedBarcode.displayValue;
            } else if (detectedBarcodes.size() == 2) {
                // The halves are taken in SparseArray index order, not by their position in the
                // frame, and passed to SyncKeyURLCombinator in that order.
                Barcode firstBarcode = detectedBarcodes.valueAt(0);
                Barcode secondBarcode = detectedBarcodes.valueAt(1);
                // Concat each string with newline delimiter:
                String combinedURLString = String.join("\n", firstBarcode.displayValue, secondBarcode.displayValue);

                splitURLStringCombinator = new SyncKeyURLCombinator(combinedURLString);
                String combinedMaterial = splitURLStringCombinator.combinedURLString();
                Optional<Integer> version = SyncKeyURLEncoder.getVersionFromUri(combinedMaterial);
                // For example, two detections "A" and "B" become "A\nB". The combinator rebuilds a
                // single URL from that text, and only a version of 2 is accepted.
                if(!version.isPresent() || version.get() != 2) {
                    return;
                }
                qrCodeMaterial = combinedMaterial;
            } else {
                return;
            }
            // Stopping the feed after acceptance keeps later frames from replacing the material
            // while the user types the password.
            stopCameraFeed();
            ScanQRCodeForSyncKeyScreen.this.runOnUiThread(() -> {
                // updateSaveButtonState returns true only when the password field is already
                // filled, so the user can save right away.
                if (updateSaveButtonState()) {
                    saveButton.requestFocus();
                } else {
                    syncKeyPasswordEditText.requestFocus();
                    CodebookApplication.getInstance().setKeyboardFocus(syncKeyPasswordEditText);
                }
            });
        }

        @Override
        public void release() {
        }
    };

    private final SurfaceHolder.Callback surfaceViewCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // The camera can start only once the preview surface exists. Without the permission,
            // it asks for it, and onRequestPermissionsResult starts the feed when the grant
            // arrives.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        CODEBOOK_PERMISSIONS_REQUEST_CAMERA);
            } else {
                startCameraFeed();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Frees the camera from the preview when the surface goes away; the null check covers
            // a destroyed surface before the source was built.
            if(cameraSource != null)
                cameraSource.stop();
        }
    };

    public ScanQRCodeForSyncKeyScreen() {
        syncKeyRepository = new ZeteticSyncRepository();
    }

    /**
     * Save is enabled only when both the scanned material and the password are non-empty. The
     * result is returned so callers can choose where to put focus.
     */
    private boolean updateSaveButtonState() {
        boolean canSave = !StringHelper.isNullOrEmpty(qrCodeMaterial) && !StringHelper.isNullOrEmpty(syncKeyPasswordEditText.getText());
        saveButton.setEnabled(canSave);
        return canSave;
    }

    /**
     * Hides the form and centres the progress view while decoding runs.
     */
    private void displayProgressView() {
        progressView.setVisibility(View.VISIBLE);
        mainView.setVisibility(View.GONE);
        containerView.setGravity(Gravity.CENTER);
    }

    private void displayMainView() {
        progressView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
        containerView.setGravity(Gravity.FILL);
    }

    /**
     * Returns silently when nothing has been scanned. Otherwise it switches to the progress view
     * on the UI thread and does the decoding, saving and sign-in on a background thread, then
     * posts every view change back to the UI thread.
     */
    private void processSyncKeyMaterial(String password, String material) {
        Timber.tag(TAG).i("processSyncKeyMaterial entered");
        if(StringHelper.isNullOrEmpty(material)) return;

        runOnUiThread(() -> {
            errorMessage.setText("");
            CodebookApplication.getInstance().dismissKeyboard(syncKeyPasswordEditText);
            saveButton.setEnabled(false);
            startProgressBar();
            displayProgressView();
        });

        runInBackground(() -> {

            // Only the decoding callbacks do anything here; decodingEnded hides the progress view
            // and brings the form back.
            SyncKeyURLEncoder encoder = new SyncKeyURLEncoder(new SyncKeyEncodingListener() {
                @Override
                public void decodingBeginning() {
                    Timber.tag(TAG).i("Sync key decoding beginning");
                }

                @Override
                public void decodingEnded() {
                    Timber.tag(TAG).i("Sync key decoding ended");

                    ScanQRCodeForSyncKeyScreen.this.runOnUiThread(() -> {
                        stopProgressBar();
                        displayMainView();
                    });

                }

                @Override
                public void encodingBeginning() {
                    // not implemented
                }

                @Override
                public void encodingEnded() {
                    // not implemented
                }
            });
            queueEvent("SyncKeyScanned");
            Either<net.zetetic.strip.core.Error, SyncKeyDecodingResponse> decodingResult = encoder.decode(new SyncKeyDecodingRequest(password, material));
            // On a decoding error, the message is shown, the save button state is recomputed and
            // the keyboard returns to the password field so the user can retry with the same
            // scanned material.
            if(decodingResult.errorExists()) {
                runOnUiThread(() -> {
                    queueEvent("SyncKeyDecryptionFailed");
                    errorMessage.setText(decodingResult.getError().toString());
                    updateSaveButtonState();
                    stopProgressBar();
                    displayMainView();
                    CodebookApplication.getInstance().setKeyboardFocus(syncKeyPasswordEditText);
                });
            } else {
                queueEvent("SyncKeyDecryptionSucceeded");
                SyncKey syncKey = new SyncKey(decodingResult.getValue().getSyncKey());

                // A decoded key that is not valid is neither saved nor followed by navigation.
                if(syncKey.isValid()) {
                    // During setup the same password is given to the authentication service and
                    // used to open the store at strip.db, before the key is saved.
                    if (SetupWizardService.getInstance().setupInProgress) {
                        // If we're importing this on first launch, we need to create a store with the password before we have an existing store:
                        DefaultAuthenticationService service = new DefaultAuthenticationService();
                        service.setPassword(password);
                        File databasePath = CodebookApplication.getInstance().getDatabasePath(mainDatabaseFilename);
                        new DefaultDataStore(
                                databasePath.getAbsolutePath(),
                                password,
                                new ApplicationMigrationStore(false));
                    }

                    syncKeyRepository.save(syncKey);

                    // Marks setup as having its sync key, so the wizard no longer asks for one.
                    if(SetupWizardService.getInstance().setupInProgress) {
                        SetupWizardService.getInstance().needsSyncKey = false;
                        SetupWizardService.getInstance().syncKeyImported = true;
                    }

                    // The cloud login uses the authorization id only when the decoded response
                    // carries one and the cloud client is not already signed in.
                    if(decodingResult.getValue().hasAuthorization() &&
                            !CodebookApplication.getInstance().getCodebookCloudClient().isAuthenticated()) {
                        String authId = decodingResult.getValue().getAuthorization();
                        CodebookApplication.getInstance().getCloudAccountService().loginWithAuthorizationId(authId);
                    }
                    stopCameraFeed();

                    runOnUiThread(() -> {
                        // Setup goes on to the account-ready screen; outside setup the flow ends
                        // on the completion screen.
                        if(SetupWizardService.getInstance().setupInProgress) {
                            pushFragment(new AccountReadyScreen());
                        } else {
                            pushFragment(new OnboardingCompleteScreen());
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows an indeterminate spinner and moves focus to it while work runs.
     */
    private void startProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        progressBar.requestFocus();
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout.
     */
    private void stopProgressBar() {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs after the layout is inflated. It relies on barcodeDetector having been built in
     * onCreateView.
     */
    @Override
    public void configureInterface() {
        setTitle(getString(R.string.TITLE_SCAN_QR_KEY_MATERIAL));
        syncServiceFactory = new SyncServiceFactory(this);
        barcodeDetector.setProcessor(barcodeProcessor);

        checkMarkView = findViewById(R.id.check_mark);
        keyCapturedTextView = findViewById(R.id.key_captured_label);
        surfaceView = findViewById(R.id.camera_preview);
        saveButton = findViewById(R.id.save_button);
        errorMessage = findViewById(R.id.error_message);
        progressBar = findViewById(R.id.process_progress_bar);
        progressView = findViewById(R.id.scan_processing_screen);
        mainView = findViewById(R.id.main_scan_view);
        containerView = findViewById(R.id.scan_qr_code_screen);
        syncKeyPasswordEditText = findViewById(R.id.sync_key_password_edit_text);
        masterPasswordInfoText = findViewById(R.id.password_info_message);
        if (SetupWizardService.getInstance().setupInProgress) {
            // Show this if setup in progress:
            masterPasswordInfoText.setVisibility(View.VISIBLE);
        } else {
            masterPasswordInfoText.setVisibility(View.GONE);
        }
        final TextView allowPermissionsButton = findViewById(R.id.camera_permissions_button);

        // The camera does not start here; it starts from surfaceCreated once the preview surface
        // exists.
        if(surfaceView != null)
            surfaceView.getHolder().addCallback(surfaceViewCallback);

        if(allowPermissionsButton != null) {
            allowPermissionsButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            allowPermissionsButton.setTypeface(CodebookApplication.getInstance().getFontAwesomeTypeFace());
            // Making the preview visible lets its surface be created, which calls surfaceCreated
            // and with it the permission check.
            allowPermissionsButton.setOnClickListener(v -> {
                allowPermissionsButton.setVisibility(View.GONE);
                surfaceView.setVisibility(View.VISIBLE);
            });
            allowPermissionsButton.requestFocus();
        }
        // With IME "done", an empty password returns false so the keyboard's default handling
        // still runs. Otherwise the typed password is used with whatever material has been scanned
        // so far.
        syncKeyPasswordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                CharSequence password = v.getText();
                if(StringHelper.isNullOrEmpty(password.toString())) {
                    return false;
                }
                processSyncKeyMaterial(password.toString(), qrCodeMaterial);
                return true;
            }
            return false;
        });

        syncKeyPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the save state after every edit, so clearing the password disables
                // saving again.
                runOnUiThread(this::refreshSaveState);
            }

            private void refreshSaveState() {
                updateSaveButtonState();
            }
        });

        saveButton.setOnClickListener(view -> {
            // Guards against clicks reaching a disabled button; the password is checked again
            // because the material alone does not enable saving.
            if(!view.isEnabled()) return;
            if(!StringHelper.isNullOrEmpty(syncKeyPasswordEditText.getText().toString())) {
                processSyncKeyMaterial(syncKeyPasswordEditText.getText().toString(), qrCodeMaterial);
            }
        });
        // Starts with save disabled, since nothing has been scanned yet, and with the form
        // showing.
        updateSaveButtonState();
        displayMainView();

    }

    /**
     * A failure to start is only logged; the preview stays empty and nothing retries.
     */
    private void startCameraFeed() {
        try {
            if (cameraSource != null && surfaceView != null)
                cameraSource.start(surfaceView.getHolder());
        } catch (IOException e) {
            log(String.format("Failed to start camera for QR code scanning:%s", e.toString()));
        } catch (SecurityException e) {
            log(String.format("Security error occurred starting camera for QR code scanning:%s", e.toString()));

        }
    }

    /**
     * Posted to the UI thread because it is also called from the detection callback and the
     * background decode. The check mark's drawable must be Animatable, or the cast throws.
     */
    private void stopCameraFeed() {
        runOnUiThread(() -> {
            cameraSource.stop();
            surfaceView.setVisibility(View.GONE);
            checkMarkView.setVisibility(View.VISIBLE);
            keyCapturedTextView.setVisibility(View.VISIBLE);
            ((Animatable)checkMarkView.getDrawable()).start();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays false when no package manager is available, so autofocus is then not requested.
        boolean hasAutoFocus = false;
        PackageManager pm = CodebookApplication.getInstance().getPackageManager();
        if(pm != null) {
            hasAutoFocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        }

        barcodeDetector = new BarcodeDetector.Builder(CodebookApplication.getInstance())
                // We only are checking for QR codes:
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        // The source feeds back-camera frames at a requested 15 fps into the detector whose
        // processor is set in configureInterface.
        cameraSource = new CameraSource.Builder(CodebookApplication.getInstance(), barcodeDetector)
                // We can't assume autofocus is available, so don't use it if it isn't:
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(hasAutoFocus)
                .build();


        return inflater.inflate(R.layout.scan_qr_code_screen, container, false);
    }

    @Override
    public void onDestroyView() {
        // Releasing the camera source also releases its underlying detector.
        if (cameraSource != null)
            cameraSource.release();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored. A denial leaves the feed stopped with no
        // further prompt.
        if (requestCode == CODEBOOK_PERMISSIONS_REQUEST_CAMERA) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startCameraFeed();
        }
    }
}
