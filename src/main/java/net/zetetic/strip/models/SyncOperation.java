package net.zetetic.strip.models;

import java.util.List;

import net.zetetic.strip.helpers.CodebookApplication;

/**
 * value is the operation's code, 1 to 4, and is independent of ordinal. Display strings are
 * resolved on each call.
 */
public enum SyncOperation {
    Sync(1, 2131821514, 2131821519),
    Overwrite(2, 2131821337, 2131821338),
    Restore(3, 2131821438, 2131821440),
    Merge(4, 2131821257, 2131821258);

    private final int value;
    private final int stringResource;
    private final int longDescriptionResource;

    SyncOperation(int value, int stringResource, int longDescriptionResource) {
        this.value = value;
        this.stringResource = stringResource;
        this.longDescriptionResource = longDescriptionResource;
    }

    /**
     * Every operation except Sync.
     */
    public static List<SyncOperation> getAdvancedOperations() {
        return Lists2.toList(Overwrite, Restore, Merge);
    }

    public String getDescription(String mode) {
        // The long description takes the mode name as its single format argument.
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
