/*
 * Offers the first sync setup choice: create a new sync key or import an existing one. The create
 * path queues an "ActionSyncKeyGenerated" event, generates a key from a DefaultRandomSource, saves
 * it through the repository and then opens SyncKeyAvailableScreen in generated mode. The import
 * path opens SelectSyncKeyImportOptionsScreen.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.DefaultRandomSource;
import net.zetetic.strip.helpers.RandomSource;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.ZeteticSyncRepository;

public class WelcomeScreen extends OnboardingScreen {

    private final ZeteticSyncRepository syncKeyRepository = new ZeteticSyncRepository();
    /**
     * Supplies the randomness for SyncKey.generateNew.
     */
    private final RandomSource randomSource = new DefaultRandomSource();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_welcome, container, false);
    }

    @Override
    public void configureInterface() {
        this.setTitle("Sync Setup");
        this.getView().setBackgroundColor(Color.WHITE);
        Button importCodeButton = (Button) this.findViewById(R.id.importCodeButton);
        Button createNewCodeButton = (Button) this.findViewById(R.id.createNewCodeButton);

        createNewCodeButton.setOnClickListener((v) -> {
            generateNewSyncKeyOnConfirmation(v);
        });
        importCodeButton.setOnClickListener((v) -> {
            this.pushFragment(new SelectSyncKeyImportOptionsScreen());
        });
    }

    /**
     * The key is generated and saved before the next screen is pushed, so SyncKeyAvailableScreen
     * opens with the key already stored.
     */
    private void generateNewSyncKeyOnConfirmation(View v) {
        this.queueEvent("ActionSyncKeyGenerated");
        SyncKey newSyncKey = net.zetetic.strip.models.SyncKey.generateNew(this.randomSource);
        this.syncKeyRepository.save(newSyncKey);
        // false selects the generated-key title, text and the backup-options next step.
        this.pushFragment(new SyncKeyAvailableScreen(false));
    }
}
