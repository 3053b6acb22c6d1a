/*
 * Inflates a layout resource into a parentless View, using the application context by default;
 * with no root, the layout's root layout params are ignored.
 */
package net.zetetic.strip.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class LayoutHelper {

    public static View inflateRow(int id) {
        return LayoutHelper.inflateRow(CodebookApplication.getInstance(), id);
    }

    public static View inflateRow(Context context, int id) {
        return ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(id, null);
    }
}
