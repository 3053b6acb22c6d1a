/*
 * Builds the rows of the sync settings list from local settings: the service name, the account
 * label and, only in Codebook Cloud mode, an auto-sync row. All display text comes from the
 * application's string resources.
 */
package net.zetetic.strip.repositories;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.models.SyncOperationType;
import net.zetetic.strip.views.SyncOption;

/**
 * Provides the current in-use sync option settings as {@link SyncOption} entries.
 *
 */
public class SyncOptionRepository {

    private final LocalSettingsRepository settingsRepository;

    public SyncOptionRepository()
    {
        settingsRepository = new LocalSettingsRepository();
    }

    private String getString(int resourceId) {
        return CodebookApplication.getInstance().getString(resourceId);
    }

    /**
     * Maps each known sync mode to its display string; a mode without a branch here yields an
     * empty string. Codebook Cloud uses a label resource instead of a synctype string.
     */
    private String getSyncModeType()
    {
        SyncModeType type = settingsRepository.getSyncModeType();

        if (type.equals(SyncModeType.CloudConnect)) {
            return getString(R.string.string_synctype_cloudconnect);

        } else if (type.equals(SyncModeType.Dropbox)) {
            return getString(R.string.string_synctype_dropbox);

        } else if (type.equals(SyncModeType.WIFI)) {
            return getString(R.string.string_synctype_wifi);

        } else if (type.equals(SyncModeType.GoogleDrive)) {
            return getString(R.string.string_synctype_googledrive);

        } else if (type.equals(SyncModeType.CodebookCloud)) {
            return getString(R.string.label_codebook_cloud);
        }
        return "";
    }

    /**
     * Same mapping for the operation type. Restore is shown with the copy string, and unmatched
     * types give an empty string.
     */
    private String getSyncOperationType()
    {
        SyncOperationType type = settingsRepository.getSyncOperationType();

        if (type == SyncOperationType.Sync) {
            return getString(R.string.string_syncoperation_sync);

        } else if (type == SyncOperationType.Overwrite) {
            return getString(R.string.string_syncoperation_overwrite);

        } else if (type == SyncOperationType.Restore) {
            return getString(R.string.string_syncoperation_copy);
        }

        return "";
    }

    /**
     * The list always holds the service row and then the account row. A third row is added only in
     * Codebook Cloud mode, so with Dropbox the list has two entries and with Codebook Cloud it has
     * three.
     */
    public List<SyncOption> getAll() {
        List<SyncOption> options = new ArrayList<>();

        options.add(new SyncOption(SyncOption.SERVICE, this.getSyncModeType()));
        options.add(new SyncOption(SyncOption.ACCOUNT, this.getSyncAccount()));

        if(this.settingsRepository.getSyncModeType() == SyncModeType.CodebookCloud) {
            options.add(new SyncOption(SyncOption.AUTO_SYNC, getString(R.string.string_auto_sync)));
        }

        return options;
    }

    /**
     * The account is never a stored name. Codebook Cloud gets its own auto-select label, and every
     * other mode gets the generic one.
     */
    public String getSyncAccount() {
        SyncModeType type = this.settingsRepository.getSyncModeType();
        String account;

        if(type == SyncModeType.CodebookCloud) {
            account = getString(R.string.label_auto_select_codebook_account);
        } else {
            account = getString(R.string.auto_select_account);
        }

        return account;


    }

}
