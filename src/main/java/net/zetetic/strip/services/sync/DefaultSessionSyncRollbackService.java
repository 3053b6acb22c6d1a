/*
 * Backs up the main database and, when present, the changesets database into a backup directory,
 * and restores them on rollback. createBackup must run before rollback: it clears old backups,
 * closes the open data store, copies the files and records a status. rollback reads that status to
 * decide whether to act, copies the backups back over the live files, reopens the restored
 * database and deletes the backups. The status field is shared by both calls, and discardBackup
 * does not reset it.
 */
package net.zetetic.strip.services.sync;

import java.io.File;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.FileSystem;
import net.zetetic.strip.core.Supplier;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.migrations.ApplicationMigrationStore;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.services.sync.core.SessionSyncRollbackService;

import timber.log.Timber;

public class DefaultSessionSyncRollbackService implements SessionSyncRollbackService {

    private final String mainDatabaseFilename = "strip.db";
    private final String changesetsDatabaseFilename = "changesets.db";
    private final String TAG = this.getClass().getSimpleName();

    final ApplicationContext applicationContext;
    final FileSystem fileSystem;
    final java.io.File backupDirectory;
    final Supplier<DataStore> dataStoreSupplier;
    /**
     * Null until createBackup runs; rollback proceeds when it is null or BackupSuccess, and
     * returns early without copying when it is BackupFailure or RollbackSuccess.
     */
    private RollbackServiceStatus rollbackServiceStatus;

    /**
     * Default wiring takes the application instance as the context, its file system and its backup
     * directory, and a supplier that builds a new DefaultDataStore on each get.
     */
    public DefaultSessionSyncRollbackService() {
        this(
                CodebookApplication.getInstance(),
                CodebookApplication.getInstance().getFileSystem(),
                CodebookApplication.getInstance().getBackupDirectory(),
                () -> new DefaultDataStore()
                );
    }

    public DefaultSessionSyncRollbackService(
            ApplicationContext applicationContext,
            FileSystem fileSystem,
            File backupDirectory,
            Supplier<DataStore> dataStoreSupplier) {

        this.applicationContext = applicationContext;
        this.fileSystem = fileSystem;
        this.backupDirectory = backupDirectory;
        this.dataStoreSupplier = dataStoreSupplier;
    }

    /**
     * Detaches every attached database other than "main" and then closes the store, so the store
     * is closed before any database file is copied; a null store skips all of this, and a null
     * database list still closes the store.
     */
    private void closeAndDetachMainDatabase() {
        DataStore dataStore = dataStoreSupplier.get();
        if(dataStore != null){
            String[] databaseList = dataStore.getDatabaseList();
            // detach any databases that are not main, then close
            if(databaseList != null) {
                for (String name : databaseList) {
                    if("main".equals(name)) {
                        continue;
                    }
                    dataStore.detachDatabase(name);
                }
            }
            dataStore.close();
        }
    }

    /**
     * The destination keeps the source's file name, so copying "/x/strip.db" into the backup
     * directory writes "<backup>/strip.db"; any file system error comes back unchanged.
     */
    private Either<Error, Unit> copy(String sourceName, File destinationDirectory){
        File sourceFile = new File(sourceName);
        File destination = new File(destinationDirectory, sourceFile.getName());
        Timber.tag(TAG).i("Copying %s to %s", sourceFile.getAbsolutePath(), destination.getAbsolutePath());
        return fileSystem.copyFile(sourceName, destination.getAbsolutePath());
    }

    /**
     * Deletes every file matching *.db in the backup directory; if listing fails nothing is
     * deleted, and a failed delete is only logged so the remaining files are still tried.
     */
    private void removeExistingBackups() {
        String mask = "*.db";
        Either<Error, String[]> backups = fileSystem.getFiles(this.backupDirectory.getAbsolutePath(), mask);
        if(backups.hasValue()){
            for(String backup: backups.getValue()){
                Either<Error, Unit> result = fileSystem.deleteFile(backup);
                if(result.hasValue()){
                    Timber.tag(TAG).i("Removal of %s successful", backup);
                }
                else {
                    Timber.tag(TAG).i("Failed to remove %s", result.getError().getMessage());
                }
            }
        }
    }

    @Override
    public Either<Error, Unit> createBackup() {
        try {
            // Clearing old backups first means a changesets copy left by an earlier run cannot be
            // restored next to a fresh main backup.
            removeExistingBackups();
            closeAndDetachMainDatabase();

            File database = applicationContext.getDatabasePath(mainDatabaseFilename);
            File changesetsDatabase = new File(applicationContext.getRootSynchronizationDirectory(), changesetsDatabaseFilename);

            Either<Error, Unit> mainBackup = copy(database.getAbsolutePath(), this.backupDirectory);
            if(mainBackup.errorExists()) {
                Timber.tag(TAG).e("Failed to create backup of %s error:%s", database.getAbsolutePath(), mainBackup.getError().getMessage());
                rollbackServiceStatus = RollbackServiceStatus.BackupFailure;
                return Either.error(mainBackup.getError());
            } else {
                Timber.tag(TAG).i("Backup of %s successful", database.getAbsolutePath());
            }

            // The changesets database is optional: when it is missing, or the existence check
            // itself fails, only the main database is backed up and the result is still success.
            Either<Error, Boolean> changesetsResult = fileSystem.fileExists(changesetsDatabase.getAbsolutePath());
            if(changesetsResult.hasValue() && changesetsResult.getValue()) {
                Either<Error, Unit> changesetBackup = copy(changesetsDatabase.getAbsolutePath(), this.backupDirectory);
                if (changesetBackup.errorExists()) {
                    Timber.tag(TAG).e("Failed to create backup of %s error:%s", changesetsDatabase.getAbsolutePath(), changesetBackup.getError().getMessage());
                    rollbackServiceStatus = RollbackServiceStatus.BackupFailure;
                    return Either.error(changesetBackup.getError());
                } else {
                    Timber.tag(TAG).i("Backup of %s successful", changesetsDatabase.getAbsolutePath());
                }
            }

            rollbackServiceStatus = RollbackServiceStatus.BackupSuccess;
            return Either.value(Unit.getInstance());
        }
        catch (Exception ex){
            Timber.tag(TAG).e(ex, "Failed to create backup");
            rollbackServiceStatus = RollbackServiceStatus.BackupFailure;
            return Either.error(new Error(ex.getMessage()));
        } finally {
            if(rollbackServiceStatus == RollbackServiceStatus.BackupFailure) {
                try {
                    Timber.tag(TAG).i("Attempting to cleanup any backups made due to failure to complete backup successfully");
                    removeExistingBackups();
                }
                catch (Exception e){
                    Timber.tag(TAG).e(e, "BackupFailure to cleanup backups");
                }
            }
        }
    }

    @Override
    public void discardBackup() {
        removeExistingBackups();
    }

    @Override
    public Either<Error, Unit> rollback() {
        try {
            // A failed backup is reported as success with nothing restored, and a second call
            // after a successful rollback does nothing, so rollback may be called more than once.
            if(rollbackServiceStatus == RollbackServiceStatus.BackupFailure
                    || rollbackServiceStatus == RollbackServiceStatus.RollbackSuccess) {
                String message = rollbackServiceStatus == RollbackServiceStatus.BackupFailure
                        ? "Rollback should not be called as the createBackup operation failed"
                        : "Rollback already performed, exiting";
                Timber.tag(TAG).i(message);
                return Either.value(Unit.getInstance());
            }
            Timber.tag(TAG).i("Rollback database operation beginning");
            closeAndDetachMainDatabase();
            File database = applicationContext.getDatabasePath(mainDatabaseFilename);
            // The restore target is the folder that holds the live main database, so the backup
            // copy overwrites it under the same name.
            File databaseDirectory = database.getParentFile();

            File changesetsDatabaseDirectory = new File(applicationContext.getRootSynchronizationDirectory());
            File backupMainDatabase = new File(backupDirectory, mainDatabaseFilename);
            File backupChangesetsDatabase = new File(backupDirectory, changesetsDatabaseFilename);

            // If restoring the main database fails, the method returns before touching the
            // changesets database and leaves the status unchanged, so a later call tries again.
            Either<Error, Unit> mainBackup = copy(backupMainDatabase.getAbsolutePath(), databaseDirectory);
            if(mainBackup.errorExists()){
                Timber.tag(TAG).e("An error occurred rolling back %s error:%s", backupMainDatabase.getAbsolutePath(), mainBackup.getError().getMessage());
                return Either.error((mainBackup.getError()));
            }
            else {
                Timber.tag(TAG).i("Restore %s from backup successful", backupMainDatabase.getAbsoluteFile());
            }

            // As in createBackup, the changesets restore is skipped when no backup copy of it
            // exists.
            Either<Error, Boolean> changesetsResult = fileSystem.fileExists(backupChangesetsDatabase.getAbsolutePath());
            if(changesetsResult.hasValue() && changesetsResult.getValue()) {
                Either<Error, Unit> changesetBackup = copy(backupChangesetsDatabase.getAbsolutePath(), changesetsDatabaseDirectory);
                if (changesetBackup.errorExists()) {
                    Timber.tag(TAG).e("An error occurred rolling back %s error:%s", backupChangesetsDatabase.getAbsolutePath(), changesetBackup.getError().getMessage());
                    return Either.error((changesetBackup.getError()));
                }
            }

            Timber.tag(TAG).i("Restore %s from backup successful", backupChangesetsDatabase.getAbsolutePath());

            // open the restored database to complete its initialisation
            File databaseFile = new File(databaseDirectory, mainDatabaseFilename);
            // The store is built with the cached password and a migration store constructed with
            // false; the instance is not kept.
            new DefaultDataStore(databaseFile.getAbsolutePath(), applicationContext.getCachedPassword(), new ApplicationMigrationStore(false));
            // Backups are deleted only after the restored database has opened, so an exception
            // while opening leaves them in place for another attempt; only then does the status
            // become RollbackSuccess.
            removeExistingBackups();
            rollbackServiceStatus = RollbackServiceStatus.RollbackSuccess;
            return Either.value(Unit.getInstance());
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to complete rollback");
            return Either.error(new Error(e.getMessage()));
        }
    }

    /**
     * Tracks the latest outcome across createBackup and rollback; there is no value for a failed
     * rollback.
     */
    private enum RollbackServiceStatus {
        BackupSuccess,
        BackupFailure,
        RollbackSuccess
    }
}
