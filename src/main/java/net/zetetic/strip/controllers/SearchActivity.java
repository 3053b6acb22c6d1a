/*
 * Concrete MainActivity that opens on a new SearchList and takes its action bar title from the
 * search menu string; menus, overlay and back handling come from MainActivity.
 */
package net.zetetic.strip.controllers;

import androidx.fragment.app.Fragment;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.SearchList;
import net.zetetic.strip.helpers.CodebookApplication;

public class SearchActivity extends MainActivity {

    public static final String FRAGMENT_TAG = "search";

    @Override
    protected Fragment getDefaultFragmentToLoad() {
        return new SearchList();
    }

    @Override
    protected String getActivityTitle() {
        return CodebookApplication.getInstance().getString(R.string.search_menu_option);
    }
}
