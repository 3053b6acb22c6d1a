/*
 * Lets the user pick how to back up the sync key and forwards them to the matching screen. The
 * dismissAfterCompleted flag is fixed at construction and handed to each backup screen. For the
 * remind-later option, the same flag decides between returning to the root and continuing to
 * OnboardingCompleteScreen. Each option queues a named event before it navigates.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import net.zetetic.strip.R;
import net.zetetic.strip.repositories.LocalSettingsRepository;

public class BackupSyncKeyOptionsScreen extends OnboardingScreen {
    /**
     * True when the flow should end by returning to the root instead of continuing onboarding.
     */
    private final boolean dismissAfterCompleted;
    private RadioButton printBackupCode;
    private RadioButton writeDownWordList;
    private RadioButton remindMeLater;
    private RadioButton saveAsFile;
    private LocalSettingsRepository settingsRepository;

    /**
     * Fragments need a public no-argument constructor to be recreated; this one defaults to
     * continuing onboarding.
     */
    public BackupSyncKeyOptionsScreen() {
        this(false);
    }

    public BackupSyncKeyOptionsScreen(boolean dismissAfterCompleted) {
        this.dismissAfterCompleted = dismissAfterCompleted;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.backup_sync_key_options, container, false);
    }

    @Override
    public void configureInterface() {
        setTitle(getString(R.string.backup_sync_key_options_title));

        settingsRepository = new LocalSettingsRepository();
        printBackupCode = findViewById(R.id.print_backup_code);
        writeDownWordList = findViewById(R.id.write_down_word_list);
        remindMeLater = findViewById(R.id.remind_me_later);
        saveAsFile = findViewById(R.id.backup_save_as_file);
        Button chooseButton = findViewById(R.id.backup_choose_button);

        printBackupCode.setVisibility(View.VISIBLE);

        // Each option is tested with its own if, not else-if. Every checked option queues its
        // event and then navigates.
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
                // Remind-later opens no backup screen. It records a reminder in local settings,
                // then either returns to the root or finishes onboarding, depending on
                // dismissAfterCompleted.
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
