package net.zetetic.strip.services.sync.core;

import java.util.Date;
import java.util.List;

import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Unit;

/**
 * Contract for cloud providers that interface with the primary content provider
 */
public interface SessionSyncProvider {

    /**
     * The name of the cloud provider
     * @return the provider name
     */
    String getName();

    /**
     * Initialize the provider's authentication.
     * @return Either an Error or Unit
     */
    Either<Error, Unit> initializeAuthentication();

    /**
     * An identifier string that can be stored to identify the cloud provider in the datastore
     * @return an identifier string
     */
    String getIdentifierName();

    /**
     * Uploads a local file to the cloud provider. A local file must exist prior to the call.
     * @param sourcePath a source path to the local file
     * @param remotePath the path to upload to. This value is relative to the cloud provider.
     * @param progressReporter receives transfer progress
     * @return Either an Error or Unit
     */
    Either<Error, Unit> uploadFile(String sourcePath, String remotePath, NetworkTransferProgressReporter progressReporter);

    /**
     * Downloads a file from the provider to the specified local path
     * @param cloudFilePath the remote path
     * @param localFilePath the local path
     * @param progressReporter receives transfer progress
     * @return Either an Error or Unit
     */
    Either<Error, Unit> downloadFile(String cloudFilePath, String localFilePath, NetworkTransferProgressReporter progressReporter);

    /**
     * Checks for the existence of a file in the cloud provider
     * @param remotePath the remote path to check for the file
     * @return Either an error or true/false, depending on file existence
     */
    Either<Error, Boolean> fileExists(String remotePath);

    /**
     * Checks for the existence of a directory in the cloud provider
     * @param remotePath the remote path to check for the directory
     * @return Either an Error or true/false, depending on directory existence.
     */
    Either<Error, Boolean> directoryExists(String remotePath);

    /**
     * Deletes a directory and all of its contents on the cloud provider
     * @param remotePath the remote path to be deleted
     * @return Either an Error or Unit
     */
    Either<Error, Unit> deleteDirectory(String remotePath);

    /**
     * Deletes a file on the cloud provider
     * @param remotePath the remote path to be deleted
     * @return Either an Error or Unit
     */
    Either<Error, Unit> deleteFile(String remotePath);

    /**
     * Returns the created and last modified times of the specified remote path
     * @param remotePath The remote path
     * @return Either an error, or a list containing the created date, and the last modified date (in that specific order)
     */
    Either<Error, List<Date>> getLastModifiedTime(String remotePath);

    /**
     * Publishes a message to the user
     * @param message The message to display
     */
    void publishMessage(String message);

    /**
     * Indicates a sync exception has occurred within this provider
     * @param error the error message
     */
    void errorOccurred(String error);

    /**
     * Creates a directory in the remote provider. This method must be able to create sub-directories
     * along the target path if the folder does not exist. If the directories already exist,
     * this method should succeed.
     * @param remotePath The remote path to create
     * @return Either an Error or Unit
     */
    Either<Error, Unit> createDirectory(String remotePath);
}
