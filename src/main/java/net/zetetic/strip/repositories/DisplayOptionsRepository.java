package net.zetetic.strip.repositories;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.views.DisplayOption;

public class DisplayOptionsRepository {

    /**
     * Builds a new list on every call, so callers may change it freely. The entries appear in the
     * order added.
     */
    public List<DisplayOption> getDisplayOptions() {
        List<DisplayOption> displayOptions = new ArrayList<>();
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_password_options_icon, R.string.settings_open_password_options));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_external_links_icon, R.string.external_links, true));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_tutorial_icon, R.string.launch_tutorial, true));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_feedback_icon, R.string.submit_feedback, true));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_debug_icon, R.string.debug_log, true));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_about_icon, R.string.settings_open_about));
        return displayOptions;
    }

    public DisplayOption getReleaseNotes(){
        return new DisplayOption(R.drawable.ic_settings_release_notes_icon, R.string.release_notes, true);
    }

    /**
     * Fresh list on each call, in the order added. Each option pairs an icon resource with a label
     * resource.
     */
    public List<DisplayOption> getExternalLinkDisplayOptions(){
        List<DisplayOption> displayOptions = new ArrayList<>();
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_balancedesk, R.string.balance_desk));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_dhit, R.string.dhit));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_isaca, R.string.isaca));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_unearth, R.string.unearth));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_techjobs, R.string.hire_zetetic));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_zeteticsystems, R.string.zetetic));
        return displayOptions;
    }
}
