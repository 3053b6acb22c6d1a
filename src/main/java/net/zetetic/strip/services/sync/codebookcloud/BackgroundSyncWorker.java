/*
 * WorkManager worker that does no syncing itself: each run posts a RequestSyncEvent on the default
 * EventBus and reports success at once, leaving the real work to whatever subscribes to that
 * event.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import org.greenrobot.eventbus.EventBus;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.zetetic.strip.services.sync.codebookcloud.events.RequestSyncEvent;

public class BackgroundSyncWorker extends Worker {
    public BackgroundSyncWorker(@NonNull Context context,
                                @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Post a sync request event
        EventBus.getDefault().post(new RequestSyncEvent());
        // Success is reported whether or not any subscriber handled the event.
        return ListenableWorker.Result.success();
    }
}
