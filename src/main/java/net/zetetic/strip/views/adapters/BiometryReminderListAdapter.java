package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.BiometryReminder;
import net.zetetic.strip.services.BiometryReminderService;

/**
 * Lists the reminders the service offers. The row whose interval equals the service's current
 * interval gets the check image.
 */
public class BiometryReminderListAdapter extends ArrayAdapter<BiometryReminder> {

    public BiometryReminderListAdapter(Context context) {
        super(context, 0, BiometryReminderService.getInstance().availableReminders());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are reused without a holder, so each bind looks the views up again.
        if(view==null) {
            view = LayoutHelper.inflateRow(2131492912);
        }
        BiometryReminder reminder = this.getItem(position);
        ViewHelper.setText(view, 2131296418, reminder.getTitle());

        ImageView checkImageView = view.findViewById(2131296417);
        if(reminder.getInterval()== BiometryReminderService.getInstance().getInterval()) {
            checkImageView.setImageResource(2131231308);
        } else {
            checkImageView.setImageDrawable(null);
            checkImageView.setBackground(null);
        }
        view.setBackgroundResource(2131231195);
        return view;
    }
}
