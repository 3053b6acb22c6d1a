/*
 * Runs one Action on an AsyncTask background thread, then an optional second Action on the UI
 * thread once the first returns.
 */
package net.zetetic.strip.tasks;

import android.os.AsyncTask;

import net.zetetic.strip.core.Action;

public class BackgroundTask extends AsyncTask<Void, Void, Void> {

    private final Action background;
    private final Action foreground;

    public BackgroundTask(Action background, Action foreground) {
        this.background = background;
        this.foreground = foreground;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        this.background.invoke();
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // foreground may be null for work with nothing to do afterwards; background is invoked
        // without a check and must be set.
        if (this.foreground != null) {
            this.foreground.invoke();
        }
    }
}
