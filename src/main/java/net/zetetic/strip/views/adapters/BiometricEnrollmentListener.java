/*
 * Reacts to the outcome of the biometric prompt that starts when the user turns biometric login on
 * in the preferences list. On success it encrypts the cached master password with the cipher the
 * prompt unlocked. It then shows a confirmation dialog whose dismiss button rebuilds the
 * preferences screen. On failure, error or dismissal it turns the switch back off, reports that
 * off state through the adapter's preference listener using the row's key texts, and rebuilds the
 * screen. It reaches the activity, fragment, log tag and listener only through the adapter's
 * package-private accessors.
 */
package net.zetetic.strip.views.adapters;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.security.BiometricAuthenticationListener;
import net.zetetic.strip.security.BiometricCryptoManager;
import net.zetetic.strip.views.AlertDialogFragment;

import timber.log.Timber;

class BiometricEnrollmentListener implements BiometricAuthenticationListener {
    /**
     * The row's views are captured when enrollment starts; the two key texts name the preference
     * that each outcome reports back.
     */
    final TouchIDPreferencesAdapter adapter;
    final SwitchCompat toggle;
    final TextView sectionKeyText;
    final TextView titleKeyText;

    BiometricEnrollmentListener(
            final TouchIDPreferencesAdapter adapter,
            final SwitchCompat toggle,
            final TextView sectionKeyText,
            final TextView titleKeyText
    ) {
        this.adapter = adapter;
        this.toggle = toggle;
        this.sectionKeyText = sectionKeyText;
        this.titleKeyText = titleKeyText;
    }

    @Override
    public void success(
        final BiometricCryptoManager cryptoManager,
        final BiometricPrompt.CryptoObject cryptoObject
    ) {
        Timber.tag(adapter.getTag()).i("Biometric authentication success");
        String masterPassword = CodebookApplication.getInstance().getCachedPassword();
        // The cipher comes from the CryptoObject the prompt authenticated, so this encryption runs
        // only after a successful prompt.
        cryptoManager.encrypt(masterPassword, cryptoObject.getCipher());

        // The builder callback fills in the dialog's contents, and the second callback takes the
        // built AlertDialog, because the positive button exists only once the dialog is created.
        AlertDialogFragment alert = AlertDialogFragment
                .newInstance(adapter.getFragment(), this::configureDialogBuilder, BiometricEnrollmentListener::tintPositiveButton);

        alert.show();
    }

    private void dismissAndReconfigure(DialogInterface dialog, int which) {
        // The screen is rebuilt before the dialog closes, so it already shows the new biometric
        // state when the user returns to it.
        adapter.getFragment().configureInterface();
        dialog.dismiss();
    }

    private void configureDialogBuilder(AlertDialog.Builder builderArg) {
        builderArg.setIcon(R.drawable.baseline_check_24);
        builderArg.setTitle(CodebookApplication.getInstance().getString(R.string.label_success));
        builderArg.setMessage(CodebookApplication.getInstance().getString(R.string.success_enabling_biometrics));
        builderArg.setPositiveButton(R.string.action_dismiss, (dialogArg, which) -> dismissAndReconfigure(dialogArg, which));
        // Because the dialog cannot be cancelled, the dismiss button is the only way to close it,
        // and configureInterface always runs.
        builderArg.setCancelable(false);
    }

    private static void tintPositiveButton(AlertDialog dialog) {
        int color = ContextCompat.getColor(CodebookApplication.getInstance(), R.color.colorLabelCancel);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
    }

    @Override
    public void failure() {
        Timber.tag(adapter.getTag()).i("Biometric authentication failure");
        // The prompt stays up after a failed try, holding the cipher of the key removed below; it is
        // ended (its outcome to a callback of its own), so the switch turned on again prompts anew.
        new BiometricPrompt(adapter.getActivity(), new BiometricPrompt.AuthenticationCallback() {}).cancelAuthentication();
        // If the switch is still on, this change fires the adapter's checked-change listener,
        // which removes the biometric key, rebuilds the screen and reports false before the
        // explicit report below.
        toggle.setChecked(false);
        adapter.getPreferenceChangeListener().preferenceSelected(
            sectionKeyText.getText().toString(),
            titleKeyText.getText().toString(),
            toggle.isChecked()
        );
        adapter.getFragment().configureInterface();
    }

    @Override
    public void error(final int code, final CharSequence message) {
        Timber.tag(adapter.getTag()).i("Biometric authentication error");
        toggle.setChecked(false);
        adapter.getPreferenceChangeListener().preferenceSelected(
            sectionKeyText.getText().toString(),
            titleKeyText.getText().toString(),
            toggle.isChecked()
        );
        adapter.getFragment().configureInterface();

        // A cancel by the user still resets the switch above, but shows no message.
        if(code == BiometricPrompt.ERROR_USER_CANCELED) {
            // user cancelled - ignore
            return;
        }

        // The error message is displayed against the activity's root content view.
        View v = adapter.getActivity().findViewById(android.R.id.content);
        CodebookApplication.getInstance().displayBiometricAuthenticationError(v, message.toString());
    }

    @Override
    public void dismissed() {
        Timber.tag(adapter.getTag()).i("Biometric authentication dismissed");
        toggle.setChecked(false);
        adapter.getPreferenceChangeListener().preferenceSelected(
            sectionKeyText.getText().toString(),
            titleKeyText.getText().toString(),
            toggle.isChecked()
        );
        adapter.getFragment().configureInterface();
    }

    /**
     * Nothing happens here when the key is invalidated during enrollment.
     */
    @Override
    public void keystorePermanentlyInvalidated() {
    }
}
