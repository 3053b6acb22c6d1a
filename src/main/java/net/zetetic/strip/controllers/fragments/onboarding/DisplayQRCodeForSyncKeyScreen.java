/*
 * Shows the sync key as QR codes for another device to scan. configureInterface shows a loading
 * layout and builds the codes in the background from the sync key, the database path and the cloud
 * client's authorization id. Back on the UI thread it swaps to the main layout and shows either
 * the error message or the two images. onResume sets the window to full brightness and saves the
 * previous value, and onPause writes that value back, so the two must stay paired.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;

public class DisplayQRCodeForSyncKeyScreen extends OnboardingScreen
{
    private ImageView qrCodeImage1;
    private ImageView qrCodeImage2;
    private TextView errorMessage;
    private LinearLayout progressLayout;
    private LinearLayout mainLayout;

    /**
     * Window brightness saved in onResume and restored in onPause; a negative value in
     * LayoutParams means the window follows the system setting.
     */
    private float currentSystemBrightness;

    @Override
    public void configureInterface() {
        TextView message = (TextView)findViewById(R.id.dbMessage);

        progressLayout = (LinearLayout) findViewById(R.id.qrLoadingProgressBar);
        mainLayout = (LinearLayout) findViewById(R.id.progressLayout);
        qrCodeImage1 = (ImageView) findViewById(R.id.qrCodeImageView1);
        qrCodeImage2 = (ImageView) findViewById(R.id.qrCodeImageView2);

        errorMessage = (TextView) findViewById(R.id.qrErrorMessage);

        // Loading stays visible and the main layout hidden until the background work reports back.
        progressLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        message.setText(R.string.scan_qr_code_intro_message);

        setTitle(R.string.title_qr_code);
        this.runInBackground(() -> {
            SyncKey syncKey = CodebookApplication.getInstance().getSyncKey();
            File databasePath = CodebookApplication.getInstance().getCodebookApplicationDatabasePath();
            CodebookCloudClient cloudClient = CodebookApplication.getInstance().getCodebookCloudClient();
            // Code generation runs off the main thread, and the result holds either an error or a
            // list of bitmaps.
            Either<Error, List<Bitmap>> result = syncKey.generateQRCodeV2(databasePath.getAbsolutePath(), cloudClient.getAuthorizationId());
            this.runOnUiThread(() -> {
                progressLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                // On error only the message text is set; the image views are left unchanged.
                if (result.errorExists()) {
                    Error error = result.getError();
                    errorMessage.setText(error.getMessage());
                }
                else
                {
                    // Reads indexes 0 and 1, so it needs at least two bitmaps in the list.
                    List<Bitmap> bitmaps = result.getValue();
                    qrCodeImage1.setImageBitmap(bitmaps.get(0));
                    qrCodeImage2.setImageBitmap(bitmaps.get(1));
                }
            });
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_qr_code, container, false);
        return v;
    }

    @Override public void onPause() {
        super.onPause();

        Activity activity = getActivity();
        if(activity != null) {
            WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
            // Puts back the value saved in onResume, so the raised brightness does not last beyond
            // this screen.
            layout.screenBrightness = currentSystemBrightness;
            activity.getWindow().setAttributes(layout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if(activity != null) {
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            currentSystemBrightness = layoutParams.screenBrightness;
            // 1F is the maximum, overriding the user's brightness while the codes are shown.
            layoutParams.screenBrightness = 1F;
            activity.getWindow().setAttributes(layoutParams);
        }
    }
}
