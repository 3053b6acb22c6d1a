package net.zetetic.strip.services.sync.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.common.base.Optional;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.core.NetworkTransferProgressReporter;

import timber.log.Timber;

/**
 * DropboxGateway on the Dropbox SDK. The tokens live in the "dropbox" settings of
 * LocalSettingsRepository, and the client comes from DropboxClientFactory, which also names the
 * host. Every remote call returns its failure as an Error.
 */
public class DropboxGatewayImpl implements DropboxGateway {

    private final String TAG = getClass().getSimpleName();
    /**
     * The Dropbox app key that sign-in and token refresh name. The project holds none yet.
     */
    private static final String APP_KEY = "";
    /**
     * Set by connect. The sign-in result is taken up only once after a connect, so a result left
     * from an earlier sign-in is not stored again after an unlink.
     */
    private static boolean authenticationRequested = false;
    private final LocalSettingsRepository settingsRepository;

    public DropboxGatewayImpl() {
        this.settingsRepository = new LocalSettingsRepository();
    }

    @Override
    public Either<Error, Unit> createDirectory(String root) {
        try {
            getClient().files().createFolderV2(root);
            return Either.value(Unit.getInstance());
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Failed to create directory:%s", root);
            return error(ex);
        }
    }

    @Override
    public Either<Error, Unit> deleteFile(String remotePath) {
        try {
            getClient().files().deleteV2(remotePath);
            return Either.value(Unit.getInstance());
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Failed to delete:%s", remotePath);
            return error(ex);
        }
    }

    @Override
    public Either<Error, Boolean> directoryExists(String remotePath) {
        Either<Error, Optional<Metadata>> metadata = getMetadata(remotePath);
        if (metadata.errorExists()) {
            return Either.error(metadata.getError());
        }
        return Either.value(metadata.getValue().orNull() instanceof FolderMetadata);
    }

    @Override
    public Either<Error, Boolean> fileExists(String remotePath) {
        Either<Error, Optional<Metadata>> metadata = getMetadata(remotePath);
        if (metadata.errorExists()) {
            return Either.error(metadata.getError());
        }
        return Either.value(metadata.getValue().orNull() instanceof FileMetadata);
    }

    @Override
    public Either<Error, String> getCurrentRevision(String remotePath) {
        Either<Error, FileMetadata> metadata = getFileMetadata(remotePath);
        if (metadata.errorExists()) {
            return Either.error(metadata.getError());
        }
        return Either.value(metadata.getValue().getRev());
    }

    @Override
    public Either<Error, Date> getModifiedTime(String remotePath) {
        Either<Error, FileMetadata> metadata = getFileMetadata(remotePath);
        if (metadata.errorExists()) {
            return Either.error(metadata.getError());
        }
        return Either.value(metadata.getValue().getServerModified());
    }

    /**
     * The account's display name, or an empty string when it cannot be read.
     */
    @Override
    public String getUsername() {
        try {
            return getClient().users().getCurrentAccount().getName().getDisplayName();
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Failed to get the Dropbox account name");
            return "";
        }
    }

    /**
     * Writes the remote file to localPath, replacing it, and returns localPath.
     */
    @Override
    public Either<Error, String> getFile(String remotePath, String localPath, final NetworkTransferProgressReporter progressReporter) {
        try (OutputStream outputStream = new FileOutputStream(localPath)) {
            getClient().files().download(remotePath).download(outputStream, bytes -> {
                if (progressReporter != null) {
                    progressReporter.reportProgress(bytes);
                }
            });
            return Either.value(localPath);
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Failed to download:%s", remotePath);
            return error(ex);
        }
    }

    @Override
    public boolean isLinked() {
        return !StringHelper.isNullOrEmpty(settingsRepository.getDropboxAccessToken());
    }

    /**
     * Uploads in one request, overwriting any file at remotePath.
     */
    @Override
    public Either<Error, Boolean> putFile(String localPath, String remotePath, final NetworkTransferProgressReporter progressReporter) {
        try (InputStream inputStream = new FileInputStream(localPath)) {
            getClient().files().uploadBuilder(remotePath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream, bytes -> {
                        if (progressReporter != null) {
                            progressReporter.reportProgress(bytes);
                        }
                    });
            return Either.value(true);
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Failed to upload:%s to %s", localPath, remotePath);
            return error(ex);
        }
    }

    /**
     * Revokes the token at Dropbox when it can (a failure is only logged), then deletes the
     * stored credentials and drops the client.
     */
    @Override
    public void unLink() {
        try {
            getClient().auth().tokenRevoke();
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Failed to revoke the Dropbox token");
        }
        settingsRepository.deleteDropboxCredentials();
        DropboxClientFactory.reset();
    }

    /**
     * Starts Dropbox's sign-in. Its result is taken up by verifySuccessfulAuthentication.
     */
    @Override
    public void connect() {
        authenticationRequested = true;
        Auth.startOAuth2PKCE(CodebookApplication.getInstance(), APP_KEY,
                DropboxClientFactory.getRequestConfig(), DropboxClientFactory.getHost());
    }

    /**
     * Stores the credential of a sign-in started by connect, then checks the stored token with the
     * account call and saves the account name. Returns an empty string when this succeeds or
     * nothing is linked, and the failure's message otherwise.
     */
    @Override
    public String verifySuccessfulAuthentication() {
        try {
            DbxCredential credential = authenticationRequested ? Auth.getDbxCredential() : null;
            if (credential != null) {
                authenticationRequested = false;
                settingsRepository.setDropboxAccessToken(credential.getAccessToken());
                settingsRepository.setDropboxRefreshToken(credential.getRefreshToken());
                settingsRepository.setDropboxExpiresAt(credential.getExpiresAt() == null ? 0L : credential.getExpiresAt());
                DropboxClientFactory.reset();
            }
            if (!isLinked()) {
                return "";
            }
            String username = getClient().users().getCurrentAccount().getName().getDisplayName();
            settingsRepository.saveAuthenticatedDropboxUsername(username);
            return "";
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Failed to verify the Dropbox authentication");
            return ex.getMessage();
        }
    }

    /**
     * The stored short-lived token is refreshed first when it is about to expire. Throws when no
     * token is stored.
     */
    private DbxClientV2 getClient() throws DbxException {
        String refreshToken = settingsRepository.getDropboxRefreshToken();
        long expiresAt = settingsRepository.getDropboxExpiresAt();
        if (expiresAt > 0 && !StringHelper.isNullOrEmpty(refreshToken)) {
            DbxCredential credential = new DbxCredential(settingsRepository.getDropboxAccessToken(), expiresAt, refreshToken, APP_KEY);
            if (credential.aboutToExpire()) {
                DbxRefreshResult refreshResult = credential.refresh(DropboxClientFactory.getRequestConfig(), DropboxClientFactory.getHost(), null);
                settingsRepository.setDropboxAccessToken(refreshResult.getAccessToken());
                settingsRepository.setDropboxExpiresAt(refreshResult.getExpiresAt());
                DropboxClientFactory.reset();
            }
        }
        String accessToken = settingsRepository.getDropboxAccessToken();
        if (!StringHelper.isNullOrEmpty(accessToken)) {
            DropboxClientFactory.init(accessToken);
        }
        return DropboxClientFactory.getClient();
    }

    /**
     * A path Dropbox does not find gives an absent value rather than an error.
     */
    private Either<Error, Optional<Metadata>> getMetadata(String remotePath) {
        try {
            return Either.value(Optional.of(getClient().files().getMetadata(remotePath)));
        } catch (GetMetadataErrorException ex) {
            if (ex.errorValue.isPath() && ex.errorValue.getPathValue().isNotFound()) {
                return Either.value(Optional.absent());
            }
            Timber.tag(TAG).e(ex, "Failed to get metadata for:%s", remotePath);
            return error(ex);
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Failed to get metadata for:%s", remotePath);
            return error(ex);
        }
    }

    private Either<Error, FileMetadata> getFileMetadata(String remotePath) {
        Either<Error, Optional<Metadata>> metadata = getMetadata(remotePath);
        if (metadata.errorExists()) {
            return Either.error(metadata.getError());
        }
        if (!(metadata.getValue().orNull() instanceof FileMetadata)) {
            return Either.error(new Error(String.format("No file at %s", remotePath)));
        }
        return Either.value((FileMetadata) metadata.getValue().get());
    }

    private <T> Either<Error, T> error(Exception ex) {
        return Either.error(new Error(ex.getMessage()));
    }
}
