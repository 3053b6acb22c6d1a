/*
 * Tells the user that a sync key is ready, either newly generated or imported, and sends them on.
 * The imported flag is stored in the arguments bundle and read back in configureInterface to pick
 * the title, the description and the next screen. A generated key leads to the backup options; an
 * imported one leads to the completion screen.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.zetetic.strip.R;
import net.zetetic.strip.services.sync.SyncServiceFactory;

public class SyncKeyAvailableScreen extends OnboardingScreen {
    private static final String IMPORTED = "imported";
    final SyncServiceFactory syncServiceFactory;


    /**
     * Defaults to the generated-key case.
     */
    public SyncKeyAvailableScreen() {
        this(false);
    }

    /**
     * The flag is kept in the arguments, so a screen re-created by the fragment manager keeps it.
     */
    public SyncKeyAvailableScreen(boolean imported) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(IMPORTED, imported);
        setArguments(arguments);
        this.syncServiceFactory = new SyncServiceFactory(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_sync_key_available, container, false);
    }

    @Override
    public void configureInterface() {
        final Button continueButton = (Button) findViewById(R.id.confirmBackup);
        final TextView description = (TextView) findViewById(R.id.syncKeyAvailableDescription);
        final ImageView syncKeyImage = (ImageView) findViewById(R.id.syncKeyAvailableImage);
        // The arguments are always set by the constructors, so requireArguments has a bundle to
        // return.
        final boolean imported = requireArguments().getBoolean(IMPORTED);

        if (imported) {
            setTitle(getString(R.string.sync_key_import_success));
            description.setText(getString(R.string.sync_read_for_use));
        } else {
            setTitle(getString(R.string.sync_key_generation_success));
            description.setText(getString(R.string.sync_key_backup_options));
        }
        continueButton.setOnClickListener((v) -> {
            // An imported sync key completes onboarding; a newly generated one goes to the backup options first
            if(imported) {
                this.pushFragment(new OnboardingCompleteScreen());
            } else {
                this.pushFragment(new BackupSyncKeyOptionsScreen());
            }
        });
        ((Animatable) syncKeyImage.getDrawable()).start();
    }
}
