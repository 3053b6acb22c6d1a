/*
 * Declares the Dropbox operations the sync provider relies on. File and directory calls return an
 * Either that carries an Error on failure. Account calls return plain values or nothing. The
 * provider passes absolute remote paths, and passes full file paths, not directories, to getFile
 * and putFile.
 */
package net.zetetic.strip.services.sync.dropbox;

import java.util.Date;

import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.services.sync.core.NetworkTransferProgressReporter;

public interface DropboxGateway {
    Either<Error, Unit> createDirectory(String root);

    Either<Error, Unit> deleteFile(String remotePath);

    Either<Error, Boolean> directoryExists(String remotePath);

    Either<Error, Boolean> fileExists(String remotePath);

    Either<Error, String> getCurrentRevision(String remotePath);

    Either<Error, Date> getModifiedTime(String remotePath);

    String getUsername();

    Either<Error, String> getFile(String remotePath, String localPath, NetworkTransferProgressReporter progressReporter);

    boolean isLinked();

    Either<Error, Boolean> putFile(String localPath, String remotePath, NetworkTransferProgressReporter progressReporter);

    void unLink();

    void connect();

    String verifySuccessfulAuthentication();
}
