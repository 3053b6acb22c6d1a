/*
 * Lists lock periods, each row showing the number, a text name from
 * StringHelper.convertMinutesToString and a check mark on the period equal to the value given at
 * construction. Rows are recycled, so every field, including the check, is set again on each call.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.helpers.ViewHelper;

public class LockPeriodListAdapter extends ArrayAdapter<Integer> {
    private final List<Integer> periods;
    /**
     * Final, so moving the check to another period takes a new adapter.
     */
    private final int currentValue;

    public LockPeriodListAdapter(Context c, List<Integer> periods, int currentValue) {
        super(c, 0, periods);
        this.periods = periods;
        this.currentValue = currentValue;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            row = LayoutHelper.inflateRow(R.layout.row_lock_time_period);
        }

        // Read back from the superclass, which holds the periods list passed in.
        int period = this.getItem(position);
        String periodName = StringHelper.convertMinutesToString(period);
        ViewHelper.setText(row, R.id.lock_time_period_number, String.valueOf(period));
        ViewHelper.setText(row, R.id.lock_time_period_name, periodName);
        ImageView check = ((ImageView) row.findViewById(R.id.lock_time_period_check));

        // Only the period equal to currentValue gets the check image. The others have their
        // image and background cleared.
        if (period != currentValue) {
            // Both must be cleared because a recycled row may still carry the check from the
            // period it showed before.
            check.setBackground(null);
            check.setImageDrawable(null);
        } else {
            check.setImageResource(R.drawable.ic_check);
        }

        row.setBackgroundResource(R.drawable.database_page);
        return row;
    }
}
