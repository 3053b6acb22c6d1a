/*
 * Binds the rows of the biometric section of the preferences screen and chooses each row's
 * behaviour by its TitleKey. The "Enable fingerprint authentication" row drives a switch: turning
 * it on starts a prompt handled by BiometricEnrollmentListener, and turning it off removes the
 * biometric key. The "Retrieve password" row authenticates and then shows the decrypted master
 * password in a dialog. After a failed try that row is dimmed and disabled, and a CountDownTimer
 * clears the stored lockout flag and redraws the list once the stored lockout time is reached. The
 * "Password reminder" row is inflated from a separate layout and shows the reminder's title.
 */
package net.zetetic.strip.views.adapters;

import android.content.DialogInterface;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.PreferencesScreen;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.BiometryReminder;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.models.VisualPreferenceItem;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.security.BiometricAuthenticationListener;
import net.zetetic.strip.security.BiometricAuthorizer;
import net.zetetic.strip.security.BiometricCryptoManager;
import net.zetetic.strip.security.BiometricService;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.listeners.PreferenceSelectedAware;

import timber.log.Timber;

public class TouchIDPreferencesAdapter extends ArrayAdapter<VisualPreferenceItem> {
    /**
     * The tag is taken from the runtime class name and is shared with BiometricEnrollmentListener
     * through getTag for logging.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * This is the same list handed to the superclass; getView reads from it by position, so it
     * must stay in step with the adapter's items.
     */
    private final List<VisualPreferenceItem> preferences;
    private final PreferenceSelectedAware preferenceChangeListener;

    private final FragmentActivity activity;
    private final PreferencesScreen fragment;

    /**
     * Read for the lockout flag and lockout time, and written when a lockout ends.
     */
    private final LocalSettingsRepository localSettings = new LocalSettingsRepository();
    private final BiometricService biometricService;

    /**
     * Alpha for a locked-out row; the failure path dims the row with the same value written as a
     * literal.
     */
    private final float disabledAlpha = 0.4f;

    public TouchIDPreferencesAdapter(
            CodebookApplication context,
            List<VisualPreferenceItem> preferences,
            PreferencesScreen fragment,
            PreferenceSelectedAware preferenceChangeListener,
            FragmentActivity activity,
            BiometricService biometricService) {
        super(context, 0, preferences);

        this.preferences = preferences;
        this.fragment = fragment;
        this.preferenceChangeListener = preferenceChangeListener;
        this.activity = activity;
        this.biometricService = biometricService;
    }

    // Accessors used by BiometricEnrollmentListener
    String getTag() {
        return TAG;
    }

    FragmentActivity getActivity() {
        return activity;
    }

    PreferencesScreen getFragment() {
        return fragment;
    }

    PreferenceSelectedAware getPreferenceChangeListener() {
        return preferenceChangeListener;
    }

    /**
     * Holds the looked-up views of one inflated row, stored as that row's tag so a recycled row
     * skips findViewById; the key views carry the keys passed to preferenceSelected.
     */
    static class ViewHolder {
        TextView sectionView;
        TextView titleView;
        SwitchCompat toggle;
        TextView sectionKeyView;
        TextView titleKeyView;
    }

    /**
     * Turning the switch on only starts the prompt; the result arrives later through the
     * enrollment listener, which may turn the switch back off. Turning it off removes the key and
     * rebuilds the screen at once.
     */
    private void handleUseBiometricAuthentication(boolean enable, final SwitchCompat toggle, final TextView sectionKeyText, final TextView titleKeyText) {
        if (enable) {
            final BiometricEnrollmentListener biometricEnrollmentListener = new BiometricEnrollmentListener(
                    this,
                    toggle,
                    sectionKeyText,
                    titleKeyText
            );
            biometricService.authenticate(activity, biometricEnrollmentListener, BiometricAuthorizer::alertBiometricCredentialUnavailable);
        } else {
            biometricService.removeBiometricKey();
            fragment.configureInterface();
        }
    }

    /**
     * Clears the error lockout and refreshes the list once the lockout time has passed.
     */
    private void monitorLockOut() {
        // The interval is the time from now until the stored lockout time; for example, a lockout
        // ending 30000 ms from now finishes the timer after 30 s. A CountDownTimer with a
        // non-positive interval finishes right away.
        long interval = localSettings.getLockoutTime() - System.currentTimeMillis();

        //count down the remaining lockout time
        new CountDownTimer(interval, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Clearing the flag and then calling notifyDataSetChanged re-runs getView, which
                // takes the enabled branch for the row.
                localSettings.setErrorLockout(false);
                notifyDataSetChanged();
            }
        }.start();
    }

    @NonNull
    @ Override
    public View getView(final int position, View convertView, @NonNull final ViewGroup container) {
        VisualPreference preference = (VisualPreference) getItem(position).getValue();
        ViewHolder holder;

        // A recycled view without a tag, such as one built by the reminder branch below, which
        // never sets one, is inflated again instead of being cast to ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutHelper.inflateRow(container.getContext(), R.layout.preference_with_button);

            holder = new ViewHolder();
            holder.sectionView = (TextView) convertView.findViewById(R.id.select_preference_section_qualifier);
            holder.titleView = (TextView) convertView.findViewById(R.id.select_preference_section_title);
            holder.toggle = (SwitchCompat) convertView.findViewById(R.id.select_preference_section_toggle);
            holder.sectionKeyView = (TextView) convertView.findViewById(R.id.select_preference_section_qualifier_key);
            holder.titleKeyView = (TextView) convertView.findViewById(R.id.select_preference_section_title_key);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The background is reset on every bind because rows are recycled across positions.
        convertView.setBackgroundResource(R.drawable.clickable_item);

        final TouchIDPreferencesAdapter.ViewHolder viewHolder = holder;
        // This reads the same position as preference above, through the list field instead of
        // getItem.
        VisualPreferenceItem visualPreferenceItem = preferences.get(position);
        VisualPreference visualPreference = (VisualPreference) visualPreferenceItem.getValue();

        viewHolder.sectionView.setText(visualPreference.Section);
        viewHolder.titleView.setText(visualPreference.Title);
        viewHolder.sectionKeyView.setText(visualPreference.SectionKey);
        viewHolder.titleKeyView.setText(visualPreference.TitleKey);

        // Each TitleKey matches at most one of the three fixed strings below, so a row takes only
        // that branch.
        if (preference.TitleKey.equals("Enable fingerprint authentication")) {
            holder.toggle.setVisibility(View.VISIBLE);
            convertView.setEnabled(true);
            convertView.setAlpha(1f);
            // Tapping the title flips the switch, which runs the checked-change listener set below
            // when the state changes, and then reports the new state.
            holder.titleView.setOnClickListener(view -> {
                ViewGroup parent = (ViewGroup) view.getParent();

                // The views are found through the tapped view's parent, so they belong to the row
                // that was actually tapped.
                final TextView sectionKeyText = (TextView) parent.findViewById(R.id.select_preference_section_qualifier_key);
                final TextView titleKeyText = (TextView) parent.findViewById(R.id.select_preference_section_title_key);
                final SwitchCompat toggle = (SwitchCompat) parent.findViewById(R.id.select_preference_section_toggle);

                toggle.setChecked(!toggle.isChecked());
                preferenceChangeListener.preferenceSelected(
                    sectionKeyText.getText().toString(),
                    titleKeyText.getText().toString(),
                    toggle.isChecked()
                );
            });

            holder.toggle.setTextAppearance(CodebookApplication.getInstance(), R.style.AppTheme_SwitchToggleButton);
            // The listener is removed before the stored Value is restored, so binding a row never
            // starts enrollment or removes the key.
            holder.toggle.setOnCheckedChangeListener(null);
            holder.toggle.setChecked((boolean) visualPreference.Value);
            // The new state is reported right away, before the prompt's result; if enrollment
            // fails, BiometricEnrollmentListener later reports false.
            holder.toggle.setOnCheckedChangeListener((toggle, enable) -> {
                final ViewGroup parent = (ViewGroup) toggle.getParent();
                final TextView sectionKeyText = (TextView) parent.findViewById(R.id.select_preference_section_qualifier_key);
                final TextView titleKeyText = (TextView) parent.findViewById(R.id.select_preference_section_title_key);

                handleUseBiometricAuthentication(enable, viewHolder.toggle, sectionKeyText, titleKeyText);
                preferenceChangeListener.preferenceSelected(
                    sectionKeyText.getText().toString(),
                    titleKeyText.getText().toString(),
                    enable
                );
            });
        }

        if (preference.TitleKey.equals("Retrieve password")) {
            holder.toggle.setVisibility(View.GONE);
            // While the lockout flag is set, the row is dimmed and disabled and the timer is
            // started; otherwise the row is fully restored, which also undoes the state a recycled
            // locked row had.
            if (localSettings.getErrorLockOut()) {
                convertView.setEnabled(false);
                convertView.setAlpha(disabledAlpha);
                monitorLockOut();
            } else {
                convertView.setEnabled(true);
                convertView.setAlpha(1f);
            }

            holder.titleView.setOnClickListener((View onClickView) -> {
                // A new listener is built on each tap, and its callbacks capture this bind's
                // position and container.
                BiometricAuthenticationListener listener = new BiometricAuthenticationListener() {
                    @Override
                    public void success(final BiometricCryptoManager cryptoManager, final BiometricPrompt.CryptoObject cryptoObject) {
                        AlertDialogFragment alert = AlertDialogFragment.newInstance(
                                fragment,
                                (AlertDialog.Builder builderArg) -> configureDialog(cryptoManager, cryptoObject, builderArg),
                                (AlertDialog dialogArg) -> tintButtons(dialogArg));
                        alert.show();
                    }

                    @Override
                    public void failure() {
                        Timber.tag(TAG).i("Failed to authenticate via fingerprint");
                        // getChildAt indexes the container's current child views, and the null
                        // check covers an index with no child.
                        final View v = container.getChildAt(position);

                        if (v != null) {
                            v.setEnabled(false);
                            v.setAlpha(0.4f);
                        }

                        // Starts the timer that clears the lockout flag and refreshes the list
                        // when the stored lockout time is reached.
                        monitorLockOut();
                    }

                    @Override
                    public void error(final int code, final CharSequence message) {
                        // A cancel by the user shows nothing; any other error is displayed on the
                        // content view.
                        if(code == BiometricPrompt.ERROR_USER_CANCELED) {
                            // user cancelled - ignore
                            return;
                        }

                        View v = activity.findViewById(android.R.id.content);
                        CodebookApplication.getInstance().displayBiometricAuthenticationError(v, message.toString());
                    }

                    @Override
                    public void keystorePermanentlyInvalidated() {
                    }

                    private void configureDialog(
                        final BiometricCryptoManager cryptoManager,
                        final BiometricPrompt.CryptoObject cryptoObject,
                        final AlertDialog.Builder builderArg
                    ) {
                        builderArg.setTitle(R.string.title_master_password);
                        // On API 23 and later, the stored "MASTER_PASS" data is decrypted with the
                        // authenticated cipher and shown as the message; on older versions a fixed
                        // notice is shown instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String encryptedMasterPassword = new LocalSettingsRepository().getEncryptedData("MASTER_PASS");
                            builderArg.setMessage(cryptoManager.decrypt(encryptedMasterPassword, cryptoObject.getCipher()));
                        } else {
                            builderArg.setMessage("Biometric authentication is unavailable.");
                        }

                        builderArg.setNegativeButton(R.string.label_dismiss, (dialogArg, which) -> dismissDialog(dialogArg, which));
                        // Copy places the application's cached password on the clipboard, not the
                        // decrypted text shown in the message.
                        builderArg.setPositiveButton(R.string.action_copy, (DialogInterface dialogArg, int which) -> copyPasswordAndDismiss(dialogArg, which));
                        // Because the dialog cannot be cancelled, it closes only through Dismiss
                        // or Copy.
                        builderArg.setCancelable(false);
                    }

                    // Runs on the built dialog, when its buttons exist; Copy is tinted blue and
                    // Dismiss gets the cancel colour.
                    private void tintButtons(AlertDialog dialogArg) {
                        int cancelColor = ContextCompat.getColor(CodebookApplication.getInstance(), R.color.colorLabelCancel);
                        int copyColor = ContextCompat.getColor(CodebookApplication.getInstance(), R.color.blue);
                        dialogArg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(copyColor);
                        dialogArg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(cancelColor);
                    }

                    private void dismissDialog(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                    private void copyPasswordAndDismiss(DialogInterface dialog, int which) {
                        CodebookApplication.getInstance().setClipboardText(CodebookApplication.getInstance().getCachedPassword());
                        dialog.dismiss();
                    }

                    @Override
                    public void dismissed() {
                    }
                };

                biometricService.authenticate(activity, listener, BiometricAuthorizer::alertBiometricCredentialUnavailable);
            });
        }

        if (preference.TitleKey.equals("Password reminder")) {
            // convertView is replaced by a fresh row from a different layout that has no
            // ViewHolder tag, so the holder set up above is not used for this row.
            convertView = LayoutHelper.inflateRow(R.layout.preference_item);

            ViewHelper.setText(convertView, R.id.preference_item_section, visualPreference.Section);
            ViewHelper.setText(convertView, R.id.preference_item_title, visualPreference.Title);

            VisualPreference pref = (VisualPreference) preferences.get(position).getValue();
            // The cast needs the stored Value to be a boxed Integer, and the reminder built from
            // it supplies the detail text.
            BiometryReminder reminder = new BiometryReminder((int) pref.Value);

            ViewHelper.setText(convertView, R.id.preference_item_detail, reminder.getTitle());
        }

        return convertView;
    }
}
