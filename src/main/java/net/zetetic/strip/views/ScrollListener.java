/*
 * On click, makes the menu visible and smooth-scrolls the horizontal view to x 0 when the app-wide
 * navigation flag is false, otherwise to the menu's width. For example, a menu measured at 300 px
 * scrolls to 300 when the flag is true.
 */
package net.zetetic.strip.views;

import android.view.View;
import android.widget.HorizontalScrollView;

import net.zetetic.strip.helpers.CodebookApplication;

public class ScrollListener implements View.OnClickListener {

    final HorizontalScrollView scrollView;
    final View menu;

    public ScrollListener(HorizontalScrollView scrollView, View menu){
        this.scrollView = scrollView;
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        // The width is read before the menu is made visible, so it comes from the menu's last
        // measure pass.
        int menuWidth = menu.getMeasuredWidth();
        menu.setVisibility(View.VISIBLE);
        int position = CodebookApplication.getInstance().getNavigationIsShown() == false ? 0 : menuWidth;
        scrollView.smoothScrollTo(position, 0);
    }
}
