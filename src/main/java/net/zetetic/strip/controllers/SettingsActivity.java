/*
 * Concrete MainActivity that opens on a SettingsDisplay fragment and uses the settings menu string
 * as its title; all other behaviour comes from MainActivity.
 */
package net.zetetic.strip.controllers;

import androidx.fragment.app.Fragment;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.SettingsDisplay;
import net.zetetic.strip.helpers.CodebookApplication;

public class SettingsActivity extends MainActivity {

    @Override
    protected Fragment getDefaultFragmentToLoad() {
        return new SettingsDisplay();
    }

    @Override
    protected String getActivityTitle() {
        return CodebookApplication.getInstance().getString(R.string.settings_menu_option);
    }
}
