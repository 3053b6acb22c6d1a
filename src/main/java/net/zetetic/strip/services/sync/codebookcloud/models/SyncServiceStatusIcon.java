package net.zetetic.strip.services.sync.codebookcloud.models;

/**
 * Pairs an image resource with the resource for its content description. Both are resource ids,
 * not literal values.
 */
public record SyncServiceStatusIcon(int imageResourceId, int contentDescriptionId) {

    /**
     * Uses the same image as cloudError but a different description, so the two states still read
     * differently to accessibility services.
     */
    public static SyncServiceStatusIcon alert() {
        return new SyncServiceStatusIcon(2131231302, 2131820548);
    }

    public static SyncServiceStatusIcon cloudError() {
        return new SyncServiceStatusIcon(2131231302, 2131820571);
    }

    public static SyncServiceStatusIcon cloudOffline() {
        return new SyncServiceStatusIcon(2131231314, 2131820582);
    }

    public static SyncServiceStatusIcon cloudReady() {
        return new SyncServiceStatusIcon(2131231313, 2131820577);
    }

    public static SyncServiceStatusIcon cloudSync() {
        return new SyncServiceStatusIcon(2131231364, 2131820672);
    }
}
