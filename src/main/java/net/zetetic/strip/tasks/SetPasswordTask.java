/*
 * Stores a new password through AuthenticationService on a background thread, then tells the
 * SetPasswordCompleteListener on the UI thread that it is done.
 */
package net.zetetic.strip.tasks;

import android.os.AsyncTask;

import net.zetetic.strip.services.AuthenticationService;
import net.zetetic.strip.views.listeners.SetPasswordCompleteListener;

public class SetPasswordTask extends AsyncTask<String, Void, Void> {

    private final AuthenticationService authenticationService;
    private final SetPasswordCompleteListener listener;

    public SetPasswordTask(AuthenticationService authenticationService, SetPasswordCompleteListener listener) {
        this.authenticationService = authenticationService;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... passwordArray) {
        // Only the first string is used; execute needs at least one argument.
        String password = passwordArray[0];
        this.authenticationService.setPassword(password);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Called after setPassword returns without throwing. This callback does not report whether
        // the password change succeeded.
        this.listener.passwordSetCompleted();
    }
}
