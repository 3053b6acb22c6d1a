/*
 * Static helpers for an Activity. One hides the soft keyboard, and one sets the task description
 * shown in the recent-apps list: a combined title, the app icon rendered to a bitmap, and the
 * primary color. That second helper logs failures rather than throwing them.
 */
package net.zetetic.strip.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import net.zetetic.strip.R;

import timber.log.Timber;

public class ActivityExtensions {
    /**
     * Dismiss the soft keyboard if present.
     *
     * @param activity Activity whose currently focused view holds the keyboard
     */
    public static void dismissKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the input method is taking text and some view has
        // focus, because that view supplies the window token.
        if (imm.isAcceptingText() && activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Set the title which is displayed in Recently used apps
     *
     * @param title The title to set
     */
    public static void setDisplayTitle(Activity activity, String title) {
        try {
            String applicationName = CodebookApplication.getInstance().getString(R.string.application_name);
            // For a title of "Notes", the text is the application name, then " - ", then "Notes".
            String fullTitle = String.format("%s - %s", applicationName, title);
            int colorId = ContextCompat.getColor(CodebookApplication.getInstance(), R.color.colorPrimary);
            Drawable icon = activity.getApplicationInfo().loadIcon(activity.getPackageManager());
            // TaskDescription takes a Bitmap rather than a Drawable, so the icon is drawn at its
            // intrinsic size into a new bitmap. The bounds set below make it fill that canvas.
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(fullTitle, bitmap, colorId);
            activity.setTaskDescription(taskDescription);
        } catch (Exception | NoSuchMethodError exception) {
            // NoSuchMethodError is caught as well, so a platform that lacks one of these calls
            // logs the error instead of crashing.
            Timber.tag(ActivityExtensions.class.getSimpleName())
                    .e("Failed to set display title: %s", exception);
        }
    }
}
