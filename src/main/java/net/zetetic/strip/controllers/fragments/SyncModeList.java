/*
 * Lets the user choose which sync mode the app uses. configureInterface lists only the modes the
 * application reports as supported, in a fixed order, and gives the adapter the currently stored
 * mode. A tap maps the row's visible label back to a mode and stores it. Leaving or entering the
 * CodebookCloud mode posts a service stop or start event on the EventBus. Every tap then pops this
 * fragment off the navigation stack.
 */
package net.zetetic.strip.controllers.fragments;

import org.greenrobot.eventbus.EventBus;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStartServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStopServiceEvent;
import net.zetetic.strip.views.adapters.SyncModeTypeAdapter;

public class SyncModeList extends ZeteticListFragment {

    /**
     * Settings store for the sync mode: configureInterface and onListItemClick both read it, and
     * it is written only when the chosen mode differs from the stored one.
     */
    public final LocalSettingsRepository settingsRepository = new LocalSettingsRepository();

    @Override
    public void configureInterface() {
        // The order of these checks sets the row order; with only Dropbox and WIFI supported, for
        // example, the list has two rows with Dropbox above WIFI.
        List<SyncModeType> modes = new ArrayList<>();
        if (CodebookApplication.getInstance().isCodebookCloudSupported()) {
            modes.add(SyncModeType.CodebookCloud);
        }
        if (CodebookApplication.getInstance().isCloudConnectSupported()) {
            modes.add(SyncModeType.CloudConnect);
        }
        if (CodebookApplication.getInstance().isDropboxSupported()) {
            modes.add(SyncModeType.Dropbox);
        }
        if (CodebookApplication.getInstance().isGooglePlaySupported()) {
            modes.add(SyncModeType.GoogleDrive);
        }
        if (CodebookApplication.getInstance().isLocalWiFiSupported()) {
            modes.add(SyncModeType.WIFI);
        }

        // Passed to the adapter so it can tell which row holds the stored mode.
        SyncModeType type = settingsRepository.getSyncModeType();
        setListAdapter(new SyncModeTypeAdapter(CodebookApplication.getInstance(), modes, type));
        ListView list = getListView();
        // The divider colour is resolved against the application's theme, and its height comes
        // from a dimension resource converted to whole pixels.
        Drawable divider = ResourcesCompat.getDrawable(getResources(), R.color.listSeparator, CodebookApplication.getInstance().getTheme());
        int dividerHeight = getResources().getDimensionPixelSize(R.dimen.listSeparatorHeight);
        list.setDivider(divider);
        list.setDividerHeight(dividerHeight);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_options, menu);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Read before the new choice is stored so the stop event below can be sent for the mode
        // being left.
        SyncModeType type = settingsRepository.getSyncModeType();
        TextView mode = v.findViewById(R.id.mode_display_name);
        SyncModeType selectedType;

        // The choice is decided by the row's displayed label, not by its position, so each label
        // must equal its string resource exactly; a label matching none of the five strings
        // throws.
        String modeString = mode.getText().toString();
        if (modeString.equals(getString(R.string.codebook_cloud))) {
            selectedType = SyncModeType.CodebookCloud;
        } else if(modeString.equals(getString(R.string.cloud_connect))) {
            selectedType = SyncModeType.CloudConnect;
        } else if(modeString.equals(getString(R.string.dropbox))) {
            selectedType = SyncModeType.Dropbox;
        } else if (modeString.equals(getString(R.string.wifi))) {
            selectedType = SyncModeType.WIFI;
        } else if (modeString.equals(getString(R.string.google_drive))) {
            selectedType = SyncModeType.GoogleDrive;
        } else {
            throw new IllegalArgumentException("Unknown mode type");
        }

        // If the mode is changing, stop or start the Codebook Cloud service as needed
        if (selectedType != type) {
            // The stop is posted before the new mode is stored and the start after it. Switching
            // from CodebookCloud to Dropbox posts only the stop, Dropbox to CodebookCloud posts
            // only the start, and tapping the stored mode again posts and stores nothing.
            if(type == SyncModeType.CodebookCloud) {
                EventBus.getDefault().post(new StewardStopServiceEvent(true));
            }
            settingsRepository.setSyncModeType(selectedType);
            if (selectedType == SyncModeType.CodebookCloud) {
                EventBus.getDefault().post(new StewardStartServiceEvent());
            }
        }

        // Runs whether or not the mode changed, so any tap closes the list.
        popFragment();
    }
}
