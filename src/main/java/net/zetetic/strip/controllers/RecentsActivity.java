/*
 * Concrete MainActivity whose root fragment is a RecentList built for the Recents list type and
 * whose title is the recents menu string; everything else comes from MainActivity.
 */
package net.zetetic.strip.controllers;

import androidx.fragment.app.Fragment;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.RecentList;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.FilterableListType;

public class RecentsActivity extends MainActivity {

    @Override
    protected Fragment getDefaultFragmentToLoad() {
        return RecentList.newInstance(FilterableListType.Recents);
    }

    @Override
    protected String getActivityTitle() {
        return CodebookApplication.getInstance().getString(R.string.recents_menu_option);
    }
}
