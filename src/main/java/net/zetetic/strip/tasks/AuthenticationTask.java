/*
 * Checks a password against AuthenticationService on a background thread and sends the boolean
 * result to the AuthenticationAware callback on the UI thread.
 */
package net.zetetic.strip.tasks;

import android.os.AsyncTask;

import net.zetetic.strip.services.AuthenticationService;
import net.zetetic.strip.views.listeners.AuthenticationAware;

public class AuthenticationTask extends AsyncTask<String, Void, Boolean> {

    private final AuthenticationService authenticationService;
    private final AuthenticationAware authenticationAware;

    public AuthenticationTask(AuthenticationService authenticationService, AuthenticationAware authenticationAware) {
        this.authenticationService = authenticationService;
        this.authenticationAware = authenticationAware;
    }

    @Override
    protected Boolean doInBackground(String... passwordArray) {
        // Only the first argument is used. execute must receive at least one string, otherwise
        // indexing the empty array throws.
        String password = passwordArray[0];
        return this.authenticationService.authenticate(password);
    }

    @Override
    protected void onPostExecute(Boolean authenticationResult) {
        // AsyncTask calls this on the main thread, so the listener can update views directly.
        this.authenticationAware.sendAuthenticationResults(authenticationResult);
    }
}
