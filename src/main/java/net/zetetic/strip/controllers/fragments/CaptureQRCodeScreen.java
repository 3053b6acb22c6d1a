/*
 * Scans a QR code with the back camera and hands its text to a listener. onCreateView builds a
 * barcode detector and a camera source at 15 fps, with autofocus only when the device reports it.
 * configureInterface then attaches the processor and a surface callback. The camera starts once
 * the preview surface exists and camera permission is held, or after a later grant. The first
 * non-empty detection stops the feed and stores the text, then the listener is called and the
 * fragment popped on the UI thread. onDestroyView releases the camera source.
 */
package net.zetetic.strip.controllers.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import net.zetetic.strip.R;
import net.zetetic.strip.core.generic.CallbackListener;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import timber.log.Timber;

public class CaptureQRCodeScreen extends ZeteticFragment {

    /**
     * Written in the detector callback and read by finishCapture on the UI thread.
     */
    private String qrCodeMaterial;
    /**
     * Volatile so the flag set in the detector callback is seen at once; detections that arrive
     * after it is set are ignored.
     */
    private volatile boolean qrCodeCaptured;

    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView surfaceView;

    private final int CODEBOOK_PERMISSIONS_REQUEST_CAMERA = 99;

    private final Detector.Processor<Barcode> barcodeProcessor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {}

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            SparseArray<Barcode> qrCodes = detections.getDetectedItems();
            if(qrCodes != null && qrCodes.size() > 0) {
                // Only the first item is examined: with two codes in one frame, valueAt(0) is used
                // and the other is dropped.
                Barcode qrCode = qrCodes.valueAt(0);
                if(qrCode != null) {
                    if(!qrCodeCaptured && !StringHelper.isNullOrEmpty(qrCode.displayValue)) {
                        qrCodeCaptured = true;
                        Timber.tag(TAG).i("Received barcode data item from scanner");
                        stopCameraFeed();
                        qrCodeMaterial = qrCode.displayValue;
                        // Detections are delivered off the UI thread, so the listener call and the
                        // fragment pop are moved onto it.
                        runOnUiThread(() -> {
                            finishCapture();
                        });

                    }
                }
            }
        }

        private void finishCapture() {
            if(qrCodeCaptureListener != null) {
                qrCodeCaptureListener.invoke(qrCodeMaterial);
            }
            // Pops even when no listener is set, so the screen closes after any capture.
            popFragment();
        }
    };

    private void startCameraFeed() {
        try {
            // Does nothing until onCreateView has built the source and configureInterface has
            // found the surface.
            if (cameraSource != null && surfaceView != null) {
                cameraSource.start(surfaceView.getHolder());
            }
        } catch (IOException ioe) {
            log(String.format("Failed to start camera for QR code scanning:%s", ioe.toString()));
        } catch (SecurityException sex) {
            log(String.format("Security error occurred starting camera for QR code scanning:%s", sex.toString()));
        }
    }

    private void stopCameraFeed() {
        // Runs on the UI thread because it is called from the detector callback.
        runOnUiThread(() -> cameraSource.stop());
    }

    /**
     * Each instance holds the listener its newInstance call was given.
     */
    private CallbackListener<String> qrCodeCaptureListener;

    /**
     * Private, so the listener can only be set through newInstance.
     */
    private void setCallbackListener(CallbackListener<String> qrCodeCaptureListener) {
        this.qrCodeCaptureListener = qrCodeCaptureListener;
    }

    private final SurfaceHolder.Callback surfaceViewCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            FragmentActivity activity = getActivity();
            if(activity != null ) {
                // Permission is checked each time the surface is created; a request hands control
                // to onRequestPermissionsResult, which starts the feed on a grant.
                int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CODEBOOK_PERMISSIONS_REQUEST_CAMERA);
                } else {
                    startCameraFeed();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Do nothing.
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Stops the feed when the surface goes away; the source itself is released only in
            // onDestroyView.
            if(cameraSource != null) {
                cameraSource.stop();
            }
        }
    };

    @Override
    public void configureInterface() {
        setTitle(R.string.title_scan_qr_code);

        // barcodeDetector is built in onCreateView, so this method must run after it.
        barcodeDetector.setProcessor(barcodeProcessor);
        surfaceView = (SurfaceView) findViewById(R.id.cameraPreview);
        if(surfaceView != null) {
            // The feed starts from the surface callback, because the camera source needs a live
            // holder to draw into.
            surfaceView.getHolder().addCallback(surfaceViewCallback);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.secrets_list_add_optionsmenu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isCameraAutoFocusAvailable = false;
        PackageManager packageManager = CodebookApplication.getInstance().getPackageManager();

        if(packageManager != null) {
            isCameraAutoFocusAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        }

        // A new detector and source are built each time the view is created, which pairs with the
        // release in onDestroyView.
        barcodeDetector = new BarcodeDetector.Builder(CodebookApplication.getInstance()).build();
        cameraSource = new CameraSource.Builder(CodebookApplication.getInstance(), barcodeDetector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedFps(15.0f)
            .setAutoFocusEnabled(isCameraAutoFocusAvailable)
            .build();

        return inflater.inflate(R.layout.qr_code_capture_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(cameraSource != null) {
            cameraSource.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This menu item acts as a cancel: it pops the screen without calling the listener.
        if(item.getItemId() == R.id.scan_qr_button) {
            popFragment();
            return true;
        }
        // Returning false leaves other items to other handlers.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == CODEBOOK_PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A denial or an empty result leaves the camera off and shows nothing to the user.
                startCameraFeed();
            }
        }
    }

    /**
     * The only way to supply the listener, since setCallbackListener is private; it is kept in a
     * field, not in the arguments bundle.
     */
    public static CaptureQRCodeScreen newInstance(CallbackListener<String> qrCodeCaptureListener) {
        CaptureQRCodeScreen captureQRCodeScreen = new CaptureQRCodeScreen();
        captureQRCodeScreen.setCallbackListener(qrCodeCaptureListener);
        return captureQRCodeScreen;
    }
}
