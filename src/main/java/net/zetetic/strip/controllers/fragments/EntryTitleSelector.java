/*
 * Lets the user edit an entry's name and choose its category, then reports both to the caller. The
 * category comes back from a pushed CategorySelector through a "categoryChanged" event, which
 * overwrites categoryId. Choosing apply fires "entryCategoryChanged" with the name and category
 * id, then pops. Saved instance state carries both values across recreation. configureInterface
 * prefers the saved or typed name over the "entryName" argument.
 */
package net.zetetic.strip.controllers.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.ArgumentsRunnable;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.FilterEvents;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.services.FilteredAction;
import net.zetetic.strip.views.DisclosureButton;

public class EntryTitleSelector extends ZeteticFragment
{
	private static final String ENTRY_NAME_KEY = "entry-name";
	private String categoryId;
	private String selectedEntryName;
	private final CategoryRepository categoryRepository;

	public EntryTitleSelector() {
		this(new CategoryRepository());
	}

	public EntryTitleSelector(CategoryRepository categoryRepository) {
		super();
		this.categoryRepository = categoryRepository;
	}

	/**
	 * Values already held in the fields, such as a category set by the event callback, win over
	 * the saved bundle and the arguments. Without a bundle, only categoryId is filled, from the
	 * "categoryId" argument. Both fields are set before the superclass call.
	 */
	@Override
	public void onActivityCreated(Bundle icicle) {
		if (icicle != null) {
			this.categoryId = this.categoryId == null ? icicle.getString("categoryId") : this.categoryId;
			this.selectedEntryName = this.selectedEntryName == null ? icicle.getString(ENTRY_NAME_KEY) : this.selectedEntryName;
		}else{
			this.categoryId = this.categoryId == null ? getArgument("categoryId") : this.categoryId;
		}
		super.onActivityCreated(icicle);
	}

	/**
	 * The event carries the name first and the category id second, and an empty name is sent as
	 * is. The keyboard is dismissed before the fragment pops.
	 */
	private void completeSelection()
	{
		EditText entryTextField = findViewById(R.id.entry_name_text_field);
		String entryName = entryTextField.getText().toString();
		CodebookApplication.getInstance().dismissKeyboard(entryTextField.getWindowToken());
		EventService
				.getInstance()
				.fireEvent(this, "entryCategoryChanged", entryName, this.categoryId);

		popFragment();
	}
	
	@Override
	public void configureInterface()
	{
		// An empty or null stored name falls back to the "entryName" argument.
		String entryName = !StringHelper.isNullOrEmpty(selectedEntryName) ? selectedEntryName : getArgument("entryName");
		// An unknown or null category id falls back to a new Category for the button text.
		Category category = categoryRepository
				.findById(categoryId)
				.or(new Category());

		EditText entryTitleText = findViewById(R.id.entry_name_text_field);

		DisclosureButton changeCategoryButton = findViewById(R.id.entry_editor_css_disclosure_button);

		changeCategoryButton.setOnClickListener(view -> displayCategorySelector());
		entryTitleText.setText(entryName);
		changeCategoryButton.setText(category.name);

		setTitle(R.string.title_entry_name);
		CodebookApplication.getInstance().setKeyboardFocus(entryTitleText);		
	}

	/**
	 * Hides the keyboard before leaving. The current category id is passed so the selector knows
	 * the present choice.
	 */
	private void displayCategorySelector(){
		EditText entryTextField = findViewById(R.id.entry_name_text_field);
		CodebookApplication.getInstance().dismissKeyboard(entryTextField.getWindowToken());

		Fragment categorySelector = new CategorySelector();
		Bundle args = new Bundle();
		args.putString("categoryId", this.categoryId);
		categorySelector.setArguments(args);
		pushFragment(categorySelector);
	}
	
	@Override 
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		// Only "categoryChanged" events from CategorySelector update the field, reading the new id
		// from args[0]. The callback is registered again on each attach.
		FilteredAction action = FilterEvents
				.from(CategorySelector.class)
				.thenInvoke(new ArgumentsRunnable() {
					@Override
					public void invoke(Object...args) {
						categoryId = (String) args[0];
					}
				});

		EventService
				.getInstance()
				.registerForEvent("categoryChanged", action);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.option_menu_entry_title_selector, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.fragment_entry_title_selector, container, false);
		return fragmentView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.apply_entry_name_menu_item_id)
		{
			completeSelection();
			return true;
		}
		return false;
	}

	/**
	 * When the view exists, the typed name is copied into selectedEntryName as well as the bundle,
	 * so configureInterface shows it again. Without a view, the last captured name is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putString("categoryId", this.categoryId);
		EditText entryTextField = findViewById(R.id.entry_name_text_field);
		if (entryTextField != null){
			this.selectedEntryName = entryTextField.getText().toString();
		}
		outState.putString(ENTRY_NAME_KEY, this.selectedEntryName);
	}

}
