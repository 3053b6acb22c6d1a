package net.zetetic.strip.views.listeners;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

/**
 * A class for toggling the display of the keyboard to visible and masked input for use with a password
 */
public class ToggleMaskKeyboardListener implements View.OnClickListener {


    /**
     * The visual password field being displayed without text masking.
     */
    private EditText viewToToggle;
    private final List<EditText> viewsToToggle;

    /**
     * The visual password field eye image for toggling masked and unmasked display of the password field.
     */
    private final AppCompatImageView appCompatImageView;

    public ToggleMaskKeyboardListener(
            final EditText viewToToggle,
            final AppCompatImageView appCompatImageView) {
        // Wraps the single field in a one-element list so both constructors share one path.
        this(ObjectLists.asList(viewToToggle), appCompatImageView);
    }

    @Override
    public void onClick(View view) {
        // decide the icon to show
        Drawable image;
        String imageDescription;

        int mask = 0x80; // password variation bit
        int inputType;
        int maskedBit = 0;

        // Each field has its password bit flipped on its own, so fields that start in different
        // states stay different. Example: 129 ^ 0x80 = 1, and 1 | 0x80 = 129.
        for(EditText textView : viewsToToggle) {
            inputType = textView.getInputType();
            maskedBit = inputType & mask;
            inputType = maskedBit > 0 ?
                    inputType ^ mask : // clears the password variation bit
                    inputType | mask; // sets the password variation bit
            textView.setInputType(inputType);
            CodebookApplication.getInstance().setKeyboardFocus(textView);
        }

        // maskedBit holds the state of the last field before its toggle. With an empty list it
        // stays 0, and the visibility-off icon is shown.
        if (maskedBit > 0) {
            image = ResourcesCompat.getDrawable(CodebookApplication.getInstance().getResources(),
                    R.drawable.ic_remove_red_eye_24px,
                    CodebookApplication.getInstance().getTheme());
            imageDescription = view.getContext().getResources().getString(R.string.remove_field_background);
        } else {
            image = ResourcesCompat.getDrawable(CodebookApplication.getInstance().getResources(),
                    R.drawable.ic_visibility_off_24px,
                    CodebookApplication.getInstance().getTheme());
            imageDescription = view.getContext().getResources().getString(R.string.show_password);
        }

        appCompatImageView.setImageDrawable(image);
        appCompatImageView.setContentDescription(imageDescription);
    }

    public ToggleMaskKeyboardListener(
            final List<EditText> viewsToToggle,
            final AppCompatImageView appCompatImageView) {
        this.viewsToToggle = viewsToToggle;
        this.appCompatImageView = appCompatImageView;
    }
}
