/*
 * Offers a manual sync on first run when a sync key was imported rather than generated and the
 * cloud client is not yet authenticated. isApplicable makes that check, and getFragment builds the
 * confirmation dialog that opens the sync screen. The class implements only the predicate, not
 * Prompt.
 */
package net.zetetic.strip.prompts;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.services.SetupWizardService;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;
import net.zetetic.strip.views.AlertDialogFragment;

public class ManualSyncPrompt implements PromptPredicate{

    private final Fragment fragment;
    private final ApplicationContext application;
    private final SetupWizardService setupWizardService;
    private final CodebookCloudClient client;

    public ManualSyncPrompt(final Fragment fragment,
                            final ApplicationContext application,
                            final SetupWizardService setupWizardService,
                            final CodebookCloudClient client) {
        this.fragment = fragment;
        this.application = application;
        this.setupWizardService = setupWizardService;
        this.client = client;
    }

    public AlertDialogFragment getFragment() {
        // Each call builds a new dialog instance tied to the stored fragment.
        return AlertDialogFragment.newInstance(
                this.fragment,
                builder-> {
                    builder.setTitle(CodebookApplication.getInstance().getString(R.string.sync_with_provider));
                    builder.setIcon(R.drawable.confirmation_dialog_icon);
                    builder.setMessage(R.string.manual_sync_now_prompt);
                    // Both the builder and the created dialog are non-cancelable and ignore
                    // outside touches, so only the two buttons close it.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.sync_title, (btn,value)-> {
                        btn.dismiss();
                        final Intent syncActivityIntent = new Intent(this.application.getApplicationContext(),
                                SyncActivity.class);
                        // NEW_TASK is needed because the activity is started through the
                        // application rather than from an activity. REORDER_TO_FRONT brings an
                        // existing sync screen forward instead of stacking another.
                        syncActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        this.application.startActivity(syncActivityIntent);
                    });
                    builder.setNegativeButton(R.string.cancel, (di,it)-> {
                        di.dismiss();
                    });
                },
                alertDialog-> {
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                }
        );
    }

    @Override
    public boolean isApplicable() {
        boolean result = false;
        // Outside the first run, the result stays false whatever the sync state.
        if (this.application.isFirstTimeRun()) {
            result = !this.setupWizardService.syncKeyGenerated &&
                    this.setupWizardService.syncKeyImported &&
                    !this.client.isAuthenticated();
        }
        return result;
    }
}
