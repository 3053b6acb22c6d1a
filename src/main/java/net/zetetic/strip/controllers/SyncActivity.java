/*
 * Sync settings screen built on MainActivity's hooks. It supplies its own title and a SyncDisplay
 * as the default fragment, and it shows a dialog when Google Play services are missing. When the
 * accounts permission is granted, it asks that SyncDisplay to show its account selector. On every
 * resume, if the cloud account service holds a magic link, it pushes a CloudMagicLinkScreen unless
 * one is already first in the fragment list.
 */
package net.zetetic.strip.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.FragmentNavigator;
import net.zetetic.strip.controllers.fragments.SyncDisplay;
import net.zetetic.strip.controllers.fragments.onboarding.CloudMagicLinkScreen;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.LocalSettingsRepository;

public class SyncActivity extends MainActivity {

    /**
     * Dialog id answered by onCreateDialog; any other id goes to the superclass.
     */
    public static final int GOOGLE_PLAY_NOT_FOUND = 102;

    /**
     * Request code that onRequestPermissionsResult matches before showing the account selector.
     */
    public static final int CODEBOOK_REQUEST_GET_ACCOUNTS = 104;

    /**
     * Created lazily by getDefaultFragmentToLoad and reused, so the permission callback reaches
     * the instance handed out there.
     */
    SyncDisplay fragment;

    private String TAG = getClass().getSimpleName();

    final LocalSettingsRepository settingsRepository = new LocalSettingsRepository();

    @Override
    protected String getActivityTitle() {
        return CodebookApplication.getInstance().getString(R.string.google_account_configuration);
    }

    @Override
    protected Fragment getDefaultFragmentToLoad() {
        if(fragment == null) {
            fragment = new SyncDisplay();
        }
        return fragment;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == GOOGLE_PLAY_NOT_FOUND) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.google_play_services_missing);
            builder.setIcon(R.drawable.ic_alert_white_24px);
            builder.setMessage(R.string.google_sync_warning);
            builder.setPositiveButton(R.string.title_okay, null);
            // The null positive listener makes the OK button simply dismiss the dialog.
            return builder.create();
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == CODEBOOK_REQUEST_GET_ACCOUNTS) {
            // An empty grantResults array means the request was cancelled, so the selector is
            // shown only on an explicit grant of the first permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(this.fragment != null) {
                    this.fragment.displayAccountSelector();
                }
            }
        }
        // Called for every request code so the parent activity can handle its own.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if(CodebookApplication.getInstance().getCloudAccountService().getMagicLink() != null) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            // Only the first fragment in the manager's list is checked.
            Fragment currentFragment = fragments.get(0);
            // The class comparison is exact, so only CloudMagicLinkScreen itself counts as already
            // shown.
            if(currentFragment.getClass() != CloudMagicLinkScreen.class) {
                FragmentNavigator.getInstance().pushFragment(getSupportFragmentManager(), new CloudMagicLinkScreen());
            }
        }
    }
}
