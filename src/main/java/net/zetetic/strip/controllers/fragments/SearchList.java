/*
 * Searches entries as the user types. Each edit, or Enter, starts a SearchTask whose results come
 * back through searchFound. searchFound swaps the results list between a RecentEntriesAdapter and
 * a shared empty-list adapter. It keeps the results and the last query so configureInterface can
 * redraw them. configureInterface wires the search field, clear button and item clicks, and can
 * seed the query from the activity intent's "search" query parameter. Sync events rebuild the
 * screen while it is resumed.
 */
package net.zetetic.strip.controllers.fragments;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncAppliedChangesEvent;
import net.zetetic.strip.tasks.SearchTask;
import net.zetetic.strip.views.adapters.EmptyListAdapter;
import net.zetetic.strip.views.adapters.RecentEntriesAdapter;
import net.zetetic.strip.views.listeners.SearchResultAware;

import org.greenrobot.eventbus.ThreadMode;

public class SearchList extends ZeteticFragment implements SearchResultAware {

	private List<Entry> entries;
	/**
	 * Built once in the constructor and reused whenever a search yields nothing.
	 */
	private final EmptyListAdapter emptyListAdapter;
	/**
	 * Last query run, including an empty one; restored into the field with the cursor at its end.
	 */
	private String lastSearchText = "";
	/**
	 * Kept so the watcher from an earlier configureInterface can be removed before a new one is
	 * added.
	 */
	private TextWatcher searchTextWatcher;

	/**
	 * Starts searches for the field and records the query in the outer lastSearchText.
	 */
	class SearchKeyListener implements View.OnKeyListener {

		private SearchTask searchTask;
		private final SearchResultAware resultListener;

		public SearchKeyListener(SearchResultAware resultListener) {
			this.resultListener = resultListener;
		}

		/**
		 * Cancels this listener's running task before making a new one. An empty query starts no
		 * task and calls searchFound(null) directly, which shows the empty-list adapter.
		 */
		public void search(String query) {
			if (searchTask != null) {
				searchTask.cancel(true);
			}
			searchTask = new SearchTask(this.resultListener);
			lastSearchText = query;
			if (query.length() > 0) {
				searchTask.execute(query);
			} else {
				searchFound(null);
			}
		}

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Only Enter key-down runs a search; returning false lets the field still handle
				// the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					EditText searchField = (EditText) v.findViewById(R.id.search_text);
					String query = searchField.getText().toString();
					this.search(query);
				}
			}
			return false;
		}

	}

	/**
	 * Same routing as the recents screen, but it always queues the search selection event.
	 */
	private void displayEntry(Entry entry) {
		final Bundle args = new Bundle();
		Fragment fragment;

		args.putString("entryId", entry.id);
		args.putString("categoryId", entry.categoryId);

		if (entry.isDefaultEntry()) {
			fragment = new EntryDisplay();
			fragment.setArguments(args);
			this.pushFragment(fragment);
		} else if (entry.isNoteEntry()) {
			fragment = new NotesEditor();
			args.putInt("EntryType", entry.getType());
			args.putString("fieldTypeValue", entry.name);
			args.putInt("popDepth", 1);
			fragment.setArguments(args);
			this.pushFragment(fragment);
		}

		queueEvent("SearchSelectedEntry");
	}

	/**
	 * The empty-results message is read through the application instance, so no attached context
	 * is needed here.
	 */
	public SearchList() {
		String message = CodebookApplication.getInstance().getString(
				R.string.empty_search_list);
		emptyListAdapter = new EmptyListAdapter(
				CodebookApplication.getInstance(), message);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_search_list, container, false);
		return fragmentView;
	}

	@Override
	public void configureInterface() {
		SearchKeyListener searchKeyListener = new SearchKeyListener(this);
		// Redraws the previous results before the field is rewired.
		this.searchFound(entries);
		final EditText searchField = (EditText) findViewById(R.id.search_text);
		final ImageButton clearButton = (ImageButton) findViewById(R.id.image_button_clear);
		searchField.setText(lastSearchText);
		searchField.setSelection(lastSearchText.length(), lastSearchText.length());
		searchField.setOnKeyListener(searchKeyListener);
		this.setTitle(R.string.search_button_title);

		String currentSearchText = searchField.getText().toString();

		// The clear button is visible only while the field has text.
		clearButton.setVisibility(StringHelper.isNullOrEmpty(currentSearchText) ? View.INVISIBLE : View.VISIBLE);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the field fires the watcher, which hides the button and runs an empty
				// search.
				searchField.setText("");
				searchField.requestFocus();
			}
		});

		// Removes the earlier watcher so repeated calls do not stack searches.
		searchField.removeTextChangedListener(searchTextWatcher);
		searchTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String searchText = s.toString();
				clearButton.setVisibility(StringHelper.isNullOrEmpty(searchText) ? View.INVISIBLE : View.VISIBLE);
				// Every edit starts a search, cancelling this listener's previous task.
				searchKeyListener.search(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		};
		searchField.addTextChangedListener(searchTextWatcher);
		final ListView resultsList = (ListView) findViewById(R.id.listview_results);
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView adapterView, View view,
					int position, long id) {
				Object selected = adapterView.getAdapter().getItem(position);
				if (selected.getClass().equals(Entry.class)) {
					Entry entry = (Entry) selected;
					// Hides the keyboard before moving to the entry screen.
					CodebookApplication.getInstance().dismissKeyboard(searchField.getWindowToken());
					displayEntry(entry);
				}
			}

		});

		CodebookApplication.getInstance().setKeyboardFocus(searchField);
		searchField.setOnClickListener(view -> CodebookApplication.getInstance().setKeyboardFocus(searchField));
		// A launch URI such as one with ?search=bank puts bank in the field and searches for it.
		Uri data = this.requireActivity().getIntent().getData();

		if (data != null) {
			String searchTerm = data.getQueryParameter("search");

			if (!StringHelper.isNullOrEmpty(searchTerm)) {
				searchField.setText(searchTerm);
				searchKeyListener.search(searchTerm);
			}
		}

		// Re-runs the search for any text left in the field, refreshing results after a rebuild
		// such as a sync.
		if(searchField.getText() != null && searchField.getText().length() > 0) {
			searchKeyListener.search(searchField.getText().toString());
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

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSyncAppliedChanges(SyncAppliedChangesEvent changesEvent) {
		this.configureInterface();
	}

	@Override
	public void searchFound(List<Entry> results) {
		// Returns early when detached, e.g. a search finishing after the screen closed; entries
		// then keep their old value.
		if(this.getActivity() == null) {
			return;
		}
		ListView resultsListView = (ListView) findViewById(R.id.listview_results);

		// Without a list view no adapter changes, but the results are still stored for the next
		// redraw.
		if (resultsListView != null && results != null && results.size() > 0) {
			RecentEntriesAdapter adapter = new RecentEntriesAdapter(CodebookApplication.getInstance(), results);
			resultsListView.setAdapter(adapter);
		} else if (resultsListView != null) {
			resultsListView.setAdapter(emptyListAdapter);
		}
		entries = results;
	}

}
