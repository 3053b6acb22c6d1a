/*
 * Provides session sync over the local file system, treating a directory under rootDirectory as
 * the remote side. Each remote path is joined onto rootDirectory with Path.combine and handed to
 * the application's FileSystem, whose Either result is returned unchanged. Uploads and downloads
 * are plain file copies. Authentication always succeeds, and message and error callbacks are
 * ignored.
 */
package net.zetetic.strip.services.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.FileSystem;
import net.zetetic.strip.core.Path;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.services.sync.core.NetworkTransferProgressReporter;
import net.zetetic.strip.services.sync.core.SessionSyncProvider;

public class FileSessionSyncProvider implements SessionSyncProvider {

    private final ApplicationContext applicationContext;
    private final String rootDirectory;
    private final FileSystem fileSystem;
    /**
     * Returned as is by getIdentifierName; nothing else in this provider reads it.
     */
    private final String identifierName;

    public FileSessionSyncProvider(ApplicationContext applicationContext, String rootDirectory, String identifierName) {
        this.applicationContext = applicationContext;
        this.rootDirectory = rootDirectory;
        this.fileSystem = applicationContext.getFileSystem();
        this.identifierName = identifierName;
    }

    @Override
    public Either<Error, Unit> createDirectory(String directoryName) {
        String fullPath = Path.combine(rootDirectory, directoryName);
        return fileSystem.createDirectory(fullPath);
    }

    /**
     * Goes through deleteFile, so a directory is removed with the same file system call used for
     * files.
     */
    @Override
    public Either<Error, Unit> deleteDirectory(String path) {
        return deleteFile(path);
    }

    @Override
    public Either<Error, Unit> deleteFile(String fileName) {
        String fullPath = Path.combine(rootDirectory, fileName);
        return fileSystem.deleteFile(fullPath);
    }

    @Override
    public Either<Error, Boolean> directoryExists(String remoteDirectory) {
        String fullPath = Path.combine(rootDirectory, remoteDirectory);
        return fileSystem.directoryExists(fullPath);
    }

    /**
     * The local copy keeps only the last name segment: "a/b/c.db" into "/tmp" copies root/a/b/c.db
     * to /tmp/c.db. The progress reporter is not used.
     */
    @Override
    public Either<Error, Unit> downloadFile(String remoteFile, String localDirectory, NetworkTransferProgressReporter reporter) {
        File remoteFileHandle = new File(remoteFile);
        String source = Path.combine(rootDirectory, remoteFile);
        String target = Path.combine(localDirectory, remoteFileHandle.getName());
        return fileSystem.copyFile(source, target);
    }

    @Override
    public Either<Error, Boolean> fileExists(String fileName) {
        String fullPath = Path.combine(rootDirectory, fileName);
        return fileSystem.fileExists(fullPath);
    }

    @Override
    public String getIdentifierName() {
        return identifierName;
    }

    /**
     * The file system yields a single date, so on success the list always has exactly one element.
     */
    @Override
    public Either<Error, List<Date>> getLastModifiedTime(String file) {
        String fullPath = Path.combine(rootDirectory, file);
        Either<Error, Date> dateTime = fileSystem.getLastModifiedTime(fullPath);
        if(dateTime.errorExists()){
            return Either.error(dateTime.getError());
        }
        return Either.value(new ArrayList<>(Collections.singleton(dateTime.getValue())));
    }

    @Override
    public String getName() {
        return "Wi-Fi";
    }

    @Override
    public void errorOccurred(String error) {
        // no-op
    }

    @Override
    public Either<Error, Unit> initializeAuthentication() {
        return result(Unit.getInstance());
    }

    @Override
    public void publishMessage(String message) {
        // no-op
    }

    /**
     * Only the local file's name is kept: "/data/x.db" with remote directory "sync" lands at
     * root/sync/x.db. The progress reporter is not used.
     */
    @Override
    public Either<Error, Unit> uploadFile(String file, String remoteDirectory, NetworkTransferProgressReporter progressReporter) {
        File localFileHandle = new File(file);
        String target = Path.combine(rootDirectory, remoteDirectory, localFileHandle.getName());
        return fileSystem.copyFile(file, target);
    }

    /**
     * Wraps a value as a successful Either.
     */
    protected <T> Either<Error, T> result(T value) {
        return Either.value(value);
    }

    /**
     * The second argument only fixes the type T of the returned Either; its value is ignored.
     */
    protected <T> Either<Error, T> Error(Error error, T eitherType) {
        return Either.error(error);
    }

    /**
     * Formats the message with String.format before wrapping it in an Error, so "%s missing" with
     * "x" gives "x missing".
     */
    protected Either<Error, Unit> Error(String message, Object... parameters){
        return Either.error(new Error(String.format(message, parameters)));
    }
}
