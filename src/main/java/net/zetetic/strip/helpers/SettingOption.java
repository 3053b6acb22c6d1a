/*
 * Holds the localized titles of settings entries as constants, each resolved from string resources
 * through the application instance. Because they are static finals, they are read once when the
 * class is first used, so that use must come after the application instance exists.
 */
package net.zetetic.strip.helpers;

import net.zetetic.strip.R;

public class SettingOption {
    public final static String CHANGE_PASSWORD = CodebookApplication.getInstance().getString(R.string.password_change);
    public final static String PREFERENCES = CodebookApplication.getInstance().getString(R.string.preference_preferences);
    public final static String CUSTOMIZE_LABELS = CodebookApplication.getInstance().getString(R.string.preference_customize_labels);
    public final static String DATABASE_INFO = CodebookApplication.getInstance().getString(R.string.preference_database_info);
    public final static String SEND_LOG = CodebookApplication.getInstance().getString(R.string.preference_send_log);
    public final static String RELEASE_NOTES = CodebookApplication.getInstance().getString(R.string.preference_release_notes);
}
