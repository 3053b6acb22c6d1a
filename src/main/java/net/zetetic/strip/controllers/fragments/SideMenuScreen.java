/*
 * Shows the main menu as a list, turns a tapped row into the activity class it stands for, records
 * that class on the application and, when a listener was given, passes the class to it.
 * configureInterface sets a fresh adapter and styling each time it runs, and a SyncServiceStatus
 * event runs it again so the menu is rebuilt.
 */
package net.zetetic.strip.controllers.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.CategoriesActivity;
import net.zetetic.strip.controllers.FavoritesActivity;
import net.zetetic.strip.controllers.RecentsActivity;
import net.zetetic.strip.controllers.SearchActivity;
import net.zetetic.strip.controllers.SettingsActivity;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.MainMenuItem;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncServiceStatus;
import net.zetetic.strip.views.adapters.MainMenuAdapter;
import net.zetetic.strip.views.listeners.MenuListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SideMenuScreen extends ZeteticListFragment {

    /**
     * Null when built with the no-argument constructor; taps then still record the chosen class
     * but notify no one.
     */
    private MenuListener listener;

    /**
     * Leaves listener null; the second constructor supplies it.
     */
    public SideMenuScreen(){
        super();
    }

    public SideMenuScreen(MenuListener listener){
        super();
        this.listener = listener;
    }

    @Override
    public void configureInterface() {
        // A new MainMenuAdapter is set on each run, replacing any earlier one.
        setListAdapter( new MainMenuAdapter( CodebookApplication.getInstance() ) );
        int dividerHeight = getResources().getDimensionPixelSize(R.dimen.divider_height);
        Drawable background = ResourcesCompat.getDrawable(getResources(), R.color.light_card_background, CodebookApplication.getInstance().getTheme());
        Drawable divider = ResourcesCompat.getDrawable(getResources(), R.color.menu_border , CodebookApplication.getInstance().getTheme());
        final ListView listView =  getListView();
        listView.setDivider( divider );
        listView.setDividerHeight(dividerHeight);
        View view = getView();
        // The background is applied only when both the drawable loaded and the fragment has a
        // view; otherwise the existing background stays.
        if(background != null && view != null){
            getView().setBackground(background);
        }
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's hidden main_menu_item_value text holds the MainMenuItem ordinal.
                // Non-numeric text throws NumberFormatException, and an index past values() throws
                // ArrayIndexOutOfBoundsException. The adapter and the enum order must agree.
                TextView selectedElementTag = (TextView) view.findViewById(R.id.main_menu_item_value);
                int itemIndex = Integer.valueOf(selectedElementTag.getText().toString());
                MainMenuItem selectedMenuItem = MainMenuItem.values()[itemIndex];
                // Stays null when the item matches none of the branches below.
                Class<?> matchedClass = null;
                if (selectedMenuItem == MainMenuItem.Categories) {
                    queueEvent("CategoriesAccessed");
                    matchedClass = CategoriesActivity.class;
                } else if (selectedMenuItem.equals(MainMenuItem.Favorites)) {
                    queueEvent("FavoritesAccessed");
                    matchedClass = FavoritesActivity.class;
                }
                else if (selectedMenuItem.equals(MainMenuItem.Recents)) {
                    queueEvent("RecentsAccessed");
                    matchedClass = RecentsActivity.class;
                }
                else if (selectedMenuItem.equals(MainMenuItem.Search)) {
                    queueEvent("SearchAccessed");
                    matchedClass = SearchActivity.class;
                }
                else if (selectedMenuItem.equals(MainMenuItem.Settings)) {
                    queueEvent("SettingsAccessed");
                    matchedClass = SettingsActivity.class;
                }
                else if(selectedMenuItem.equals(MainMenuItem.Sync)){
                    queueEvent("SyncAccessed");
                    matchedClass = SyncActivity.class;
                }
                // Recorded even when no branch matched, in which case the application is given
                // null.
                CodebookApplication.getInstance().setCurrentDisplayClass(matchedClass);

                // Notifying needs both a matched class and a listener; each matched branch has
                // already queued its access event.
                if(matchedClass != null && listener != null){
                    listener.menuSelected(matchedClass);
                }
            }
        });
    }

    /**
     * EventBus delivers this on the main thread, where configureInterface must run for its view
     * work; the status value is not read, and the whole menu is rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscriptionStatusEvent(SyncServiceStatus status) {
        configureInterface();
    }
}
