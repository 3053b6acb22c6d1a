/*
 * Syncs files between the device and the hidden app-data space of a Google Drive account, offering
 * folder and file create, exists, delete, upload, download and timestamp operations that return
 * Either results instead of throwing. Every lookup goes through fileQuery, which lists matches
 * page by page in the appDataFolder space, and singleFileQuery narrows that list to its first hit.
 * The Drive client is built lazily from the account credential and then kept in a field. Two
 * cached folder records, Zetetic and Shards, let path walks skip queries.
 * findNearestParentFromPath resolves a path to the deepest cached folder it names, filling the
 * cache through directoryExists when both are empty, and that folder then scopes later file
 * queries.
 */
package net.zetetic.strip.services.sync.drive;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.common.base.Optional;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Path;
import net.zetetic.strip.core.TraceListener;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.services.sync.core.NetworkTransferProgressReporter;
import net.zetetic.strip.services.sync.core.SessionSyncProvider;

import timber.log.Timber;

/**
 * One instance keeps the Drive client and the folder caches across calls, so earlier
 * createDirectory or directoryExists calls change how later paths resolve.
 */
public class GoogleDriveSessionSyncProvider implements SessionSyncProvider {

    // query templates
    private static final String DirectoryQueryTemplate = "name='%s' and mimeType='%s' and '%s' in parents and trashed=false";
    /**
     * Filled with a parent id and then a name, so it matches only direct children of that parent.
     */
    private static final String FileInDirectoryQueryTemplate = "'%s' in parents and name='%s' and trashed=false";
    private static final String ShardsDirectoryQueryTemplate = "'%s' in parents and name='Shards' and trashed=false";
    /**
     * Matches by name alone and is used when no cached folder scopes the search, so every file
     * with that name anywhere in the app-data space matches.
     */
    private static final String FileQueryTemplate = "name='%s' and trashed=false";

    // common values and names
    private static final String RootParentId = "appDataFolder";
    /**
     * Drive marks folders with this MIME type; the directory queries filter on it so that a plain
     * file with a folder's name is not taken for the folder.
     */
    private static final String DirectoryMimeType = "application/vnd.google-apps.folder";
    /**
     * Sent as both the content type and the metadata MIME type of every upload.
     */
    private static final String SqlcipherMimeType = "application/x-sqlcipher";
    private static final String ZeteticDirectoryName = "Zetetic";
    private static final String ZeteticDirectoryQuery = String.format("name='%s' and mimeType='%s' and trashed=false", ZeteticDirectoryName, DirectoryMimeType);
    private static final String ShardsDirectoryName = "Shards";
    /**
     * One mebibyte, 1,048,576 bytes; downloads fetch ten of these per chunk.
     */
    private static final int MB = 1024 * 1024;

    /**
     * Hosts the consent screen that initializeAuthentication starts, and its activity supplies the
     * UI thread for it.
     */
    private final Fragment fragment;
    private final TraceListener traceListener;
    /**
     * Supplies the account name and tokens; the Drive client is built on it, so requests are
     * authorized as the selected account.
     */
    private final GoogleAccountCredential credential;
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Null until the first call that needs it; createDirectory, downloadFile and fileQuery build
     * it on demand.
     */
    private Drive service;
    /**
     * Only createDirectory and directoryExists set these two caches. Only deleteDirectory clears
     * them.
     */
    private File zeteticDirectory = null;
    private File shardsDirectory = null;
    /**
     * Set in the finally block of directoryExists even when that lookup fails, so
     * initializeDefaultFilesCache does its work only until the first directoryExists call has
     * finished.
     */
    private boolean initializedDefaultFiles = false;

    /**
     * No Drive client is built here; the first call that needs one builds it.
     */
    public GoogleDriveSessionSyncProvider(final Fragment fragment, final GoogleAccountCredential credential, final TraceListener traceListener) {
        this.fragment = fragment;
        this.credential = credential;
        this.traceListener = traceListener;
    }

    @Override
    public void errorOccurred(final String error) {

    }

    @Override
    public void publishMessage(final String message) {

    }

    /**
     * Walks the path one segment at a time and descends into a cached folder, a single existing
     * match or a newly created folder, so that afterwards every segment exists. Example:
     * "/Zetetic/Shards" with empty caches and nothing on Drive looks up Zetetic under
     * appDataFolder, finds nothing, creates and caches it, then creates Shards under Zetetic's id
     * and caches that too.
     */
    @Override
    public Either<Error, Unit> createDirectory(final String remotePath) {
        try {
            File parent = null;
            traceListener.trace(TAG, String.format("Creating directory for path:%s", remotePath));
            // Leading, trailing or doubled slashes produce empty segments, which the loop skips.
            final String[] directories = remotePath.split("/");

            for (final String directoryName : directories) {
                if (StringHelper.isNullOrEmpty(directoryName)) {
                    continue;
                }
                File discoveredDirectory = null;
                // A cached folder is used whatever position its name holds in the path, so
                // "/a/Shards" resolves to the cached Shards folder and not to a child of a.
                if (ZeteticDirectoryName.equals(directoryName) && zeteticDirectory != null) {
                    discoveredDirectory = zeteticDirectory;
                } else if (ShardsDirectoryName.equals(directoryName) && shardsDirectory != null) {
                    discoveredDirectory = shardsDirectory;
                }

                if (discoveredDirectory != null) {
                    parent = discoveredDirectory;
                    continue;
                }

                // The first uncached segment is searched among the children of appDataFolder.
                final String parentId = parent != null ? parent.getId() : RootParentId;
                final String query = String.format(DirectoryQueryTemplate, directoryName, DirectoryMimeType, parentId);
                final Either<Error, List<File>> directoryQueryResult = fileQuery(query);

                if (directoryQueryResult.errorExists()) {
                    return error(directoryQueryResult.getError());
                }

                // Only an exact single match is descended into; both zero and several matches fall
                // through to creating a new folder with this name.
                if (directoryQueryResult.getValue().size() == 1) {
                    parent = directoryQueryResult.getValue().get(0);
                    continue;
                }

                File directory = new File();
                directory.setName(directoryName);
                directory.setMimeType(DirectoryMimeType);
                if (parent != null) {
                    directory.setParents(java.util.Collections.singletonList(parent.getId()));
                } else {
                    directory.setParents(java.util.Collections.singletonList(RootParentId));
                }

                if (service == null) {
                    service = buildService();
                }
                // Drive returns the new folder's metadata with its id, which becomes the parent
                // for the next segment.
                parent = service.files().create(directory).execute();

                // Only folders created here are cached; a folder found by the query above is used
                // but not cached.
                if (ZeteticDirectoryName.equals(parent.getName())) {
                    zeteticDirectory = parent;
                }
                if (ShardsDirectoryName.equals(parent.getName())) {
                    shardsDirectory = parent;
                }
            }
        } catch (final IOException exception) {
            traceListener.trace(TAG, String.format("Exception creating directory:%s", exception));
            return error(exception);
        }
        // Also returned for a path with no non-empty segments, where nothing is queried.
        return result(Unit.getInstance());
    }

    /**
     * Deletes one folder, resolved by matching the path against the cached folders. When no cached
     * folder matches the path, or the named child is not found, nothing is deleted and the call
     * still succeeds.
     */
    @Override
    public Either<Error, Unit> deleteDirectory(final String remotePath) {
        File info = null;
        try {
            traceListener.trace(TAG, String.format("Deleting directory:%s", remotePath));

            final Either<Error, Optional<File>> parentResult = findNearestParentFromPath(remotePath);
            final java.io.File localFile = new java.io.File(remotePath);

            if (parentResult.errorExists()) {
                return error(parentResult.getError());
            }

            // recognize top level directories that may be cached locally
            if (parentResult.getValue().isPresent()) {
                // The last segment equals the nearest cached folder's name, so the target is that
                // cached folder itself, as with "/Zetetic/Shards".
                if (localFile.getName().equals(parentResult.getValue().get().getName())) {
                    info = parentResult.getValue().get();
                    if (localFile.getName().equals(ShardsDirectoryName))
                        shardsDirectory = null;
                    // Clearing both records makes the next path walk look up or recreate both
                    // folders on Drive.
                    if (localFile.getName().equals(ZeteticDirectoryName)) {
                        zeteticDirectory = null;
                        shardsDirectory = null;
                    }
                } else {
                    // The last segment is used as the folder name here, with the nearest cached
                    // folder as the parent.
                    final String filter = String.format(DirectoryQueryTemplate, localFile.getName(), DirectoryMimeType, parentResult.getValue().get().getId());
                    // For "/Zetetic/Shards/old" the nearest cached folder is Shards, and this
                    // looks for a folder named old among its children, taking only the first
                    // match.
                    final Either<Error, Optional<File>> deleteInfoResult = singleFileQuery(filter);
                    if (deleteInfoResult.errorExists()) {
                        return error(deleteInfoResult.getError());
                    }
                    if (deleteInfoResult.getValue().isPresent()) {
                        info = deleteInfoResult.getValue().get();
                    }
                }
            }
            // Drive's delete call removes the item outright; it is not moved to the trash.
            if (info != null)
                service.files().delete(info.getId()).execute();
        } catch (IOException exception) {
            this.traceListener.trace(TAG, String.format("Failed to delete directory:%s with error:%s", remotePath, exception));
            return error(exception);
        }
        return result(Unit.getInstance());
    }

    /**
     * Finds the file by name, under the nearest cached folder when the path names one and anywhere
     * in the app-data space otherwise. It then deletes every match, so files with duplicate names
     * are all removed; finding no match is not an error.
     */
    @Override
    public Either<Error, Unit> deleteFile(final String remotePath) {
        try {
            traceListener.trace(TAG, String.format("Deleting file:%s", remotePath));

            // Only getName is used, which gives the last path segment as the Drive file name.
            final java.io.File localFile = new java.io.File(remotePath);
            final Either<Error, Optional<File>> parentResult = findNearestParentFromPath(remotePath);
            if (parentResult.errorExists()) {
                return error(parentResult.getError());
            }

            final String parentId;
            final String filter;

            if (parentResult.getValue().isPresent()) {
                parentId = parentResult.getValue().get().getId();
                filter = String.format(FileInDirectoryQueryTemplate, parentId, localFile.getName());
            } else {
                filter = String.format(FileQueryTemplate, localFile.getName());
            }

            final Either<Error, List<File>> queryResult = fileQuery(filter);
            if (queryResult.errorExists()) {
                return error(queryResult.getError());
            }

            if (queryResult.getValue() != null) {
                for (final File file : queryResult.getValue()) {
                    service.files().delete(file.getId()).execute();
                }
            }
        } catch (IOException exception) {
            traceListener.trace(TAG, String.format("Failed to delete file:%s with error:%s", remotePath, exception));
            return error(exception);
        }
        return result(Unit.getInstance());
    }

    /**
     * Walks the segments as createDirectory does but never creates anything; the first segment
     * with no matching folder ends the walk with false. An empty or all-slash path returns true
     * without any query.
     */
    @Override
    public Either<Error, Boolean> directoryExists(final String remotePath) {
        File parent = null;
        boolean result = true;
        try {
            traceListener.trace(TAG, String.format("Checking for directory:%s", remotePath));

            final String[] directories = remotePath.split("/");
            for (final String directoryName : directories) {
                if (StringHelper.isNullOrEmpty(directoryName)) {
                    continue;
                }
                File discoveredDirectory = null;

                if (ZeteticDirectoryName.equals(directoryName) && zeteticDirectory != null) {
                    traceListener.trace(TAG, "Found Zetetic directory");
                    discoveredDirectory = zeteticDirectory;
                } else if (ShardsDirectoryName.equals(directoryName) && shardsDirectory != null) {
                    traceListener.trace(TAG, "Found the Shards directory");
                    discoveredDirectory = shardsDirectory;
                }
                if (discoveredDirectory != null) {
                    parent = discoveredDirectory;
                    continue;
                }

                final String parentId = parent != null ? parent.getId() : RootParentId;
                traceListener.trace(TAG, String.format("Performing directory search with parent id:%s", parentId));
                final String query = String.format(DirectoryQueryTemplate, directoryName, DirectoryMimeType, parentId);
                // singleFileQuery keeps the first match, so duplicate folders do not make this
                // check fail, while createDirectory creates a new folder in that case.
                final Either<Error, Optional<File>> directoryQueryResult = singleFileQuery(query);

                if (directoryQueryResult.errorExists()) {
                    return error(directoryQueryResult.getError());
                }
                if (!directoryQueryResult.getValue().isPresent()) {
                    traceListener.trace(TAG, String.format("Failed to find directory:%s", remotePath));
                    result = false;
                    break;
                }
                parent = directoryQueryResult.getValue().get();
                // A found folder fills its empty cache slot, which later lets
                // findNearestParentFromPath scope uploads and lookups to it.
                if (ZeteticDirectoryName.equals(directoryName) && zeteticDirectory == null) {
                    zeteticDirectory = directoryQueryResult.getValue().get();
                    parent = directoryQueryResult.getValue().get();
                }
                if (ShardsDirectoryName.equals(directoryName) && shardsDirectory == null) {
                    shardsDirectory = directoryQueryResult.getValue().get();
                    parent = directoryQueryResult.getValue().get();
                }
            }
            traceListener.trace(TAG, String.format("directoryExists returning %s", result));
            return result(result);
        } catch (Exception exception) {
            traceListener.trace(TAG, String.format("An exception occurred in directoryExists:%s", exception));
            return error(exception);
        } finally {
            // Runs on true, false and error alike.
            this.initializedDefaultFiles = true;
        }
    }

    /**
     * Finds the remote file through the nearest cached folder, then streams its content into a
     * file of the same name in localDirectory, replacing any file already there.
     */
    @Override
    public Either<Error, Unit> downloadFile(final String remotePath, final String localDirectory, final NetworkTransferProgressReporter progressReporter) {
        try {
            traceListener.trace(TAG, String.format("Downloading file:%s", remotePath));
            final java.io.File remoteFile = new java.io.File(remotePath);
            final String downloadPath = Path.combine(localDirectory, remoteFile.getName());

            final Either<Error, Optional<File>> remoteFileSearchResult = getRemoteFileByLocalPath(remotePath);
            if (remoteFileSearchResult.errorExists())
                return error(remoteFileSearchResult.getError());
            // A missing remote file is an error here, while fileExists reports the same case as
            // false.
            if (!remoteFileSearchResult.getValue().isPresent())
                return error(new Error(String.format(getString(R.string.drive_remote_file_not_found), remotePath)));

            if (service == null) service = buildService();
            final Drive.Files.Get request = service.files().get(remoteFileSearchResult.getValue().get().getId());
            // With direct download turned off, the downloader fetches the content in ranged
            // requests of 10 MB, or 10,485,760 bytes, each, and calls the listener as it goes.
            request.getMediaHttpDownloader().setChunkSize(10 * MB);
            request.getMediaHttpDownloader().setDirectDownloadEnabled(false);
            request.getMediaHttpDownloader().setProgressListener((MediaHttpDownloader downloader) -> {
                // Reports the running byte total, not the size of each chunk.
                if (downloader != null && progressReporter != null)
                    progressReporter.reportProgress(downloader.getNumBytesDownloaded());
            });
            try (final OutputStream outputStream = new FileOutputStream(downloadPath)) {
                request.executeMediaAndDownloadTo(outputStream);
            }
        } catch (IOException exception) {
            traceListener.trace(TAG, String.format("An error occurred downloading a file:%s", exception));
            return error(exception);
        }
        return result(Unit.getInstance());
    }

    /**
     * Returns true when the lookup finds at least one file with that name; a failed lookup comes
     * back as an error and never as false.
     */
    @Override
    public Either<Error, Boolean> fileExists(final String remotePath) {
        try {
            final Either<Error, Optional<File>> remoteFileSearchResult = getRemoteFileByLocalPath(remotePath);
            if (remoteFileSearchResult.errorExists())
                return error(remoteFileSearchResult.getError());

            return result(remoteFileSearchResult.getValue().isPresent());
        } catch (final Exception exception) {
            traceListener.trace(TAG, String.format("An exception occurred in fileExists:%s", exception));
            return error(exception);
        }
    }

    @Override
    public String getIdentifierName() {
        // initializeAuthentication treats a null or empty name as no selected account.
        return credential.getSelectedAccountName();
    }

    /**
     * Searches by the name of the last segment across the whole app-data space, without regard to
     * folders, and returns one Date per match in the order Drive lists them; no match gives an
     * empty list.
     */
    @Override
    public Either<Error, List<Date>> getLastModifiedTime(final String remotePath) {
        try {
            final java.io.File remoteFile = new java.io.File(remotePath);
            final List<Date> dates = new ArrayList<>();
            final String filter = String.format(FileQueryTemplate, remoteFile.getName());

            final Either<Error, List<File>> queryResult = fileQuery(filter);
            if (queryResult.errorExists())
                return error(queryResult.getError());

            for (final File file : queryResult.getValue()) {
                // modifiedTime is present because fileQuery asks for it in its field list;
                // getValue gives milliseconds since the epoch.
                dates.add(new Date(file.getModifiedTime().getValue()));
            }
            return result(dates);
        } catch (Exception exception) {
            traceListener.trace(TAG, String.format("An exception occurred in getLastModifiedTime:%s", exception));
            return error(exception);
        }
    }

    @Override
    public String getName() {
        return "Google Drive";
    }

    /**
     * Requests a token for the selected account so that any consent still needed shows up now and
     * not during a transfer. Without a selected account it does nothing and succeeds.
     */
    @Override
    public Either<Error, Unit> initializeAuthentication() {
        try {
            final boolean hasAuthenticatedAccount = !StringHelper.isNullOrEmpty(credential.getSelectedAccountName());
            if (hasAuthenticatedAccount) {
                // requesting a token surfaces any authorization the user still has to grant
                StringHelper.isNullOrEmpty(credential.getToken());
            }
        } catch (final UserRecoverableAuthException exception) {
            // The consent screen is started from the fragment on the UI thread with request code
            // 2, and the method still returns success; the user's answer arrives through the
            // fragment's activity result for that code.
            fragment.getActivity().runOnUiThread(() ->
                fragment.startActivityForResult(exception.getIntent(), 2));
        } catch (final Exception exception) {
            traceListener.trace(TAG, String.format("Initializing authentication generated an error:%s", exception));
            return error(exception);
        }
        return result(Unit.getInstance());
    }

    /**
     * Uploads a local file into a remote folder under the same name. It replaces the content of
     * the existing remote file when one is found and creates a new file otherwise. The file goes
     * into the deepest cached folder the remote path names, and the call fails when the path names
     * none. Example: a local session.db with remoteDirectory "/Zetetic/Shards" is matched against
     * and placed under the cached Shards folder.
     */
    @Override
    public Either<Error, Unit> uploadFile(final String localPath, final String remoteDirectory, final NetworkTransferProgressReporter progressReporter) {
        try {
            traceListener.trace(TAG, String.format("Uploading file:%s to %s", localPath, remoteDirectory));

            final java.io.File localFile = new java.io.File(localPath);
            final String remotePath = Path.combine(remoteDirectory, localFile.getName());
            final Either<Error, Optional<File>> fileSearchResult = getRemoteFileByLocalPath(remotePath);
            if (fileSearchResult.errorExists()) {
                return error(fileSearchResult.getError());
            }

            final File remoteFile = new File();
            final Either<Error, Optional<File>> parentLookupResult = findNearestParentFromPath(remotePath);
            if (parentLookupResult.errorExists()) {
                return error(parentLookupResult.getError());
            }
            if (!parentLookupResult.getValue().isPresent()) {
                return error(new Error(String.format(getString(R.string.drive_remote_parent_not_found), localPath)));
            }

            final java.io.File file = new java.io.File(localFile.getAbsolutePath());
            try (final BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                final InputStreamContent contents = new InputStreamContent(SqlcipherMimeType, inputStream);

                // Setting the length gives the uploader the total size up front instead of an
                // unknown one.
                contents.setLength(file.length());
                remoteFile.setName(localFile.getName());
                remoteFile.setMimeType(SqlcipherMimeType);

                if (fileSearchResult.getValue().isPresent()) {
                    // An update sends the new content together with the name and MIME type; the
                    // file's parents are left as they are.
                    AbstractGoogleClientRequest<File> request = service.files().update(fileSearchResult.getValue().get().getId(), remoteFile, contents);
                    // Turning direct upload off selects resumable uploading, which sends the
                    // content in chunks and reports progress between them.
                    request.getMediaHttpUploader().setDirectUploadEnabled(false);
                    request.getMediaHttpUploader().setProgressListener((MediaHttpUploader uploader) -> {
                        if (uploader != null && progressReporter != null) {
                            progressReporter.reportProgress(uploader.getNumBytesUploaded());
                        }
                    });
                    request.execute();
                } else {
                    // Parents are set only for a new file, so an update never moves an existing
                    // one.
                    remoteFile.setParents(java.util.Collections.singletonList(parentLookupResult.getValue().get().getId()));
                    AbstractGoogleClientRequest<File> request = service.files().create(remoteFile, contents);
                    request.getMediaHttpUploader().setDirectUploadEnabled(false);
                    request.getMediaHttpUploader().setProgressListener((MediaHttpUploader uploader) -> {
                        if (uploader != null && progressReporter != null) {
                            progressReporter.reportProgress(uploader.getNumBytesUploaded());
                        }
                    });
                    request.execute();
                }
            }
        } catch (IOException exception) {
            traceListener.trace(TAG, String.format("Failed to upload file:%s with error:%s", localPath, exception));
            Timber.tag(TAG).e(exception, "Unable to upload file:'%s'", localPath);
            return error(exception);
        }
        return result(Unit.getInstance());
    }

    /**
     * Each request made through the client carries the credential's token; the rootUrl property is
     * read only when a client is built.
     */
    private Drive buildService() {
        final NetHttpTransport transport = new NetHttpTransport();
        final GsonFactory jsonFactory = new GsonFactory();
        final Drive.Builder builder = new Drive.Builder(transport, jsonFactory, credential);
        // strip.drive.rootUrl points the client at another Drive service; unset keeps Google's.
        final String rootUrl = System.getProperty("strip.drive.rootUrl");
        return (rootUrl != null ? builder.setRootUrl(rootUrl) : builder).build();
    }

    /**
     * An exact, case-sensitive comparison; a null Drive record never matches, so empty cache slots
     * are skipped by findNearestParentFromPath.
     */
    public static boolean matchesFileName(final String localPath, final File remoteFile) {
        return remoteFile != null && localPath.equals(remoteFile.getName());
    }

    /**
     * Resolves the string through the application singleton and not through the fragment.
     */
    private String getString(final int stringResourceId) {
        return CodebookApplication.getInstance().getString(stringResourceId);
    }

    /**
     * Calling directoryExists for "/Zetetic/Shards" fills whichever cache slots that lookup
     * reaches; its result is discarded, so a failure only leaves the caches empty.
     */
    private void initializeDefaultFilesCache() {
        if (this.initializedDefaultFiles) return;

        final String sessionsPath = Path.combine("/", ZeteticDirectoryName, ShardsDirectoryName);
        directoryExists(sessionsPath);
    }

    /**
     * Keeps only the exception message, which may be null; the stack trace is dropped.
     */
    private <T> Either<Error, T> error(final Exception exception) {
        return Either.error(new Error(exception.getMessage()));
    }

    private <T> Either<Error, T> error(final Error error) {
        return Either.error(error);
    }

    private <T> Either<Error, T> result(T result) {
        return Either.value(result);
    }

    /**
     * Lists every match for a filter, following page tokens until Drive returns none, and returns
     * the files in Drive's order.
     */
    private Either<Error, List<File>> fileQuery(final String filter) {
        try {
            final List<File> files = new ArrayList<>();
            if (service == null) {
                service = buildService();
            }
            // Only the appDataFolder space is searched; the field list keeps responses small and
            // must include every field that callers read, such as modifiedTime for
            // getLastModifiedTime.
            final Drive.Files.List request = service.files().list()
                    .setQ(filter)
                    .setSpaces(RootParentId)
                    .setFields("nextPageToken, files(id, name, mimeType, modifiedTime)");
            do {
                try {
                    final FileList fileList = request.execute();
                    files.addAll(fileList.getFiles());
                    request.setPageToken(fileList.getNextPageToken());
                } catch (final Exception exception) {
                    traceListener.trace(TAG, String.format("An exception occurred while querying Google Drive:%s", exception));
                    // A failure on any page discards the pages already collected and returns only
                    // the error.
                    request.setPageToken(null);
                    return error(exception);
                }
            } while (!StringHelper.isNullOrEmpty(request.getPageToken()));
            return result(files);
        } catch (final IOException exception) {
            traceListener.trace(TAG, String.format("An exception occurred while building a service to query Google Drive:%s", exception));
            return error(exception);
        }
    }

    /**
     * Reduces a list query to its first result; several matches are logged but not treated as an
     * error, and no match gives absent.
     */
    private Either<Error, Optional<File>> singleFileQuery(String query) {
        try {
            final Either<Error, List<File>> queryResult = fileQuery(query);
            if (queryResult.errorExists()) {
                return error(queryResult.getError());
            }
            if (queryResult.getValue().size() > 1) {
                Timber.tag(TAG).i("singleFileQuery expected a single File, received %d Files, query:%s", queryResult.getValue().size(), query);
            }
            return result(!queryResult.getValue().isEmpty() ? Optional.of(queryResult.getValue().get(0)) : Optional.absent());
        } catch (Exception exception) {
            return error(exception);
        }
    }

    /**
     * Returns the deepest cached folder reached before the first segment that names neither cached
     * folder. With both caches set, "/Zetetic/Shards/s.db" gives Shards, "/Zetetic/x/Shards" gives
     * Zetetic because the walk stops at x, and "/docs/Zetetic" gives absent.
     */
    private Either<Error, Optional<File>> findNearestParentFromPath(final String remotePath) {
        // walks the path segments, matching each one against the cached Zetetic and Shards directories
        try {
            // The cache fill is tried only when both slots are empty, and only until the first
            // directoryExists call has finished.
            if (zeteticDirectory == null && shardsDirectory == null)
                initializeDefaultFilesCache();

            // Either slot may still be null here.
            final File[] directories = new File[]{zeteticDirectory, shardsDirectory};
            final String[] parts = remotePath.split("/");
            File fileResult = null;

            for(final String part : parts) {
                if(!StringHelper.isNullOrEmpty(part)) {
                    File match = Collections.singleOrDefault(directories, directory -> matchesFileName(part, directory));
                    if (match != null) {
                        fileResult = match;
                    } else {
                        // name match was not found, stop the lookup
                        break;
                    }
                }
            }

            return result(fileResult == null ? Optional.absent() : Optional.of(fileResult));
        } catch(Exception exception) {
            traceListener.trace(TAG, String.format("An exception occurred in findNearestParentFromPath:%s", exception));
            return error(exception);
        }
    }

    /**
     * Looks up a file by the last segment of the path, inside the nearest cached folder when there
     * is one and anywhere in the app-data space otherwise, and keeps the first match.
     */
    private Either<Error, Optional<File>> getRemoteFileByLocalPath(final String localPath) {
        try {
            final java.io.File localFile = new java.io.File(localPath);

            final Either<Error, Optional<File>> parentResult = findNearestParentFromPath(localPath);
            if (parentResult.errorExists())
                return error(parentResult.getError());

            final String queryTemplate;
            final String query;

            if (parentResult.getValue().isPresent()) {
                queryTemplate = FileInDirectoryQueryTemplate;
                query = String.format(queryTemplate, parentResult.getValue().get().getId(), localFile.getName());
            } else {
                queryTemplate = FileQueryTemplate;
                query = String.format(queryTemplate, localFile.getName());
            }

            return singleFileQuery(query);
        } catch(Exception exception) {
            traceListener.trace(TAG, String.format("An exception occurred in getRemoteFileByLocalPath:%s", exception));
            return error(exception);
        }
    }
}
