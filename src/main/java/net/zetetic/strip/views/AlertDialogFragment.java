/*
 * Shows an alert dialog whose content is supplied by caller callbacks. A newInstance overload
 * captures the host activity and the callbacks, and show() adds the fragment to that activity's
 * support fragment manager under the tag "alert". onCreateDialog then builds a themed Material
 * dialog and passes the builder to the configure callback. When the dialog appears, it turns off
 * all-caps on its buttons and hands the dialog to the optional customize callback.
 */
package net.zetetic.strip.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.zetetic.strip.R;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Used only by show() to reach a fragment manager; for the Fragment overloads it is the
     * parent's activity at the time newInstance is called.
     */
    private final FragmentActivity fragmentActivity;
    /**
     * Called without a null check in onCreateDialog, so every factory call must pass a non-null
     * callback.
     */
    private final Consumer<AlertDialog.Builder> configureAlertDialog;
    /**
     * Receives the built dialog rather than the builder, after button styling; it is null when a
     * two-argument overload is used.
     */
    private final Consumer<AlertDialog> customizeDialogBuilder;

    /**
     * getActivity() is read here, so the parent fragment must already be attached. Otherwise
     * show has no activity to show the dialog in.
     */
    private AlertDialogFragment(Fragment parent, Consumer<AlertDialog.Builder> configureAlertDialog, Consumer<AlertDialog> customizeDialogBuilder) {
        this(parent.getActivity(), configureAlertDialog, customizeDialogBuilder);
    }

    private AlertDialogFragment(FragmentActivity fragmentActivity, Consumer<AlertDialog.Builder> configureAlertDialog, Consumer<AlertDialog> customizeDialogBuilder) {
        this.fragmentActivity = fragmentActivity;
        this.configureAlertDialog = configureAlertDialog;
        this.customizeDialogBuilder = customizeDialogBuilder;
    }

    public static AlertDialogFragment newInstance(Fragment parent, Consumer<AlertDialog.Builder> configureAlertDialog) {
        return new AlertDialogFragment(parent, configureAlertDialog, null);
    }

    public static AlertDialogFragment newInstance(Fragment parent, Consumer<AlertDialog.Builder> configureAlertDialog, Consumer<AlertDialog> customizeDialogBuilder) {
        return new AlertDialogFragment(parent, configureAlertDialog, customizeDialogBuilder);
    }

    public static AlertDialogFragment newInstance(FragmentActivity fragmentActivity, Consumer<AlertDialog.Builder> configureAlertDialog) {
        return new AlertDialogFragment(fragmentActivity, configureAlertDialog, null);
    }

    public static AlertDialogFragment newInstance(FragmentActivity fragmentActivity, Consumer<AlertDialog.Builder> configureAlertDialog, Consumer<AlertDialog> customizeDialogBuilder) {
        return new AlertDialogFragment(fragmentActivity, configureAlertDialog, customizeDialogBuilder);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        setRetainInstance(true);

        // The retained fragment outlives a re-created activity, so the dialog is built with the
        // activity it is attached to now, not the one it was shown from.
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme);
        // The callback sets title, message and buttons on the builder before create() freezes them
        // into the dialog.
        this.configureAlertDialog.accept(builder);

        // Create the AlertDialog object and return it
        AlertDialog materialAlertDialog = builder.create();
        // Runs each time the dialog is shown, so the caps setting and the customize callback apply
        // after every show.
        materialAlertDialog.setOnShowListener(d -> {
            int[] buttonTypes = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for(int buttonType: buttonTypes) {
                // A button the builder never configured can be null here, which is why each one is
                // checked.
                TextView button = ((AlertDialog) d).getButton(buttonType);
                if(button != null) {
                    button.setAllCaps(false);
                }
            }
            if(this.customizeDialogBuilder != null) {
                this.customizeDialogBuilder.accept((AlertDialog) d);
            }
        });

        return materialAlertDialog;
    }

    public void show() {
        // fragmentActivity must be non-null, or this throws before anything is shown.
        this.show(fragmentActivity.getSupportFragmentManager(),"alert");
    }
}
