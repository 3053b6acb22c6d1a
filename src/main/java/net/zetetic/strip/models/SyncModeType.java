package net.zetetic.strip.models;

import net.zetetic.strip.helpers.CodebookApplication;

/**
 * Each constant carries a string resource for its display name. The name is looked up on every
 * call, so it follows the current locale.
 */
public enum SyncModeType {

    Dropbox(2131821571),
    WIFI(2131821573),
    GoogleDrive(2131821572),
    CodebookCloud(2131820869),
    CloudConnect(2131820568);

    private final int stringResourceId;

    SyncModeType(int stringResourceId) {
        this.stringResourceId = stringResourceId;
    }

    public String toLocalizedString() {
        return CodebookApplication.getInstance().getString(stringResourceId);
    }
}
