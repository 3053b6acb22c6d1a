/*
 * Builds fixed lists of settings menu items, each pairing a drawable resource with a string
 * resource, some also passing true as a third argument. getDisplayOptions gives the main settings
 * list, getReleaseNotes a single item, and getExternalLinkDisplayOptions a second list for the
 * links section. A new ArrayList is built on every call, so changing one returned list does not
 * affect another.
 */
package net.zetetic.strip.repositories;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.views.DisplayOption;

public class DisplayOptionsRepository {

    /**
     * Items keep the insertion order below; lock now, integrity check and send log use the
     * two-argument constructor without the true flag.
     */
    public List<DisplayOption> getDisplayOptions() {
        List<DisplayOption> displayOptions = new ArrayList<>();
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_password_options_icon, R.string.password_change, true));
        displayOptions.add(new DisplayOption(R.drawable.ic_app_shield, R.string.lock_now));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_tutorial_icon, R.string.preference_customize_labels, true));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_about_icon, R.string.preference_database_info, true));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_external_links_icon, R.string.preference_preferences, true));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_feedback_icon, R.string.check_integrity));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_debug_icon, R.string.preference_send_log));
        return displayOptions;
    }

    public DisplayOption getReleaseNotes(){
        return new DisplayOption(R.drawable.ic_settings_release_notes_icon, R.string.release_notes, true);
    }

    public List<DisplayOption> getExternalLinkDisplayOptions(){
        List<DisplayOption> displayOptions = new ArrayList<>();
        // None of these six items passes the third argument; two pairs share an icon but differ by
        // string resource.
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_tutorial_icon, R.string.title_how_strip_works));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_about_icon, R.string.credits_and_copyrights_page));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_feedback_icon, R.string.rate_and_review_page));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_feedback_icon, R.string.support_email));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_external_links_icon, R.string.pref_source_code));
        displayOptions.add(new DisplayOption(R.drawable.ic_settings_external_links_icon, R.string.lbl_acknowledgements));
        return displayOptions;
    }
}
