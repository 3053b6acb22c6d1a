package net.zetetic.strip.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field used for the password entries. It adds nothing to AppCompatEditText.
 */
public class ZeteticEditText extends AppCompatEditText {

    public ZeteticEditText(Context context) {
        super(context);
    }

    public ZeteticEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZeteticEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
