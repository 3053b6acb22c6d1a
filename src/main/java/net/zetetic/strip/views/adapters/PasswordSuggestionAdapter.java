/*
 * Shows a single row holding a password generated by the host fragment, which both supplies
 * generatePassword and hosts any error dialog. A password is generated each time the row is drawn.
 * The row's regenerate button asks for another and writes it into the sibling text view. A failed
 * generation shows a dialog with the error message and an OK button, and the text is left as it
 * was.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.GeneratePasswordCallback;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.views.AlertDialogFragment;

public class PasswordSuggestionAdapter<T extends Fragment & GeneratePasswordCallback> extends ArrayAdapter<String> {
    private final T fragment;

    public PasswordSuggestionAdapter(final Context context, final T fragment) {
        // The single empty string only makes the adapter report one row; its value is never shown.
        super(context, 0, new String[]{ "" });
        this.fragment = fragment;
    }

    private void displayError(Error error) {
        AlertDialogFragment.newInstance(fragment, (AlertDialog.Builder builder) -> {
            builder.setTitle(R.string.error);
            builder.setMessage(error.getMessage());
            builder.setIcon(R.drawable.ic_error);
            builder.setPositiveButton(R.string.ok, null);
        }).show();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            row = LayoutHelper.inflateRow(R.layout.row_password_suggestion);
        }

        //set regenerate click handler
        ((ImageButton) row.findViewById(R.id.suggested_password_regenerate)).setOnClickListener(view -> {
            // The text view is found through the button's parent when the click happens, so the
            // handler updates whichever row view holds the button.
            ViewGroup vg = (ViewGroup) view.getParent();
            TextView suggestedPassword = vg.findViewById(R.id.suggested_password);
            Either<Error, String> password = fragment.generatePassword();

            if(password.hasValue()) {
                suggestedPassword.setText(password.getValue());
            } else {
                displayError(password.getError());
            }
        });

        TextView passwordText = ((TextView) row.findViewById(R.id.suggested_password));
        passwordText.setTypeface(CodebookApplication.getInstance().getMonospacedFont());

        // Because generation runs inside getView, any redraw of the row replaces the shown
        // password with a new one.
        Either<Error, String> password = fragment.generatePassword();

        if(password.hasValue()) {
            passwordText.setText(password.getValue());
        } else {
            displayError(password.getError());
        }

        return row;
    }
}
