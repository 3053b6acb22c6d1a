package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

import org.joda.time.DateTime;

/**
 * Holds sync back until a stored delay time, given in epoch milliseconds, has passed.
 */
public class SyncDelayedRule implements PreflightRule {

    private final LocalSettingsRepository settingsRepository;

    public SyncDelayedRule( LocalSettingsRepository settingsRepository) {
        this.settingsRepository = settingsRepository;
    }

    @Override
    public PreflightStatus evaluate(@NonNull SyncContext context) {
        long delayedUntil = settingsRepository.getSyncDelayedUntil();
        if (delayedUntil == 0) {
            // sync delay has never been set, and is not delayed
            return PreflightStatus.Success;
        }
        // success once the delay has run out, otherwise the sync is still delayed
        return new DateTime(delayedUntil).isBeforeNow() ? PreflightStatus.Success : PreflightStatus.SyncDelayed;
    }
}
