/*
 * Implements SessionSyncProvider on top of a DropboxGateway. Every remote path is made absolute
 * before it reaches the gateway. Any exception a gateway call throws is caught, traced with the
 * path, and returned as an Either error holding the exception message. Upload and download take a
 * target directory and add the source file's name to it. The account name comes from local
 * settings first and from the gateway second.
 */
package net.zetetic.strip.services.sync.dropbox;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Path;
import net.zetetic.strip.core.TraceListener;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.core.NetworkTransferProgressReporter;
import net.zetetic.strip.services.sync.core.SessionSyncProvider;

public class DropboxSessionSyncProvider implements SessionSyncProvider {

    private final String TAG = getClass().getSimpleName();
    private final LocalSettingsRepository settingsRepository;
    private final DropboxGateway gateway;
    private final TraceListener traceListener;

    public DropboxSessionSyncProvider(DropboxGateway gateway, TraceListener traceListener) {

        this.gateway = gateway;
        this.traceListener = traceListener;
        this.settingsRepository = new LocalSettingsRepository();
    }

    /**
     * Adds a leading slash when one is missing, so "Zetetic/Shards" becomes "/Zetetic/Shards", and
     * leaves an absolute path unchanged. A null path throws NullPointerException; every caller
     * runs this inside its try block, so that becomes an error result.
     */
    private String absolutePath(String remotePath) {
        return !remotePath.startsWith("/") ? String.format("/%s", remotePath) : remotePath;
    }

    @Override
    public Either<Error, Unit> createDirectory(String root) {
        try {
            return gateway.createDirectory(absolutePath(root));
        } catch (Exception ex) {
            traceListener.trace(TAG, String.format("Failed to create directory:%s with error:%s", root, ex));
            return error(ex);
        }
    }

    @Override
    public Either<Error, Unit> deleteDirectory(String remotePath) {
        // A directory is removed through the same gateway call used for files.
        return deleteFile(remotePath);
    }

    @Override
    public Either<Error, Unit> deleteFile(String remotePath) {
        try {
            return gateway.deleteFile(absolutePath(remotePath));
        } catch (Exception ex) {
            traceListener.trace(TAG, String.format("Failed to delete file:%s with error:%s", remotePath, ex));
            return error(ex);
        }
    }

    @Override
    public Either<Error, Boolean> directoryExists(String remotePath) {
        try {
            return gateway.directoryExists(absolutePath(remotePath));
        } catch (Exception ex) {
            traceListener.trace(TAG, String.format("Failed to find directory:%s", remotePath));
            return error(ex);
        }
    }

    @Override
    public Either<Error, Unit> downloadFile(String remotePath, String localPath, NetworkTransferProgressReporter progressReporter) {
        try {
            // Only the last segment of the remote path names the local copy. For example,
            // "/Zetetic/Shards/a.db" with localPath "/data/sync" is written to
            // Path.combine("/data/sync", "a.db").
            String fileName = new File(remotePath).getName();
            Either<Error, String> file = gateway.getFile(absolutePath(remotePath), Path.combine(localPath, fileName), progressReporter);
            // The string the gateway returns is dropped; only whether an error occurred decides
            // the result.
            if (file.errorExists()) {
                return error(file.getError());
            }
            return result(Unit.getInstance());
        } catch (Exception ex) {
            traceListener.trace(TAG, String.format("Failed to download file:%s with error:%s", remotePath, ex));
            return error(ex);
        }
    }

    @Override
    public Either<Error, Boolean> fileExists(String remotePath) {
        try {
            return gateway.fileExists(absolutePath(remotePath));
        } catch(Exception ex){
            traceListener.trace(TAG, String.format("Failed to find file:%s with error:%s", remotePath, ex));
            return error(ex);
        }
    }
    @Override
    public String getIdentifierName() {
        // A username stored in local settings wins. The gateway is asked only when StringHelper
        // reports the stored value as null or empty.
        String username = settingsRepository.getAuthenticatedDropboxUsername();
        return StringHelper.isNullOrEmpty(username) ? gateway.getUsername() : username;
    }

    @Override
    public Either<Error, List<Date>> getLastModifiedTime(String remotePath) {
        try {
            Either<Error, Date> modifiedTime = gateway.getModifiedTime(absolutePath(remotePath));
            if(modifiedTime.errorExists()){
                return Either.error(modifiedTime.getError());
            } else {
                // The single modification date is wrapped in a one-element ArrayList, because the
                // interface returns a list of dates.
                return Either.value(new ArrayList<>(Collections.singleton(modifiedTime.getValue())));
            }
        } catch(Exception ex){
            traceListener.trace(TAG, String.format("Failed to get last modification time for file:%s with error:%s", remotePath, ex));
            return error(ex);
        }
    }

    @Override
    public String getName() {
        return CodebookApplication.getInstance().getString(R.string.dropbox_service_label);
    }

    @Override
    public Either<Error, Unit> initializeAuthentication() {
        // No setup happens here, so this always succeeds.
        return result(Unit.getInstance());
    }

    @Override
    public Either<Error, Unit> uploadFile(String localPath, String remotePath, NetworkTransferProgressReporter progressReporter) {
        try {
            String localFileName = new File(localPath).getName();
            // Here remotePath names the target directory and the local file's name is appended to
            // it. For example, local "/tmp/x.db" and remote "Zetetic/Shards" give
            // Path.combine("/Zetetic/Shards", "x.db").
            String targetDirectory = absolutePath(remotePath);
            String fullRemoteFilePath = Path.combine(targetDirectory, localFileName);
            Either<Error, Boolean> putFile = gateway.putFile(localPath, fullRemoteFilePath, progressReporter);
            // The Boolean from a successful put is ignored; only an error changes the result.
            if(putFile.errorExists()){
                return error(putFile.getError());
            } else {
                return result(Unit.getInstance());
            }
        } catch(Exception ex){
            traceListener.trace(TAG, String.format("Failed to upload file:%s with error:%s", localPath, ex));
            return error(ex);
        }
    }

    @Override
    public void publishMessage(String message) {}

    @Override
    public void errorOccurred(String errorMessage) {}

    /**
     * Only the exception's message survives in the Error; its type and stack trace are not kept.
     */
    private <T> Either<Error, T> error(Exception ex){
        return Either.error(new Error(ex.getMessage()));
    }

    private <T> Either<Error, T> error(Error error){
        return Either.error(error);
    }

    private <T> Either<Error, T> result(T value){
        return Either.value(value);
    }
}
