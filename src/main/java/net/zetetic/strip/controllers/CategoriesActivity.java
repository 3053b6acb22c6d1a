package net.zetetic.strip.controllers;

import androidx.fragment.app.Fragment;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.CategoriesList;
import net.zetetic.strip.helpers.CodebookApplication;

/**
 * Side-menu screen whose root fragment is the categories list, titled with the categories screen
 * title string. Login lands here when there is no screen to restore.
 */
public class CategoriesActivity extends MainActivity {

    @Override
    protected Fragment getDefaultFragmentToLoad() {
        return new CategoriesList();
    }

    @Override
    protected String getActivityTitle() {
        return CodebookApplication.getInstance().getString(R.string.categories_screen_title);
    }
}
