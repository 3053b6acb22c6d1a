/*
 * Runs one Codebook Cloud sync as a WorkManager job in the foreground. The constructor creates the
 * notification channels and two reusable builders: one for the ongoing progress notification and
 * one for errors. doWork decodes the PerformSyncEvent JSON that RequestSyncMonitor stores under
 * the "performSyncEvent" input key and turns it into a SyncConfiguration. It then promotes the job
 * to a data-sync foreground service and hands the opened application database to
 * CodebookCloudSyncService. Progress messages from the service rewrite the foreground
 * notification, and service errors post a separate high-priority notification.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.base.Optional;
import com.google.gson.Gson;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.core.generic.Action;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.migrations.ApplicationMigrationStore;
import net.zetetic.strip.models.SyncConfiguration;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.services.sync.codebookcloud.events.PerformSyncEvent;

import timber.log.Timber;

public class SyncWorker extends Worker {
    /**
     * The foreground notification and every progress update share this id, so each update replaces
     * the foreground notification instead of adding another. The error id differs, so an error
     * notification stays beside it.
     */
    private final int SyncInProgressNotificationId = 1024;
    private final int CodebookCloudSyncErrorNotificationId = 1025;
    private final String TAG = this.getClass().getSimpleName();
    private final Gson gson;
    private final NotificationManager notificationManager;
    private static final String syncInProgressChannelId = "codebook-cloud";
    private static final String syncErrorChannelId = "codebook-cloud-sync-error";
    /**
     * Android 12 and later require a mutability flag on every PendingIntent, while older releases
     * get no flags.
     */
    private static final int notificationPendingIntentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    private final NotificationCompat.Builder syncInProgressNotificationBuilder;
    private final NotificationCompat.Builder codebookCloudSyncErrorNotificationBuilder;

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
        this.gson = new Gson();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8; on older releases the channel ids given
        // to the builders have no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(syncInProgressChannelId, context.getString(R.string.notification_channel_sync_in_progress), NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationChannel errorNotificationChannel = new NotificationChannel(syncErrorChannelId, context.getString(R.string.notificaiton_channel_sync_error), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(errorNotificationChannel);
        }

        var intent = new Intent(context, SyncActivity.class);
        var pendingIntent = PendingIntent.getActivity(context, 0, intent, notificationPendingIntentFlag);

        // This builder is reused for the whole run, and the progress callback changes only its
        // content text before rebuilding it. The progress bar is indeterminate, so the 100 and 0
        // are not shown.
        syncInProgressNotificationBuilder = new NotificationCompat.Builder(context, syncInProgressChannelId)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentTitle(getString(R.string.codebook_cloud_syncing_title))
                .setContentText(getString(R.string.codebook_cloud_syncing_in_progress_message))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_codebook_notification)
                .setLargeIcon(ImageResource.getBitmapFrom(R.drawable.ic_codebook_cloud))
                .setProgress(100, 0, true);

        // Each time the error callback fires, it fills this builder's big-text style with the
        // error message.
        codebookCloudSyncErrorNotificationBuilder = new NotificationCompat.Builder(context, syncErrorChannelId)
                .setSmallIcon(R.drawable.ic_cloud_alert)
                .setLargeIcon(ImageResource.getBitmapFrom(R.drawable.ic_codebook_cloud))
                .setContentTitle(getString(R.string.codebook_cloud_sync_error_title))
                .setContentText(getString(R.string.codebook_cloud_sync_error_message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        Timber.tag(TAG).i("Initialized SyncWorker %s", this.getId());
    }

    @NonNull
    private ForegroundInfo createForegroundInfo() {
        var notification = syncInProgressNotificationBuilder.build();
        return new ForegroundInfo(SyncInProgressNotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    @NonNull
    @Override
    public Result doWork() {
        Timber.tag(TAG).i("Entered doWork for SyncWorker %s", this.getId());

        // This key must match the one RequestSyncMonitor writes. The remote-restored flag is
        // carried into the configuration, and the Optional argument is left absent.
        var performSyncEventJson = getInputData().getString("performSyncEvent");
        var event = gson.fromJson(performSyncEventJson, PerformSyncEvent.class);
        var configuration = new SyncConfiguration(event.getSyncOperation(), Optional.absent(), event.isRemoteDatabaseRestored());

        // The foreground request is made before the sync starts, and the returned future is not
        // awaited.
        setForegroundAsync(createForegroundInfo());

        // The service calls this with a status message, and the notification is re-posted under
        // the foreground id. Because the builder is set to alert only once, these updates stay
        // silent.
        Action<String> progressCallback = msg -> {
            syncInProgressNotificationBuilder.setContentText(msg);
            notificationManager.notify(SyncInProgressNotificationId, syncInProgressNotificationBuilder.build());
        };

        Action<net.zetetic.strip.core.Error> errorCallback = error -> {
            codebookCloudSyncErrorNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(error.getMessage()));
            notificationManager.notify(CodebookCloudSyncErrorNotificationId, codebookCloudSyncErrorNotificationBuilder.build());
        };

        try {
            // Opens the data store at the application database path using the password cached in
            // CodebookApplication. Any exception here or during the sync ends in Result.failure.
            var repository = new DefaultDataStore(CodebookApplication.getInstance().getCodebookApplicationDatabasePath().getAbsolutePath(), CodebookApplication.getInstance().getCachedPassword(), new ApplicationMigrationStore(false));

            // try-with-resources closes the service once requestSync returns or throws, before
            // success or failure is reported.
            try (var service = new CodebookCloudSyncService(repository, progressCallback, errorCallback)) {
                Timber.tag(TAG).i("SyncWorker %s running CodebookCloudSyncService requestSync", this.getId());
                service.requestSync(configuration);

                Timber.tag(TAG).i("doWork returning for SyncWorker %s", this.getId());
                return Result.success();
            }
        } catch (Exception exception) {
            Timber.tag(TAG).e(exception, "Exception in SyncWorker %s", this.getId());
            return Result.failure();
        }
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        return createForegroundInfo();
    }

    /**
     * Resolves strings through the application context, so the constructor can use it while
     * building the notifications.
     */
    protected String getString(int id, Object... formatArgs){
        return getApplicationContext().getString(id, formatArgs);
    }
}
