package net.zetetic.strip.controllers.fragments.onboarding;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.helpers.CodebookApplication;

/**
 * Shared base for onboarding screens: adds a dismissal menu item, and dismiss marks onboarding as
 * dismissed before leaving through dismissScreen.
 */
public abstract class OnboardingScreen extends ZeteticFragment {

    /**
     * Records the dismissal before leaving, so subclasses overriding dismissScreen keep this step.
     */
    protected void dismiss() {
        CodebookApplication.getInstance().setOnboardingDismissed();
        dismissScreen();
    }

    /**
     * Subclasses override this to change where dismissal goes; by default it returns to the root.
     */
    protected void dismissScreen() {
        popToRoot();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.onboarding_dismissal_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the dismissal item is handled; returning false lets other items be handled
        // elsewhere.
        if(item.getItemId() == R.id.onboarding_dismissal_item) {
            dismiss();
            return true;
        } else {
            return false;
        }
    }
}
