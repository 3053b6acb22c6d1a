/*
 * A MaterialButton that applies the app's button text colour and accent background when it is
 * built. setEnabled signals the disabled state by halving the alpha and switching to the disabled
 * text colour, then passes the flag on to MaterialButton. Colours come from the application's
 * resources rather than the view's context.
 */
package net.zetetic.strip.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public class StandardButton extends MaterialButton {

    public StandardButton(Context context) {
        super(context);
        initialize();
    }

    public StandardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public StandardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize(){
        setTextColor(CodebookApplication.getInstance().getResources().getColor(R.color.button_text));
        setBackgroundColor(CodebookApplication.getInstance().getResources().getColor(R.color.accent_color));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling restores full opacity and the normal text colour, undoing the look set by an
        // earlier disable.
        if(enabled){
            setAlpha(1f);
            setTextColor(CodebookApplication.getInstance().getResources().getColor(R.color.button_text));
        } else {
            setAlpha(0.5f);
            setTextColor(CodebookApplication.getInstance().getResources().getColor(R.color.disabled_button_text));
        }
        super.setEnabled(enabled);
    }
}
