/*
 * A timer task that on each run posts an empty message with code 0 to the given Handler, so the
 * handling code runs on that Handler's thread instead of the timer thread.
 */
package net.zetetic.strip.tasks;

import android.os.Handler;

import java.util.TimerTask;

public class TotpTimerTask extends TimerTask {

    private final Handler handler;

    public TotpTimerTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        this.handler.sendEmptyMessage(0);
    }
}
