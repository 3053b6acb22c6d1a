package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import intents.NewIntentHandler;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Later runs, once the master password is set: the launcher checks the password and opens the
 * main screen, or the screen the intent or the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final CodebookApplication application = CodebookApplication.getInstance();

    @Before
    public void setPassword() {
        Launcher.createPassword(Launcher.start());
    }

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void rightPasswordOpensTheMainScreen() {
        LoginActivity login = Launcher.start();
        assertEquals(application.getString(R.string.enter_password), ((TextView) login.findViewById(R.id.instructions)).getText().toString());

        Intent started = Launcher.logIn(login, Launcher.PASSWORD);
        assertEquals(CategoriesActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
        LoginActivity login = Launcher.start();

        assertNull(Launcher.logIn(login, "not the password"));
        assertEquals(application.getString(R.string.authentication_failed_error), ((TextView) login.findViewById(R.id.password_error_message)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginOpensTheScreenTheIntentOrTheAppAsksFor() {
        // A screen of this app passed in Intent.EXTRA_INTENT.
        Intent search = new Intent().setClassName(application, SearchActivity.class.getName());
        assertEquals(SearchActivity.class.getName(), logInWith(search));

        // One that opens no screen of this app is not followed.
        Intent elsewhere = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
        assertEquals(CategoriesActivity.class.getName(), logInWith(elsewhere));

        // The screen shown when the app was left.
        application.setCurrentDisplayClass(RecentsActivity.class);
        assertEquals(RecentsActivity.class.getName(), logInWith(null));

        // A sign-in link waiting for the sync screen.
        NewIntentHandler.handle(new Intent(Intent.ACTION_VIEW, Uri.parse("codebook://magic-link?token=abc")));
        assertEquals(SyncActivity.class.getName(), logInWith(null));
    }

    private static String logInWith(Intent extra) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extra != null) {
            launch.putExtra(Intent.EXTRA_INTENT, extra);
        }
        return Launcher.logIn(Launcher.start(launch), Launcher.PASSWORD).getComponent().getClassName();
    }
}
