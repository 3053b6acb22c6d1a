/*
 * Runs the first-run setup flow. It applies the app theme, colors the action bar, inflates a
 * layout with a main_content container and pushes a CloudWelcomeScreen there through the shared
 * FragmentNavigator. The push happens only when the fragment back stack is empty, so a recreated
 * activity that already holds fragments does not get a second welcome screen.
 */
package net.zetetic.strip.controllers;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.FragmentNavigator;
import net.zetetic.strip.controllers.fragments.onboarding.CloudWelcomeScreen;
import net.zetetic.strip.helpers.CodebookApplication;

public class SetupWizardActivity extends AppCompatActivity {

    private CloudWelcomeScreen welcomeFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window and action bar are
        // built.
        setTheme(R.style.CodebookMaterial);
        super.onCreate(savedInstanceState);
        int color = CodebookApplication.getInstance().getResources().getColor(R.color.colorPrimary);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));

        setContentView(R.layout.setup_wizard_activity);

        if(this.welcomeFragment == null) {
            welcomeFragment = new CloudWelcomeScreen();
            // Passes the launching intent's extras on to the welcome screen as its arguments.
            welcomeFragment.setArguments(getIntent().getExtras());
        }

        // The navigator is a shared instance, so its target container must be set here before any
        // push.
        FragmentNavigator.getInstance().setCurrentContainerId(R.id.main_content);
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            FragmentNavigator.getInstance().pushFragment(getSupportFragmentManager(), welcomeFragment);
        }
    }

}
