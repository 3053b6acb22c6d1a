/*
 * Pairs a drawable resource with a string resource for its content description, one static factory
 * per cloud status, so callers get a consistent icon and accessibility text together. Each factory
 * builds a new record.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import net.zetetic.strip.R;

public record SyncServiceStatusIcon(int imageResourceId, int contentDescriptionId) {

    /**
     * alert and cloudError share the same drawable and differ only in the content description
     * string.
     */
    public static SyncServiceStatusIcon alert() {
        return new SyncServiceStatusIcon(R.drawable.ic_cloud_alert, R.string.cloud_status_alert);
    }

    public static SyncServiceStatusIcon cloudError() {
        return new SyncServiceStatusIcon(R.drawable.ic_cloud_alert, R.string.cloud_status_error);
    }

    public static SyncServiceStatusIcon cloudOffline() {
        return new SyncServiceStatusIcon(R.drawable.ic_cloud_offline, R.string.cloud_status_offline);
    }

    public static SyncServiceStatusIcon cloudReady() {
        return new SyncServiceStatusIcon(R.drawable.ic_cloud_ready, R.string.cloud_status_ready);
    }

    public static SyncServiceStatusIcon cloudSync() {
        return new SyncServiceStatusIcon(R.drawable.ic_cloud_sync, R.string.cloud_status_syncing);
    }
}
