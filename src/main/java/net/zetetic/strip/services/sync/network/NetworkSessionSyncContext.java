/*
 * Holds the state of one network sync session on top of SessionSyncContext: the changeset file
 * name, local and remote MAC and message bytes, the metadata file size, and the changeset files to
 * download. A new context starts with resultCode Default, empty byte arrays, size zero, an empty
 * FileSet and no changeset name. Getters hand back the same array and FileSet references the
 * setters stored.
 */
package net.zetetic.strip.services.sync.network;

import net.zetetic.strip.models.FileSet;
import net.zetetic.strip.services.sync.SessionSyncResultCode;
import net.zetetic.strip.services.sync.core.SessionSyncContext;

public class NetworkSessionSyncContext extends SessionSyncContext {

    /**
     * Stays null until setChangesetFilename is called.
     */
    private String changesetFile;
    /**
     * The byte fields start as empty arrays, so their getters return non-null values before any
     * setter runs.
     */
    private byte[] localMac = new byte[0];
    private byte[] localMessage = new byte[0];
    private long metadataFileSize = 0;
    private byte[] remoteMac = new byte[0];
    private byte[] remoteMessage = new byte[0];
    private FileSet changesetFilesToDownload = new FileSet();

    public NetworkSessionSyncContext() {
        super();
        // resultCode is inherited from SessionSyncContext and is set after super() has run.
        resultCode = SessionSyncResultCode.Default;
    }

    public String getChangesetFilename() {
        return changesetFile;
    }

    public byte[] getLocalMac() {
        return localMac;
    }

    public byte[] getLocalMessage() {
        return localMessage;
    }

    public FileSet getChangesetFiles() {
        return changesetFilesToDownload;
    }

    public long getMetadataFileSize() {
        return metadataFileSize;
    }

    public byte[] getRemoteMac() {
        return remoteMac;
    }

    public byte[] getRemoteMessage() {
        return remoteMessage;
    }

    public void setChangesetFilename(String changesetFile) {
        this.changesetFile = changesetFile;
    }

    public void setChangesetFiles(FileSet changesetFilesToDownload) {
        this.changesetFilesToDownload = changesetFilesToDownload;
    }

    public void setLocalMac(byte[] localMac) {
        this.localMac = localMac;
    }

    public void setLocalMessage(byte[] localMessage) {
        this.localMessage = localMessage;
    }

    public void setMetadataFileSize(long metadataFileSize) {
        this.metadataFileSize = metadataFileSize;
    }

    public void setRemoteMac(byte[] remoteMac) {
        this.remoteMac = remoteMac;
    }

    public void setRemoteMessage(byte[] remoteMessage) {
        this.remoteMessage = remoteMessage;
    }
}
