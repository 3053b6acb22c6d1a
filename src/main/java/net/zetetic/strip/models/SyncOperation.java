/*
 * Sync operations, each with a stored value from 1 to 4, a short label and a longer description
 * from string resources. toString returns the localized label, so converting a constant to a
 * string shows its label rather than its constant name.
 */
package net.zetetic.strip.models;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public enum SyncOperation {
    Sync(1, R.string.sync_operation_sync, R.string.sync_operation_sync_description),
    Overwrite(2, R.string.sync_operation_overwrite, R.string.sync_operation_overwrite_description),
    Restore(3, R.string.sync_operation_restore, R.string.sync_operation_restore_description),
    Merge(4, R.string.sync_operation_merge, R.string.sync_operation_merge_description);

    private final int value;
    private final int stringResource;
    private final int longDescriptionResource;

    SyncOperation(int value, int stringResource, int longDescriptionResource) {
        this.value = value;
        this.stringResource = stringResource;
        this.longDescriptionResource = longDescriptionResource;
    }

    /**
     * Every operation except Sync, in the order Overwrite, Restore, Merge.
     */
    public static List<SyncOperation> getAdvancedOperations() {
        return UnmodifiableLists.toList(Overwrite, Restore, Merge);
    }

    public String getDescription(String mode) {
        // The description resource is a format string, and mode fills its placeholder, such as the
        // name of a sync mode.
        return String.format(CodebookApplication.getInstance().getString(longDescriptionResource), mode);
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return CodebookApplication.getInstance().getString(stringResource);
    }
}
