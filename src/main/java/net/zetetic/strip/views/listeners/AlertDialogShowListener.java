/*
 * Recolors the stored dialog's positive, negative and neutral buttons each time it is shown, using
 * a blue that follows the application's dark-mode setting.
 */
package net.zetetic.strip.views.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public class AlertDialogShowListener implements DialogInterface.OnShowListener {
    private final AlertDialog dialog;

    public AlertDialogShowListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The callback's own dialog argument is not used; buttons come from the dialog given to
        // the constructor, and a button the dialog lacks comes back null and is skipped.
        int[] buttons = new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for(int button: buttons){
            TextView mButton = this.dialog.getButton(button);
            if(mButton != null){
                int colorId = CodebookApplication.getInstance().isDarkMode() ? R.color.app_blue_dark : R.color.app_blue;
                mButton.setTextColor(ContextCompat.getColor(CodebookApplication.getInstance(), colorId));
            }
        }

    }
}
