/*
 * Shows a series of walkthrough pages in a ViewPager, one WalkThroughSection fragment per page.
 * The constructor that takes sections also registers this fragment as the back-press handler. A
 * back press then steps to the previous page and lets the walkthrough itself be left only from the
 * first page.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.core.BackPressAware;
import net.zetetic.strip.core.BackPressHandler;

public class WalkThrough extends ZeteticFragment implements BackPressHandler {

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private List<WalkThroughSection> sections;

    /**
     * For the fragment manager, which re-creates the walkthrough with no sections.
     */
    public WalkThrough() {
    }

    /**
     * Registers this fragment with the given BackPressAware at construction, before any view
     * exists.
     */
    public WalkThrough(BackPressAware backPress, List<WalkThroughSection> sections){
        backPress.setBackPressHandler(this);
        this.sections = sections;
    }

    @Override
    public void configureInterface() {
        pager = (ViewPager) findViewById(R.id.walkthroughPager);

        // A re-created walkthrough has no sections, so an empty list gives a pager with zero pages
        // instead of failing on null.
        if (sections == null) sections = new ArrayList<>();
        pagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager(), sections);
        pager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onBackPress() {
        // On page 2, back moves to page 1 and returns true; on page 0 it returns false so the
        // press goes on to the next handler.
        boolean captured;
        if(pager.getCurrentItem() == 0) {
            captured = false;
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            captured = true;
        }
        return captured;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.walk_through, container, false);
    }

    public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

        private final List<WalkThroughSection> sections;

        public ScreenSlidePagerAdapter(FragmentManager fm, List<WalkThroughSection> sections) {
            super(fm);
            this.sections = sections;
        }

        @Override
        public int getCount() {
            return sections.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Hands back the caller's own section instances, so each page is the exact fragment
            // object that was built.
            return sections.get(position);
        }
    }
}
