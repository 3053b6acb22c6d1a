package net.zetetic.strip.services.sync.core;

import net.zetetic.strip.helpers.StringHelper;

/**
 * Represents the changeset for a remote (cloud) directory
 */
public class SessionSyncChangesetInfo {
    /**
     * All fields are final and set only in the constructor, with no checks, so a null file name or
     * a negative size is passed on unchanged.
     */
    private final String changesetFileName;
    private final String alias;

    private final long changesetFileSize;
    private final long remoteCSN;

    /**
     * Creates an instance of SessionSyncChangesetInfo
     *
     * @param changesetFileName The changeset file name
     * @param changesetFileSize The changeset file size
     * @param remoteCSN         The current max_remote_csn
     * @param alias             A database alias to be used when a single changeset file represents multiple types
     */
    public SessionSyncChangesetInfo(
            String changesetFileName,
            long changesetFileSize,
            long remoteCSN,
            String alias) {

        this.changesetFileName = changesetFileName;
        this.changesetFileSize = changesetFileSize;
        this.remoteCSN = remoteCSN;
        this.alias = alias;
    }

    /**
     * Returns a database alias, if a single changeset should be represented by multiple types
     *
     * @return the expected alias or empty
     * @see #getAliasSeparator
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Returns the separator used against the alias. The separator is a period for defined aliases, otherwise empty.
     *
     * @return the separator string
     */
    public String getAliasSeparator(){
        // Null and empty aliases are treated alike and give no separator, so joining separator and
        // alias adds nothing when no alias is set. For alias "remote" the pair is "." and
        // "remote".
        return StringHelper.isNullOrEmpty(getAlias()) ? "" : ".";
    }

    /**
     * Represents the expected changeset file name
     *
     * @return the filename of the changeset
     */
    public String getChangesetFileName(){
        return changesetFileName;
    }

    /**
     * Get the expected size of the changeset file
     *
     * @return the file size in bytes
     */
    public long getChangesetFileSize(){
        return changesetFileSize;
    }

    /**
     * Returns the current max_remote_csn
     *
     * @return The current max_remote_csn
     */
    public long getRemoteCSN(){
        return remoteCSN;
    }
}
