/*
 * Declares the application-wide services the core code depends on. These include paths for sync,
 * cloud and local network directories and databases, and first-run, install and last-restore
 * timestamps. It also covers a sync lock with request, check and release calls, the sync key and
 * current sync operation, a clock, and string resource lookup. The rest are clipboard access,
 * starting activities, dismissing the keyboard, a cached password and the executors for disk,
 * network and main-thread work.
 */
package net.zetetic.strip.core;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;

import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncOperation;

import org.joda.time.DateTime;

public interface ApplicationContext {

    Context getApplicationContext();
    String getRootSynchronizationDirectory();
    File getCodebookApplicationDatabasePath();
    String getLocalNetworkDirectory();
    String getApplicationCloudDirectory();
    File getDatabasePath(String name);
    String getCodebookCloudDirectory();
    String getChangesetsFilename();
    boolean isFirstTimeRun();
    File getSyncLogPath();
    FileSystem getFileSystem();
    boolean requestSyncLock();
    boolean isSyncLockHeld();
    void releaseSyncLock();
    void createSyncDirectories();
    void startActivity(Intent intent);
    void storeTrace(TraceListener traceListener);
    Clock getClock();
    String getString(int resourceId);
    String getString(int resourceId, Object... parameters);
    void setLastRestoredAtUtcTimestamp(DateTime timestamp);
    DateTime getLastRestoredAtUtcTimestamp();
    DateTime getFirstInstallDateTime();
    void setSyncKey(SyncKey syncKey);
    SyncKey getSyncKey();

    SyncOperation getCurrentSyncOperation();
    void setCurrentSyncOperation(SyncOperation operation);

    void setClipboardText(String text);

    String getCachedPassword();
    
    void dismissKeyboard(View view);

    ApplicationExecutors getApplicationExecutors();

}
