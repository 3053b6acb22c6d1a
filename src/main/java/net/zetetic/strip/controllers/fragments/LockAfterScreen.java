/*
 * Lets the user choose after how many minutes the app locks. preselect reads the stored lock-after
 * value and shows the fixed periods 1, 5, 10, 30 and 60, passing the stored value to the adapter.
 * A tap saves the tapped period, closes the screen and queues "LoginSettingsTimerIntervalChanged".
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.LockPeriodListAdapter;

public class LockAfterScreen extends ZeteticFragment {

    private static final int ROW_HEIGHT = 40;
    private final LocalSettingsRepository localSettingsRepository = new LocalSettingsRepository();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lock_after_screen, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_action_bar, menu);
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.timeout_screen_title);

        preselect();
    }

    private void preselect() {

        // getValue is cast to VisualPreference and its Value to Integer below, so the stored
        // preference must hold an integer.
        VisualPreference minutes = (VisualPreference)
                localSettingsRepository
                .getPreferenceInteger(VisualPreference.Sections.Locking,
                    "Locking", VisualPreference.Titles.LockAfter, "Lock after").getValue();

        // Fixed choices in minutes. The stored value is passed to the adapter whether or not it
        // appears here.
        List<Integer> lockPeriods = Arrays.asList(1,5,10,30,60);

        final TouchListView lockPeriodList = (TouchListView) findViewById(R.id.lock_period_options);

        lockPeriodList.setAdapter(new LockPeriodListAdapter(CodebookApplication.getInstance(), lockPeriods, ((Integer) minutes.Value).intValue()));
        lockPeriodList.setListViewHeight();

        lockPeriodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView lockPeriodLabel = (TextView) view.findViewById(R.id.lock_time_period_number);
                // The period is read back from the row's label text rather than from its position,
                // so a row showing 30 stores 30; the text must parse as an integer.
                Integer lockPeriodMinutes = Integer.valueOf(lockPeriodLabel.getText().toString());

                // Written under the same "Locking" and "Lock after" strings used for the read, so
                // the next preselect shows the new choice.
                localSettingsRepository.setPreferenceInteger("Locking", "Lock after", lockPeriodMinutes);
                popFragment();
                // Queued only after the screen has been popped.
                queueEvent("LoginSettingsTimerIntervalChanged");
            }

        });
    }
}
