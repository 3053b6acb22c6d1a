/*
 * Sync back-end choices, each tied to a string resource, so its display name is resolved in the
 * app's current language when requested.
 */
package net.zetetic.strip.models;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public enum SyncModeType {

    Dropbox(R.string.sync_mode_dropbox),
    WIFI(R.string.sync_mode_wifi),
    GoogleDrive(R.string.sync_mode_google_drive),
    CodebookCloud(R.string.cloud_sync_title),
    CloudConnect(R.string.sync_mode_cloud_connect);

    private final int stringResourceId;

    SyncModeType(int stringResourceId) {
        this.stringResourceId = stringResourceId;
    }

    /**
     * Needs the application instance at call time, not when the enum loads.
     */
    public String toLocalizedString() {
        return CodebookApplication.getInstance().getString(stringResourceId);
    }
}
