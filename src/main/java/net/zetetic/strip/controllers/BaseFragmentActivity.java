package net.zetetic.strip.controllers;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import net.zetetic.strip.helpers.CodebookApplication;

import timber.log.Timber;

/**
 * Base of the screens shown once the user has logged in. It holds the lock check: on a resume
 * after the application was sent to the background, the application decides whether login is due
 * ("Lock after" minutes elapsed, or "Lock now" was used). If so, the task is replaced by the login
 * screen, which opens the restoration display class again after a successful login.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {

    protected final String TAG = getClass().getSimpleName();

    /**
     * Set by MainActivity just before it starts another screen picked in the side menu. Cleared
     * when this screen resumes.
     */
    protected boolean menuItemSelected;

    @Override
    protected void onResume() {
        super.onResume();
        menuItemSelected = false;

        final CodebookApplication application = CodebookApplication.getInstance();
        // Only a return from the background is checked: with the timer off shouldDisplayLogin is
        // always true. It also stops the clipboard timer.
        if (application.getSentToBackground()) {
            if (application.shouldDisplayLogin()) {
                displayLogin();
            }
            else {
                // Back within the lock period: the next trip to the background is timed from its
                // own start.
                Timber.tag(TAG).d("Returned within the lock period, login not required");
                application.setSentToBackground(false);
            }
        }
    }

    /**
     * Clearing the task keeps Back on the login screen from returning to this unlocked screen.
     */
    private void displayLogin() {
        Timber.tag(TAG).i("Login required on resume, displaying login screen");
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
