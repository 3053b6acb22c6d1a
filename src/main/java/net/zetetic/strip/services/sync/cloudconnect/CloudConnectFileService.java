/*
 * Implements RemoteFileService against the Cloud Connect backups endpoint. Every operation reads
 * the stored credentials afresh from LocalSettingsRepository. authenticate refreshes expired
 * tokens through AccessTokenRequest, which saves the new credentials, so later calls pick them up.
 * fileExists, getFile and putFile each build one BackupsRequest (HEAD, GET or PUT) and judge
 * success by its status code. All of them target the single backups URL; the file name arguments
 * do not enter the request.
 */
package net.zetetic.strip.services.sync.cloudconnect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.FileService;
import net.zetetic.strip.services.sync.RemoteFileService;

import timber.log.Timber;

public class CloudConnectFileService implements RemoteFileService {

    private final String TAG = getClass().getSimpleName();
    private final FileService fileService;
    private final LocalSettingsRepository localSettingsRepository;

    public CloudConnectFileService() {
        this.fileService = new FileService();
        this.localSettingsRepository = new LocalSettingsRepository();
    }

    /**
     * Nothing to set up, because each operation loads its own credentials.
     */
    @Override
    public void initialize() {
    }

    @Override
    public boolean authenticate() {
        OAuthTokenPair tokens = this.localSettingsRepository.getCloudConnectCredentials();
        // Missing credentials, or a pair lacking either token, fail without any network call.
        if(tokens == null || !tokens.exist())
            return false;

        boolean authenticated = false;
        // The refresh passes no listener; AccessTokenRequest stores the new tokens itself.
        // Authentication succeeds only on status 200, so a failed refresh or a response of 0 from
        // an IOException returns false.
        if(tokens.expired()) {
            AccessTokenRequest request = new AccessTokenRequest(AccessTokenRequestType.RefreshAccessToken, tokens.getRefreshToken(), null);
            authenticated = request.execute() == HTTPStatus.OK;
        } else {
            authenticated = true;
        }
        return authenticated;

    }


    @Override
    public boolean directoryExists(String name) {
        // Backups live behind one URL rather than in folders, so directory checks always report
        // true and createDirectory does nothing.
        return true;
    }

    @Override
    public void createDirectory(String name) {

    }

    /**
     * Checks whether the backup exists on the server.
     */
    @Override
    public boolean fileExists(String fileName) {
        OAuthTokenPair tokens = this.localSettingsRepository.getCloudConnectCredentials();
        // No body is sent or read. Only 200 counts as present; 404, any other status, or 0 after
        // an IOException gives false.
        BackupsRequest request = new BackupsRequest("HEAD", tokens, null, null);
        int responseCode = request.execute();

        return responseCode == HTTPStatus.OK;
    }

    /**
     * Downloads the backup from the server into the given destination file.
     * @param destinationFileName The filepath location of the local destination file the download is written to.
     * @return the downloaded file, or null when the request fails
     */
    @Override
    public File getFile(final String remoteFilename, final String destinationFileName) {
        // One-element arrays let the anonymous reader set values, since captured locals must be
        // effectively final.
        final FileOutputStream[] output = { null };
        final boolean[] failed = { false };
        OAuthTokenPair tokens = this.localSettingsRepository.getCloudConnectCredentials();
        BackupsRequest request = new BackupsRequest("GET", tokens, null, new HTTPResponseReader() {
            @Override
            public void read(InputStream input) {
                try {
                    // A null stream writes nothing and leaves failed false.
                    if(input != null) {
                        output[0] = new FileOutputStream(destinationFileName);
                        if(!fileService.copyFile(input, output[0])) {
                            failed[0] = true;
                        }
                    }
                } catch (IOException ex) {
                    failed[0] = true;
                    Timber.tag(TAG).e(ex, "Error downloading remote file");
                } finally {
                    if(output[0] != null) {
                        try {
                            output[0].close();
                        } catch (IOException ignored) { }
                    }
                }
            }
        });
        // execute invokes the reader before it fetches the status, so failed[0] is already settled
        // when it is checked below.
        int responseCode = request.execute();
        // The result depends on the status and on whether the reader copied the body without error.
        return responseCode == HTTPStatus.OK && !failed[0] ? new File(destinationFileName) : null;
    }


    @Override
    public boolean putFile(File sourceFile, final String remoteFile) {
        final FileInputStream[] fileInputStream = { null };
        // A missing source returns false before any request is made.
        if(!sourceFile.exists()) {
            Timber.tag(TAG).e("File not found for upload");
            return false;
        }

        // build the backups request with a writer
        // the writer gets a stream object to write to
        OAuthTokenPair tokens = this.localSettingsRepository.getCloudConnectCredentials();
        BackupsRequest request = new BackupsRequest("PUT", tokens, new HTTPRequestWriter() {
            @Override
            public void write(OutputStream output) {
                try {
                    fileInputStream[0] = new FileInputStream(sourceFile);
                    // The boolean result of copyFile is not checked here; the upload is judged
                    // only by the status below.
                    fileService.copyFile(fileInputStream[0], output);
                } catch (FileNotFoundException ex) {
                    Timber.tag(TAG).e(ex, "File not found for upload");
                } finally {
                    try {
                        if(fileInputStream[0] != null)
                            fileInputStream[0].close();
                    } catch (IOException ignored) { }
                }
            }
        }, null);
        int responseCode = request.execute();
        // The server signals a stored upload with 204 NO_CONTENT, so a 200 counts as failure.
        return responseCode == HTTPStatus.NO_CONTENT;
    }
}
