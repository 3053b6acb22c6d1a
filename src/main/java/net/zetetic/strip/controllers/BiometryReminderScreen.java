/*
 * Shows the biometric reminder intervals as a list and stores the tapped one as the reminder
 * interval. The adapter supplies one BiometryReminder per row. A tap hands that row's interval to
 * the BiometryReminderService singleton and returns to the previous screen. LoginActivity reads
 * the same service: it offers the biometric prompt only while isReminderDatePassed is false.
 */
package net.zetetic.strip.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.BiometryReminder;
import net.zetetic.strip.services.BiometryReminderService;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.BiometryReminderListAdapter;

public class BiometryReminderScreen extends ZeteticFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.biometry_reminder_screen, container, false);
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.preferenceBiometricsEnabledReminder);

        final TouchListView reminderList = (TouchListView) findViewById(R.id.biometry_reminder_options);

        // The adapter is built from the application context, so it does not hold on to this
        // fragment's activity.
        reminderList.setAdapter(new BiometryReminderListAdapter(CodebookApplication.getInstance()));
        reminderList.setListViewHeight();

        reminderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's item is a BiometryReminder, so the cast holds for any position the
                // adapter returns.
                BiometryReminder reminder = (BiometryReminder) parent.getItemAtPosition(position);
                BiometryReminderService.getInstance().setInterval(reminder.getInterval());
                // Choosing a row also closes the screen, so no separate confirm step is needed.
                popFragment();
            }
        });
    }
}
