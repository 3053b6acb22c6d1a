/*
 * Gets the Dropbox account name on a background thread, using the copy in local settings when one
 * exists and otherwise asking DropboxGateway and saving the answer. The name is then passed to the
 * listener on the UI thread.
 */
package net.zetetic.strip.tasks;

import android.os.AsyncTask;

import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.dropbox.DropboxGateway;
import net.zetetic.strip.views.listeners.DropboxUsernameListener;

public class DropboxUsernameTask extends AsyncTask<Void, Void, String> {

    private final DropboxGateway dropboxGateway;
    private final LocalSettingsRepository settingsRepository;
    private final DropboxUsernameListener dropboxUsernameListener;

    public DropboxUsernameTask(
            DropboxGateway dropboxGateway,
            LocalSettingsRepository settingsRepository,
            DropboxUsernameListener dropboxUsernameListener)
    {
        this.dropboxGateway = dropboxGateway;
        this.settingsRepository = settingsRepository;
        this.dropboxUsernameListener = dropboxUsernameListener;
    }

    protected String doInBackground(Void... args) {

        String username = this.settingsRepository.getAuthenticatedDropboxUsername();
        // A null or empty stored name both count as missing. Only then is the gateway queried.
        // Whatever it returns is saved, so later runs read the stored value instead.
        if (username == null || username.length() == 0) {
            username = this.dropboxGateway.getUsername();
            this.settingsRepository.saveAuthenticatedDropboxUsername(username);
        }

        return username;
    }

    protected void onPostExecute(String username) {
        // Runs on the main thread with the stored or newly fetched name. That name may still be
        // empty if the gateway returned nothing.
        this.dropboxUsernameListener.sendUsername(username);
    }
}
