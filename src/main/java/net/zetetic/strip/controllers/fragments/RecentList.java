/*
 * Shows either the user's recent entries or their favorites, depending on the list type given to
 * newInstance. configureInterface loads entries from EntryRepository, sets an empty-list adapter
 * or a RecentEntriesAdapter, sets the title and divider, and in favorites mode adds a text filter
 * header. The header's watcher filters the adapter and remembers the typed text. Tapping an entry
 * pushes an EntryDisplay or NotesEditor screen and queues a selection event. While resumed, sync
 * events rebuild the list, and clearing recents from the menu rebuilds it too.
 */
package net.zetetic.strip.controllers.fragments;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.FilterableListType;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncAppliedChangesEvent;
import net.zetetic.strip.views.adapters.EmptyListAdapter;
import net.zetetic.strip.views.adapters.RecentEntriesAdapter;

import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class RecentList extends ZeteticListFragment {
	/**
	 * Entries from the last load; null or empty leads to the empty-list adapter and a count of 0
	 * in the recents title.
	 */
	List<Entry> entries;
	private String title;
	/**
	 * Last filter text typed, written back into the field on every configureInterface so a reload
	 * keeps the filter.
	 */
	private String filter;
	private FilterableListType listType;
	private EditText filterText;
	final EntryRepository entryRepository = new EntryRepository();

	/**
	 * Default entries open EntryDisplay with the entry and category ids; note entries open
	 * NotesEditor with type, name and popDepth 1. An entry of neither kind pushes nothing but
	 * still queues the selection event below.
	 */
	private void displayEntry(Entry entry) {
		final Bundle args = new Bundle();
		Fragment fragment;

		if (entry.isDefaultEntry()) {
			args.putString("entryId", entry.id);
			args.putString("categoryId", entry.categoryId);
			fragment = new EntryDisplay();
			fragment.setArguments(args);
			this.pushFragment(fragment);
		} else if (entry.isNoteEntry()) {
			fragment = new NotesEditor();
			args.putInt("EntryType", entry.getType());
			args.putInt("popDepth", 1);
			args.putString("entryId", entry.id);
			args.putString("categoryId", entry.categoryId);
			args.putString("fieldTypeValue", entry.name);
			fragment.setArguments(args);
			this.pushFragment(fragment);
		}
		if (isFavoritesView()) {
			queueEvent("FavoritesEntrySelected");
		} else {
			queueEvent("RecentEntrySelected");
		}
	}

	/**
	 * A null list type counts as the recents view.
	 */
	private boolean isFavoritesView() {
		return listType != null && listType.equals(FilterableListType.Favorites);
	}

	private final TextWatcher filterListener = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@SuppressWarnings("unchecked")
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Filters whatever adapter is currently set; nothing is filtered while no adapter
			// exists, but the text is still stored.
			ArrayAdapter<Entry> adapter = (ArrayAdapter<Entry>)getListAdapter();
			if(adapter != null) {
				adapter.getFilter().filter(s);
			}
			RecentList.this.filter = s.toString();
		}

	};

	public static RecentList newInstance(FilterableListType type) {
		RecentList list = new RecentList();
		list.setFilterableListType(type);
		return list;
	}

	private void setFilterableListType(FilterableListType type) {
		this.listType = type;
	}

	public void configureInterface() {
		// Favorites mode reads favorites, any other mode reads the recent entries.
		entries = isFavoritesView() ? entryRepository.getFavorites()
				: entryRepository.findRecentEntries();
		if (isFavoritesView()) {
			// Detaches the old adapter before a header may be added; the new adapter is set
			// further down.
			this.setListAdapter(null);
			// The header is inflated only once per list view; later reloads reuse the filterText
			// found the first time.
			if (this.getListView().getHeaderViewsCount() == 0) {
				LayoutInflater inflater = (LayoutInflater) CodebookApplication
						.getInstance().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.text_filter, null);
				this.getListView().addHeaderView(view);

				filterText = (EditText) view.findViewById(R.id.filter_text);
			}
			filterText.setHint(R.string.filter_favorites);
		}

		// An empty result swaps in the empty-list adapter with the empty-recents message.
		if (entries == null || entries.size() == 0) {
			this.setListAdapter(new EmptyListAdapter(
					CodebookApplication.getInstance(),
					getString(R.string.empty_recents_list)));
		} else {
			RecentEntriesAdapter adapter = new RecentEntriesAdapter(
					CodebookApplication.getInstance(), entries);
			this.setListAdapter(adapter);

			adapter.setValues(entries);
		}

		// Favorites use the title stored by the setTitle override; recents format the count, e.g.
		// 3 entries fills the title format with 3.
		if (isFavoritesView()) {
			super.setTitle(this.title);
		} else {
			super.setTitle(String.format(getString(R.string.recent_list_title), entries == null ? 0 : entries.size()));
		}
		if (this.filterText != null) {
			// Removing before adding keeps repeated reloads from stacking watchers; setText then
			// fires the watcher, reapplying the stored filter to the new adapter.
			this.filterText.removeTextChangedListener(this.filterListener);
			this.filterText.addTextChangedListener(this.filterListener);
			this.filterText.setText(this.filter);
		}
		
		ListView view = this.getListView();
		
		// Dividers take the list background color at the standard divider height.
		Drawable divider = ResourcesCompat.getDrawable(this.getResources(), R.color.list_background, CodebookApplication.getInstance().getTheme());
		int dividerHeight = this.getResources().getDimensionPixelSize(R.dimen.default_list_divider_height);
		view.setDivider(divider);
		view.setDividerHeight(dividerHeight);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(this.isFavoritesView()) {
			inflater.inflate(R.menu.recent_list_menu_favorites, menu);
		} else {
			inflater.inflate(R.menu.recent_list_menu, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		return super.onCreateView(inflater, parent, savedInstanceState);
	}

	public void onListItemClick(ListView listView, View convertView,
			int position, long ident) {
		super.onListItemClick(listView, convertView, position, ident);
		// The position is looked up through the list view's own adapter, so header rows are
		// counted.
		Object selected = listView.getAdapter().getItem(position);
		// The filter header row carries no item
		if (selected != null && selected.getClass().equals(Entry.class)) {
			Entry entry = (Entry) selected;
			displayEntry(entry);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Clearing recents reloads at once so the list and title count drop to empty.
		if (item.getItemId() == R.id.clear_recents) {
			entryRepository.discardRecents();
			configureInterface();
			return true;
		} else if (item.getItemId() == R.id.favorites) {
			Fragment fragment = new FavoriteSelectorList();
			this.pushFragment(fragment);
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Registered only between resume and pause, so sync events arriving while paused are not
		// received.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
	}

	/**
	 * Delivered on the main thread because configureInterface changes views.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSyncAppliedChanges(SyncAppliedChangesEvent changesEvent) {
		Timber.tag(ZeteticListFragment.class.getSimpleName()).d("Received SyncAppliedChangesEvent, reloading RecentList");
		configureInterface();
	}
	
	/**
	 * Stores the title without showing it; only favorites mode passes it on to the parent.
	 */
	@Override
	public void setTitle(String value) {
		this.title = value;
	}

}
