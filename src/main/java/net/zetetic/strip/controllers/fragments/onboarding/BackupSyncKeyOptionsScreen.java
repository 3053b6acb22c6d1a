package net.zetetic.strip.controllers.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import net.zetetic.strip.repositories.LocalSettingsRepository;

/**
 * Lets the user choose how to back up the sync key. dismissAfterCompleted is passed on to the next
 * screen. For "remind later", it decides between popping to root and continuing to the completion
 * screen.
 */
public class BackupSyncKeyOptionsScreen extends OnboardingScreen {
    private final boolean dismissAfterCompleted;
    private RadioButton printBackupCode;
    private RadioButton writeDownWordList;
    private RadioButton remindMeLater;
    private RadioButton saveAsFile;
    private LocalSettingsRepository settingsRepository;

    /**
     * The default continues the onboarding flow instead of dismissing.
     */
    public BackupSyncKeyOptionsScreen() {
        this(false);
    }

    public BackupSyncKeyOptionsScreen(boolean dismissAfterCompleted) {
        this.dismissAfterCompleted = dismissAfterCompleted;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131492910, container, false);
    }

    @Override
    public void configureInterface() {
        setTitle(getString(2131820777));

        settingsRepository = new LocalSettingsRepository();
        printBackupCode = findViewById(2131296404);
        writeDownWordList = findViewById(2131296406);
        remindMeLater = findViewById(2131296405);
        saveAsFile = findViewById(2131296402);
        Button chooseButton = findViewById(2131296403);

        printBackupCode.setVisibility(View.VISIBLE);

        // Each option is tested in turn, and its event is queued before navigating. If no option
        // is checked, the button does nothing.
        chooseButton.setOnClickListener(v -> {
            if (printBackupCode.isChecked()) {
                queueEvent("BackupSyncKeyPrinted");
                pushFragment(new PrintQRCodeBackupScreen(dismissAfterCompleted));
            }
            if (writeDownWordList.isChecked()) {
                queueEvent("BackupSyncKeyWordList");
                pushFragment(new DisplayWordListScreen(dismissAfterCompleted));
            }
            if (remindMeLater.isChecked()) {
                queueEvent("BackupSyncKeyRemindLater");
                // The reminder is recorded before either navigation path runs.
                settingsRepository.setBackupSyncKeyReminder();
                if(dismissAfterCompleted) {
                    popToRoot();
                } else {
                    pushFragment(new OnboardingCompleteScreen());
                }
            }
            if(saveAsFile.isChecked()) {
                queueEvent("BackupSyncKeySaveAsFile");
                pushFragment(new SaveAsFileBackupScreen(dismissAfterCompleted));
            }
        });
    }
}
