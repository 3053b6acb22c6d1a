/*
 * Bound service that schedules a single clipboard-clearing task two minutes after it is started.
 * Clients bind, reach the service through ClearClipboardBinder, and call startClipboardTimer or
 * stopClipboardTimer. Both methods are synchronized, so the monitoring flag and the timer change
 * together.
 */
package net.zetetic.strip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.tasks.ClearClipboardTimerTask;

import timber.log.Timber;

/**
 * A service to begin clipboard monitoring
 */
public class ClearClipboardService extends Service {
	final String TAG = this.getClass().getSimpleName();
	private final IBinder clearClipboardBinder = new ClearClipboardBinder();

	@Override
	public IBinder onBind(final Intent intent) {
		return clearClipboardBinder;
	}

	String clipboardContent;
	Timer timer;
	TimerTask timerTask;
	boolean monitoring;
	final int period = 2 * 60 * 1000; // two minutes in milliseconds

	public synchronized void startClipboardTimer() {
		// The text is read on every call, but it is only handed to a new task when no timer is
		// running.
		clipboardContent = CodebookApplication.getInstance().getClipboardText();
		Timber.tag(TAG).i("Begin clipboard timer");
		// While monitoring, repeated calls do not restart the two-minute countdown.
		if (!monitoring){
			timerTask = new ClearClipboardTimerTask(clipboardContent);
			timer = new Timer();
			timer.schedule(timerTask, period);
			monitoring = true;
		}
	}

	public synchronized void stopClipboardTimer() {
		Timber.tag(TAG).i("Disabling clipboard timer");
		if (timer != null) {
			// cancel drops the pending task, so stopping before two minutes pass keeps the
			// clipboard from being cleared.
			timer.cancel();
			timer.purge();
			timer = null;
		}
		monitoring = false;
	}

	public class ClearClipboardBinder extends Binder {
		public ClearClipboardService getService() {
			return ClearClipboardService.this;
		}
	}
}
