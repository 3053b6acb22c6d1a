package net.zetetic.strip.helpers;

import android.view.View;
import android.widget.TextView;

public class ViewHelper {

    /**
     * Sets the text of the TextView with the given id inside view. The id must name a TextView
     * there.
     */
    public static void setText(View view, int id, String text) {
        TextView textView = view.findViewById(id);
        textView.setText(text);
    }

    /**
     * Sets the text only while the view shows none (or only spaces), so text already typed or set
     * is kept.
     */
    public static void setTextWhenBlank(TextView textView, String text) {
        if (textView.getText().toString().trim().isEmpty()) {
            textView.setText(text);
        }
    }
}
