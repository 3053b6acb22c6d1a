/*
 * Builds the settings screen: three styled lists (display options, release notes, external links),
 * a version label, and a subscription that shows a dialog when a password change reports its
 * result. The public integrityCheckListener drives the UI of an integrity check. started saves the
 * activity's requested orientation, locks it and shows a progress dialog. completed, errorOccurred
 * and cancelled each dismiss that dialog, restore the saved orientation, and show an outcome
 * dialog or, for a failed result, push a result fragment. Every outcome except a failed result
 * also queues a named event.
 */
package net.zetetic.strip.controllers.fragments;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.core.generic.AsyncTaskListener;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.FilterEvents;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.helpers.IntegrityCheckResult;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.repositories.DisplayOptionsRepository;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.services.FilteredAction;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.DisplayOption;
import net.zetetic.strip.views.ProgressDialogFragment;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.DisplayOptionsListAdapter;
import net.zetetic.strip.views.listeners.LinkClickedListener;
import net.zetetic.strip.views.listeners.SettingsListener;

public class SettingsDisplay extends ZeteticFragment {

    private final static int DISPLAY_OPTION_LIST_ITEM_ROW_HEIGHT = 40;
    private final DisplayOptionsRepository displayOptionsRepository = new DisplayOptionsRepository();

    /**
     * Requested orientation captured in started() and written back by every outcome handler; it
     * holds 0 until started() runs.
     */
    private int initialOrientation;
    /**
     * Created in started(); completed, cancelled and errorOccurred dismiss it without a null
     * check, so they rely on started() having run first.
     */
    private ProgressDialogFragment integrityCheckProgressDialog;

    @Override
    public void configureInterface() {
        // Captured under a separate name so the password-change lambda below calls back into this
        // fragment.
        SettingsDisplay fragment = this;
        setTitle(R.string.settings_screen_title);
        TextView appVersionTextView = (TextView) findViewById(R.id.version);
        TouchListView displayOptionsList = (TouchListView) findViewById(R.id.preferenceList);
        TouchListView releaseNotesOptionsList = (TouchListView) findViewById(R.id.releaseNotes);
        TouchListView externalLinksList = (TouchListView) findViewById(R.id.externalLinks);
        // A color resource loaded as a drawable with the application's theme; the same divider
        // object and pixel height go to all three lists.
        Drawable divider = ResourcesCompat.getDrawable(this.getResources(), R.color.divider_green, CodebookApplication.getInstance().getTheme());
        Resources r = this.getResources();
        int height = r.getDimensionPixelSize(R.dimen.divider_height);
        displayOptionsList.setDivider(divider);
        displayOptionsList.setDividerHeight(height);
        externalLinksList.setDivider(divider);
        externalLinksList.setDividerHeight(height);
        releaseNotesOptionsList.setDivider(divider);
        releaseNotesOptionsList.setDividerHeight(height);

        // Fills the version label from a format string with the application's version, through
        // ViewHelper.setTextWhenBlank.
        ViewHelper.setTextWhenBlank(appVersionTextView, String.format(getString(R.string.version_label), CodebookApplication.getInstance().getVersion()));
        List<DisplayOption> displayOptions = displayOptionsRepository.getDisplayOptions();
        DisplayOptionsListAdapter displayOptionsListAdapter = new DisplayOptionsListAdapter(CodebookApplication.getInstance(), displayOptions);
        displayOptionsList.setAdapter(displayOptionsListAdapter);
        // Display options and release notes share SettingsListener for taps, while external links
        // use LinkClickedListener.
        displayOptionsList.setOnItemClickListener(new SettingsListener(this));
        displayOptionsList.setListViewHeight();

        // The release notes come back as an array, which Arrays.asList wraps as a fixed-size list
        // backed by that array for the adapter.
        DisplayOptionsListAdapter adapterReleaseNotes = new DisplayOptionsListAdapter(CodebookApplication.getInstance(), Arrays.asList(displayOptionsRepository.getReleaseNotes()));
        releaseNotesOptionsList.setAdapter(adapterReleaseNotes);
        releaseNotesOptionsList.setOnItemClickListener(new SettingsListener(this));
        releaseNotesOptionsList.setListViewHeight();

        List<DisplayOption> externalLinks = displayOptionsRepository.getExternalLinkDisplayOptions();
        DisplayOptionsListAdapter externalLinkListAdapter = new DisplayOptionsListAdapter(CodebookApplication.getInstance(), externalLinks);
        externalLinksList.setAdapter(externalLinkListAdapter);
        externalLinksList.setOnItemClickListener(new LinkClickedListener(this));
        externalLinksList.setListViewHeight();


        // Only events from ChangePasswordEditor reach this action; the first argument is unboxed
        // as a Boolean, so a missing, null or non-Boolean first argument throws instead of showing
        // a dialog.
        FilteredAction subscription = FilterEvents.from(ChangePasswordEditor.class).thenInvoke((args) -> {
            boolean success = (Boolean)args[0];
            fragment.displayChangePasswordStatus(success);
        });
        // Registered under the passwordChanged event name on every run of configureInterface.
        EventService.getInstance().registerForEvent("passwordChanged", subscription);
    }

    private static void onSuccessClick(DialogInterface dialog, int which){

    }

    /**
     * Fills a builder for the success outcome; passed to AlertDialogFragment.newInstance as the
     * builder callback.
     */
    private static void showSuccessDialog(AlertDialog.Builder alertBuilder) {
        alertBuilder.setTitle(R.string.integrity_check_success_title);
        alertBuilder.setMessage(R.string.integrity_check_success_message);
        alertBuilder.setIcon(R.drawable.information);
        alertBuilder.setPositiveButton(R.string.ok_button,
                (dialog, which) -> onSuccessClick(dialog, which));
    }

    private static void onCancelledClick(DialogInterface dialog, int which){

    }

    /**
     * The cancelled outcome reuses the failure title and pairs it with a cancellation message.
     */
    private static void showCancelledDialog(AlertDialog.Builder alertBuilder) {
        alertBuilder.setTitle(R.string.integrity_check_failure_title);
        alertBuilder.setMessage(R.string.integrity_check_cancelled_message);
        alertBuilder.setIcon(R.drawable.information);
        alertBuilder.setPositiveButton(R.string.ok_button,
                (dialog, which) -> onCancelledClick(dialog, which));
    }

    private static void onErrorClick(DialogInterface dialog, int which) {

    }

    /**
     * The dialog body is the exception's own message, so its wording comes from whatever threw it.
     */
    private static void showErrorDialog(Exception exception, AlertDialog.Builder alertBuilder) {
        alertBuilder.setTitle(R.string.integrity_check_failure_title);
        alertBuilder.setMessage(exception.getMessage());
        alertBuilder.setIcon(R.drawable.information);
        alertBuilder.setPositiveButton(R.string.ok_button,
                (dialog, which) -> onErrorClick(dialog, which));
    }

    /**
     * Unlike the completed path, this shows its dialog before restoring orientation and always
     * queues IntegrityCheckCancelled; the result argument is not read.
     */
    private void onIntegrityCancelled(IntegrityCheckResult result) {
        integrityCheckProgressDialog.dismiss();
        AlertDialogFragment cancelledAlert = AlertDialogFragment.newInstance(this, SettingsDisplay::showCancelledDialog);
        cancelledAlert.show();
        this.getActivity().setRequestedOrientation(initialOrientation);
        queueEvent("IntegrityCheckCancelled");
    }

    /**
     * Both branches restore the orientation; only the success branch queues an event. A failed
     * result is handed to IntegrityCheckResultFragment instead of the success dialog.
     */
    private void onIntegrityCompleted(IntegrityCheckResult result) {
        integrityCheckProgressDialog.dismiss();
        if(result.success()) {
            AlertDialogFragment successDialog = AlertDialogFragment.newInstance(this, SettingsDisplay::showSuccessDialog);
            successDialog.show();
            this.getActivity().setRequestedOrientation(initialOrientation);
            queueEvent("IntegrityCheckSucceeded");
        }else{
            this.getActivity().setRequestedOrientation(initialOrientation);
            IntegrityCheckResultFragment integrityCheckResultFragment = IntegrityCheckResultFragment.newInstance(result);
            pushFragment(integrityCheckResultFragment);
        }
    }

    /**
     * Bridges the async integrity check back into the fragment; each callback goes through
     * SettingsDisplay.this to reach fragment state.
     */
    public final AsyncTaskListener<IntegrityCheckResult> integrityCheckListener = new AsyncTaskListener<IntegrityCheckResult>() {
        @Override
        public void completed(IntegrityCheckResult value) {
            SettingsDisplay.this.onIntegrityCompleted(value);
        }

        @Override
        public void errorOccurred(Exception exception) {
            SettingsDisplay.this.integrityCheckProgressDialog.dismiss();
            // The lambda captures the exception so the deferred builder callback can read its
            // message.
            AlertDialogFragment errorDialog = AlertDialogFragment.newInstance(SettingsDisplay.this, (d1) -> showErrorDialog(exception, d1) );
            errorDialog.show();
            SettingsDisplay.this.getActivity().setRequestedOrientation(SettingsDisplay.this.initialOrientation);
            SettingsDisplay.this.queueEvent("IntegrityCheckFailed");
        }

        @Override
        public void cancelled(IntegrityCheckResult value) {
            SettingsDisplay.this.onIntegrityCancelled(value);
        }

        @Override
        public void started() {
            // Saved before locking so every outcome can put the original request back; for
            // example, a screen requested as sensor-driven goes to NOSENSOR for the check and back
            // to sensor-driven afterwards.
            SettingsDisplay.this.initialOrientation = SettingsDisplay.this.getActivity().getRequestedOrientation();
            SettingsDisplay.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            SettingsDisplay.this.queueEvent("IntegrityCheckStarted");
            // The dialog reference is kept in a field because the outcome callbacks arrive later
            // and must dismiss it.
            SettingsDisplay.this.integrityCheckProgressDialog = ProgressDialogFragment.newInstance(SettingsDisplay.this, SettingsDisplay.this.getString(R.string.integrity_check_progress_message));
            SettingsDisplay.this.integrityCheckProgressDialog.show();
        }
    };

    private void setApplicationIcon() {
        ImageView imageView = (ImageView) this.findViewById(R.id.image);
        imageView.setImageBitmap(ImageResource.getBitmapFrom( R.mipmap.application_icon ) );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_display, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu, menu);
    }

    /**
     * Wraps buildChangePasswordStatusDialog in a builder callback so the status delivered by the
     * event is carried into the dialog.
     */
    private void displayChangePasswordStatus(boolean status){
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance
                (this, alertBuilder -> SettingsDisplay.this.buildChangePasswordStatusDialog(status, alertBuilder));
        alertDialogFragment.show();
    }

    private void buildChangePasswordStatusDialog(boolean status, AlertDialog.Builder alertBuilder) {
        // status selects both title and message: true gives the success pair, false the failure
        // pair, and either message has the app name formatted into it.
        alertBuilder.setTitle(getString(status ? R.string.password_change_success_title : R.string.password_change_failure_title));
        alertBuilder.setIcon(R.drawable.information);
        String appName = CodebookApplication.getInstance().getString(R.string.app_name);
        alertBuilder.setMessage(status ? String.format(getString(R.string.password_change_success_message), appName) : String.format(getString(R.string.password_change_failure_message), appName));
        // A null listener on the OK button means the button only closes the dialog.
        alertBuilder.setPositiveButton(R.string.ok, null);
    }
}
