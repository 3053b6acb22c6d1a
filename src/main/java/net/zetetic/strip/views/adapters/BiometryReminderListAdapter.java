/*
 * Lists the reminder options from the biometry reminder service and puts a check mark on each one
 * whose interval matches the service's current setting.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.BiometryReminder;
import net.zetetic.strip.services.BiometryReminderService;

public class BiometryReminderListAdapter extends ArrayAdapter<BiometryReminder> {

    public BiometryReminderListAdapter(Context context) {
        // Items come from the service's available reminders at construction time.
        super(context, 0, BiometryReminderService.getInstance().availableReminders());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(view==null) {
            view = LayoutHelper.inflateRow(R.layout.row_biometry_reminder);
        }
        BiometryReminder reminder = this.getItem(position);
        ViewHelper.setText(view, R.id.biometry_reminder_title, reminder.getTitle());

        ImageView checkImageView = view.findViewById(R.id.biometry_reminder_check);
        // Rows whose interval does not match clear both image and background, so a recycled row
        // does not keep an earlier check mark.
        if(reminder.getInterval()== BiometryReminderService.getInstance().getInterval()) {
            checkImageView.setImageResource(R.drawable.ic_check_mark);
        } else {
            checkImageView.setImageDrawable(null);
            checkImageView.setBackground(null);
        }
        view.setBackgroundResource(R.drawable.list_row_background);
        return view;
    }
}
