package net.zetetic.strip.controllers;

import androidx.fragment.app.Fragment;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.RecentList;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.FilterableListType;

/**
 * Side-menu screen whose root fragment is the recents list in its favorites view, titled with the
 * favorites menu item string. The favorites view shows the title it was given, so the fragment
 * gets the same title.
 */
public class FavoritesActivity extends MainActivity {

    @Override
    protected Fragment getDefaultFragmentToLoad() {
        RecentList fragment = RecentList.newInstance(FilterableListType.Favorites);
        fragment.setTitle(getActivityTitle());
        return fragment;
    }

    @Override
    protected String getActivityTitle() {
        return CodebookApplication.getInstance().getString(R.string.favorites_search_menu_item);
    }
}
