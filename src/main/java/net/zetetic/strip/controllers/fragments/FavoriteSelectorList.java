/*
 * Shows the entries that are not yet favorites in a list headed by a filter box, and rebuilds the
 * list whenever a sync applies changes. Typing in the box filters the adapter and also stores the
 * text in filter, so a rebuild can put the text back and filter the new adapter again. Sync events
 * are received only between onResume and onPause.
 */
package net.zetetic.strip.controllers.fragments;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncAppliedChangesEvent;
import net.zetetic.strip.views.adapters.FavoriteEntryAdapter;

import org.greenrobot.eventbus.ThreadMode;

public class FavoriteSelectorList extends ZeteticListFragment {
    /**
     * Last text typed in the filter box, kept across rebuilds so configureInterface can apply it
     * to the new adapter.
     */
    String filter;
    EditText filterText;

    final TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ((ArrayAdapter)getListAdapter()).getFilter().filter(s);
            filter = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    @Override
    public void configureInterface() {
        EntryRepository entryRepository = new EntryRepository();

        setTitle(R.string.add_favorite);

        List<Entry> alphabetizedEntries = entryRepository.getNonFavorites();

        // Unhook the adapter in case it already exists.
        setListAdapter(null);

        // configureInterface runs again after each sync, so the header is added only the first
        // time; adding it on every call would stack another filter box above the list.
        if (getListView().getHeaderViewsCount() == 0) {
            LayoutInflater inflater = (LayoutInflater) CodebookApplication.getInstance()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View headerView = inflater.inflate(R.layout.favorites_filter, null);
            filterText = headerView.findViewById(R.id.filterText);
            filterText.setHint(R.string.selector_hint);
            getListView().addHeaderView(headerView);
        }

        setListAdapter(new FavoriteEntryAdapter(CodebookApplication.getInstance(),alphabetizedEntries));

        getListView().setTextFilterEnabled(true);

        if (filterText != null) {
            // Removing before adding keeps exactly one watcher on the box however often the list
            // is rebuilt, instead of one more filter call per keystroke after each rebuild.
            filterText.removeTextChangedListener(filterWatcher);
            filterText.addTextChangedListener(filterWatcher);
        }

        if(!StringHelper.isNullOrEmpty(filter)) {
            // Setting the text fires the watcher, which filters the newly made adapter with the
            // saved text.
            filterText.setText(filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }
    /**
     * Delivered on the main thread because it rebuilds the list's views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncAppliedChanges(SyncAppliedChangesEvent event) {
        configureInterface();
    }
}
