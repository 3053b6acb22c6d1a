package net.zetetic.strip.views.listeners;

import android.view.View;
import android.widget.EditText;

import net.zetetic.strip.helpers.CodebookApplication;

/**
 * Toggles a password field between the alphanumeric and the numeric keyboard.
 */
public class ToggleAlphaNumericKeyBoardListener implements View.OnClickListener {

    /**
     * The input type variation for a numeric password.
     */
    private final int TYPE_NUMBER_VARIATION_PASSWORD = 16;

    /**
     * The password field whose keyboard is toggled.
     */
    private final EditText viewToToggle;

    /**
     * Creates an instance of the ToggleAlphaNumericKeyBoardListener listener that toggles the keyboard
     * for the EditText view.
     * @param viewToToggle The EditText view whose keyboard is toggled.
     */
    public ToggleAlphaNumericKeyBoardListener(EditText viewToToggle){
        this.viewToToggle = viewToToggle;
    }

    /**
     * Switches a text password field to a numeric password field and any other field to a text password field.
     * @param view The view being clicked.
     */
    @Override
    public void onClick(View view) {
        int typeClassText = 1;
        int typePasswordAlphaNumeric = 129;
        int typeNumberVariationPassword = 18;
        int inputType = this.viewToToggle.getInputType();
        // Any current input type with the lowest bit set becomes 18, and every other type becomes
        // 129. Example: 129 & 1 = 1 gives 18. 18 & 1 = 0 gives 129. Repeated clicks alternate
        // between the two.
        int displayType = (inputType & typeClassText) > 0 ? typeNumberVariationPassword : typePasswordAlphaNumeric;
        this.viewToToggle.setInputType(displayType);
        // Focus is set again so the keyboard reflects the new input type.
        CodebookApplication.getInstance().setKeyboardFocus(this.viewToToggle);
    }
}
