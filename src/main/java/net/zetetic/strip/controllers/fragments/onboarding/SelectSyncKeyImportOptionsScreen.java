/*
 * Menu screen that offers three ways to import a sync key. onCreateView inflates the layout with
 * three buttons. configureInterface then makes each button push a fresh screen for QR scanning,
 * word-list entry or file import onto the onboarding stack.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.zetetic.strip.R;

public class SelectSyncKeyImportOptionsScreen extends OnboardingScreen {


    public SelectSyncKeyImportOptionsScreen() {
    }

    @Override
    public void configureInterface() {
        Button qrCodeButton = findViewById(R.id.scan_qr_code_button);
        Button wordListButton = findViewById(R.id.enter_word_list_button);
        Button importFileButton = findViewById(R.id.import_file_button);

        // A new screen instance is built on every tap, so no scan state carries over from an
        // earlier visit.
        qrCodeButton.setOnClickListener(view -> pushFragment(new ScanQRCodeForSyncKeyScreen()));

        wordListButton.setOnClickListener(view -> pushFragment(new EnterWordListForSyncKeyScreen()));

        importFileButton.setOnClickListener(view -> pushFragment(new ImportFileSyncKeyScreen()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_sync_key_import_options_screen, container, false);
    }
}
