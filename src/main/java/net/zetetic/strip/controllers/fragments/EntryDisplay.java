/*
 * Shows one stored entry read-only, with a category header, a favorite toggle, a last-updated
 * stamp, a field list and an attachment grid, switched by a two-tab header. configureInterface
 * loads everything by the "entryId" argument. It runs again on every sync event received while the
 * fragment is resumed, so it rebuilds adapters and listeners instead of assuming a fresh view. The
 * chosen tab lives on the application object: the tab listener writes it and displaySelectedView
 * reads it. Row actions come from a per-type context menu that reads hidden text views in the
 * tapped row.
 */
package net.zetetic.strip.controllers.fragments;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.helpers.ArgumentKeys;
import net.zetetic.strip.R;
import net.zetetic.strip.helpers.ArgumentsRunnable;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.helpers.FilterEvents;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.helpers.URLFormatter;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.attachments.Attachment;
import net.zetetic.strip.repositories.AttachmentRepository;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.services.FilteredAction;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncAppliedChangesEvent;
import net.zetetic.strip.tasks.UpdateEntryLastTouchedTask;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.EntryCategoryView;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.AttachmentAdapter;
import net.zetetic.strip.views.adapters.EntryDisplayFieldsAdapter;

import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class EntryDisplay extends ZeteticFragment {
	
	/**
	 * Item IDs shared by onCreateContextMenu and onContextItemSelected, so the two must stay in
	 * step. Mask and reveal have separate IDs, but both lead to the same toggle.
	 */
	static final int COPY_FIELD_VALUE_MENU_ID = 0;
	static final int LAUNCH_URL_FIELD_VALUE_MENU_ID = 1;
	static final int DIAL_PHONE_FIELD_VALUE_MENU_ID = 2;
	static final int COMPOSE_EMAIL_FIELD_VALUE_MENU_ID = 3;
	static final int TOGGLE_FONT_FIELD_VALUE_MENU_ID = 4;
	static final int MASK_FIELD_VALUE_MENU_ID = 5;
	static final int REVEAL_FIELD_VALUE_MENU_ID = 6;
	/**
	 * Refreshes the field rows on request from the fields adapter. It is built once, and its
	 * callback reads the fieldsAdapter field when each message is delivered, so a message always
	 * reaches whichever adapter is current.
	 */
	private final Handler viewHandler;
	private final int ENTRY_FIELD_LIST_ITEM_HEIGHT = 49;
	private AttachmentAdapter attachmentsAdapter;
	private EntryDisplayFieldsAdapter fieldsAdapter;
	private Entry entry;
	/**
	 * Starts empty so the attachment adapter and the header's attachment flag still work when no
	 * lookup runs.
	 */
	private List<Attachment> attachments = new ArrayList<>();
	/**
	 * Kept so the next configureInterface call can detach it before adding a new one.
	 */
	private TabLayout.OnTabSelectedListener tabSelectedListener;

	private final EntryRepository entryRepository;
	private final CategoryRepository categoryRepository;
	private final FieldRepository fieldRepository;
	private final AttachmentRepository attachmentRepository;

	public EntryDisplay() {
		this(new EntryRepository(), new CategoryRepository());
	}

	/**
	 * Takes the entry and category repositories from the caller. The field and attachment
	 * repositories are always created here.
	 */
	public EntryDisplay(EntryRepository entryRepository, CategoryRepository categoryRepository) {
		super();
		this.entryRepository = entryRepository;
		this.categoryRepository = categoryRepository;
		this.fieldRepository = new FieldRepository();
		this.attachmentRepository = new AttachmentRepository();
		// Handler(Callback) binds to the looper of the thread that constructs the fragment.
		// Returning false lets normal message handling continue after the refresh.
		this.viewHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				fieldsAdapter.updateDynamicView();
				return false;
			}
		});
	}

	@Override
	public void configureInterface() {

		// Removing the old listener first stops repeated calls, on resume or sync, from stacking
		// listeners that would each fire on a tab change.
		TabLayout header = findViewById(R.id.entry_display_tabs_header);
		if(header != null) {
			header.removeOnTabSelectedListener(tabSelectedListener);
			tabSelectedListener = new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					EntrySegmentView segment;
					// Only a tab whose content description equals the fields label picks the
					// fields view. Any other tab, a null tab or a missing description picks
					// attachments.
					if(tab != null && tab.getContentDescription() != null &&
							tab.getContentDescription().equals(EntrySegmentView.FieldsView.getName())) {
						segment = EntrySegmentView.FieldsView;
					} else {
						segment = EntrySegmentView.AttachmentsView;
					}
					// Stored globally, so displaySelectedView and getTabForDisplayView both read
					// it from here.
					CodebookApplication.getInstance().setEntrySegmentView(segment);
					displaySelectedView();
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {

				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {

				}
			};
			header.addOnTabSelectedListener(tabSelectedListener);
		}

		String entryId = getArgument("entryId");

		// If the entry is gone, for example deleted by a sync, the fragment pops itself and
		// configures nothing else.
		Optional<Entry> entryOpt = entryRepository.findById(entryId);
		if(entryOpt.isPresent()) {
			entry = entryOpt.get();
		} else {
			popFragment();
			return;
		}

		// A missing category falls back to a new Category, so the header can still read a name.
		Category category = categoryRepository
				.findById(entry.categoryId)
				.or(new Category());

		EntryCategoryView categoryView = findViewById(R.id.entry_display_category);

		// With an empty id, the previous list is kept, which is empty the first time.
		if(!StringHelper.isNullOrEmpty(entryId)) {
			attachments = attachmentRepository.findByEntryId(entryId);
		}

		GridView attachmentsGrid = findViewById(R.id.attachments_gridView);
		if(attachmentsGrid != null) {
			attachmentsAdapter = new AttachmentAdapter(CodebookApplication.getInstance(), this, null, attachments);
			attachmentsGrid.setAdapter(attachmentsAdapter);
		}

		TouchListView fieldsList = findViewById(R.id.entry_display_fields_list);
		TextView updatedLabel = findViewById(R.id.entry_display_updated_label);

		// Runs on every configure, including the reloads triggered by sync.
		new UpdateEntryLastTouchedTask().execute(new Entry[] {entry});
		// The adapter being replaced stops its TOTP refresh first.
		if(fieldsAdapter != null) {
			fieldsAdapter.stopMonitoring();
		}
		// A new adapter is built each time from a fresh field query and shares the one
		// viewHandler.
		fieldsAdapter = new EntryDisplayFieldsAdapter(
				CodebookApplication.getInstance(),
				fieldRepository.findByEntryId(entryId),
				viewHandler
		);
		fieldsList.setAdapter(fieldsAdapter);
		fieldsList.setOnItemClickListener(new NoteFieldClickListener());
		fieldsList.setListViewHeight();
		// Registering the list makes a long press open the per-field menu built in
		// onCreateContextMenu.
		registerForContextMenu(fieldsList);
		
		String image = entry.getImage();
		
		categoryView.setCategoryNameText(category.name);
		categoryView.setEntryNameText(entry.name);
		categoryView.setBitmap(ImageResource.getBitmapFrom(image));
		categoryView.setHasAttachments(attachments != null && attachments.size() > 0);
		// Flips the flag and updates the star before saving, then logs the event and tells the
		// application the data model changed.
		categoryView.setFavoriteOnClickListener(v -> {
			entry.is_favorite = !entry.is_favorite;
			categoryView.setFavorite(entry.is_favorite);
			entryRepository.save(entry);
			queueEvent("EntryFavoriteToggled");
			CodebookApplication.getInstance().dataModelUpdated();
		});
		categoryView.setFavorite(entry.is_favorite);

		// The label is set only when a timestamp exists; otherwise it keeps its earlier text.
		if(entry != null && !StringHelper.isNullOrEmpty(entry.updatedAt)) {
			String updated = String.format(getString(R.string.entry_display_update_timestamp),
					DateFormatter.longDisplayDateWithTimestamp(entry.updatedAt));
			updatedLabel.setText(updated);
		}

		setTitle(R.string.title_entry);
		// Select the tab that matches the current segment view
		TabLayout.Tab selectedTab = getTabForDisplayView();

		// Selecting the tab fires the listener, which stores the segment. A tab that is already
		// selected fires no selection event, so the view is shown explicitly on the next line in
		// every case.
		if(selectedTab != null && !selectedTab.isSelected()) {
			selectedTab.select();
		}

		displaySelectedView();

	}

	/**
	 * Only rows whose hidden mode text is exactly "note" respond to a tap. Other field types act
	 * only through the long-press menu.
	 */
	private class NoteFieldClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) 
		{
			TextView typeTextView = view.findViewById(R.id.fieldDisplayMode);
			String type = typeTextView.getText().toString();
			
			if(type.equals("note"))
			{
				displayNoteEditor(view);
				queueEvent("ViewNoteField");
			}			
		}		
	}
	
	/**
	 * Any failure to start the mail app, such as no app to handle the send, shows a warning dialog
	 * instead.
	 */
	private void composeEmail(String email)
	{
		try
	    {	        
			Intent intent = new Intent(Intent.ACTION_SEND);
			// Needed because the activity is started from the application context, not from an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
			CodebookApplication.getInstance().startActivity(intent);
	    }
	    catch(Exception e)
	    {  
	    	AlertDialogFragment fragment = AlertDialogFragment.newInstance(this, builder -> {
				builder.setTitle(R.string.alert_compose_email_fail_title);
				builder.setIcon(R.drawable.ic_layer_warning);
				builder.setMessage(R.string.alert_compose_email_fail_text);
				builder.setPositiveButton(R.string.alert_ok_button_label, null);
			});
	    	fragment.show();
	    }
	}
	
	/**
	 * Sends the raw field value to the clipboard through the application object.
	 */
	private void copyFieldValue(String value)
	{
		CodebookApplication.getInstance().setClipboardText(value);
	}
	
	/**
	 * Opens the dialer with the number filled in but does not place the call. Failures show a
	 * warning dialog.
	 */
	private void dialNumber(String number)
	{
		try
	    {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
	    }
	    catch(Exception e)
	    {
	    	AlertDialogFragment fragment = AlertDialogFragment.newInstance(this, builder -> {
				builder.setTitle(R.string.alert_dial_number_fail_title);
				builder.setIcon(R.drawable.ic_layer_warning);
				builder.setMessage(R.string.alert_dial_number_fail_text);
				builder.setPositiveButton(R.string.alert_ok_button_label, null);
			});
	    	fragment.show();
	    }
	}
	
	/**
	 * Gives the editor the entry id, its category and its current image name so it can load the
	 * entry.
	 */
	private void displayEntryEditor()
	{
		Fragment editFragment = new EntryEditor();
		Bundle args = new Bundle();
		args.putString("entryId", entry.id);
		args.putString("categoryId", entry.categoryId);
		args.putString("selectedImageName", entry.getImage());
		editFragment.setArguments(args);
		pushFragment(editFragment);
	}
	
	/**
	 * Builds the note editor's arguments from hidden text views in the tapped row, so those views
	 * must hold the label, raw value, type id and field id.
	 */
	private void displayNoteEditor(View view)
	{		
		Bundle args = new Bundle(); 
		TextView fieldLabelTextView = view.findViewById(R.id.fieldDisplayName);
		TextView fieldValueTextView = view.findViewById(R.id.fieldDisplayRawValue);
		TextView fieldTypeTextView = view.findViewById(R.id.fieldDisplayTypeId);
		TextView fieldIdTextView = view.findViewById(R.id.fieldDisplayFieldId);


		args.putString("labelName", fieldLabelTextView.getText().toString());
		args.putString("fieldTypeValue", fieldValueTextView.getText().toString());
		args.putString("fieldTypeId", fieldTypeTextView.getText().toString());
		args.putString("transientId", fieldIdTextView.getText().toString());
		args.putString("initialState", "display");
		args.putInt("popDepth", 1);
		
		Fragment noteEditorFragment = new NotesEditor();
		noteEditorFragment.setArguments(args);

		// The callback is registered before the editor is pushed, so it is in place when the
		// editor reports. It expects args[0] as the field id and args[2] as the new text. It saves
		// only if that field still exists; otherwise the result is dropped.
		FilteredAction action = FilterEvents
				.from(NotesEditor.class)
				.thenInvoke(new ArgumentsRunnable() {
		@Override
		public void invoke(Object... args) {
			String fieldId = (String) args[0];
			Optional<Field> opt = fieldRepository.findById(fieldId);
			if(opt.isPresent()) {
				Field field = opt.get();
				field.value = (String) args[2];
				fieldRepository.save(field);
				CodebookApplication.getInstance().dataModelUpdated();
			}

		}
	});

		EventService.getInstance().registerForEvent("fieldLabelSelected", action);
		pushFragment(noteEditorFragment);
	}

	/**
	 * Shows exactly one of the two containers. Any segment other than FieldsView, including null,
	 * shows attachments.
	 */
	private void displaySelectedView() {

		LinearLayout fieldsLayout = findViewById(R.id.entry_display_fields_container);
		LinearLayout attachmentsLayout = findViewById(R.id.entry_display_attachments_container);

		if(CodebookApplication.getInstance().getEntrySegmentView() ==
				EntrySegmentView.FieldsView) {
			fieldsLayout.setVisibility(View.VISIBLE);
			attachmentsLayout.setVisibility(View.GONE);
		} else {
			fieldsLayout.setVisibility(View.GONE);
			attachmentsLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Finds the tab whose content description equals the stored segment's label. Returns null when
	 * no segment is stored or no tab matches.
	 */
	private TabLayout.Tab getTabForDisplayView() {

		TabLayout tabs = findViewById(R.id.entry_display_tabs_header);

		for(int i = 0; i <= tabs.getTabCount(); i++) {
			TabLayout.Tab tab = tabs.getTabAt(i);
			// Null tabs are skipped, so an index with no tab yields no match.
			if(tab != null &&
					CodebookApplication.getInstance().getEntrySegmentView() != null &&
					CodebookApplication.getInstance().getEntrySegmentView().getName()
							.contentEquals(tab.getContentDescription())
			) {
				return tab;
			}
		}
		return null;
	}
	
	/**
	 * URLFormatter.format runs before parsing, and the intent is built from its result. Any
	 * failure, including no app to open the link, shows a warning dialog.
	 */
	private void launchURL(String url)
	{
		try
	    {
	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLFormatter.format(url)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
	    }
	    catch(Exception e)
	    {
	    	AlertDialogFragment fragment = AlertDialogFragment.newInstance(this, builder -> {
				builder.setTitle(R.string.alert_launch_url_fail_title);
				builder.setIcon(R.drawable.ic_layer_warning);
				builder.setMessage(R.string.alert_launch_url_fail_text);
				builder.setPositiveButton(R.string.alert_ok_button_label, null);
			});
	    	fragment.show();
	    }
	}
	
	/**
	 * Runs once per new fragment, so opening an entry starts on the fields tab. Later reloads keep
	 * whatever tab the user picked.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		queueEvent("SelectedEntry");
		CodebookApplication.getInstance().setEntrySegmentView(EntrySegmentView.FieldsView);
	}
	
	/**
	 * Assumes the menu info comes from an adapter row, as it does for the registered fields list.
	 * Any other info type fails the cast.
	 */
	protected View getTargetViewFromContextMenu(ContextMenu.ContextMenuInfo info)
	{
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)info;
		View targetView = adapterMenuInfo.targetView;
		return targetView;
	}
	
	/**
	 * Builds the menu from the row's hidden mode text, matched case-insensitively. Copy is always
	 * offered, at most one type action follows, and then exactly one of reveal or mask. For
	 * example, a masked password row offers copy, toggle font and reveal.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		View targetView = getTargetViewFromContextMenu(menuInfo);
		
		TextView fieldTypeView = targetView.findViewById(R.id.fieldDisplayMode);
		TextView labelView = targetView.findViewById(R.id.fieldDisplayName);
		// A row without a label view yields menu titles built with an empty label.
		String label = labelView != null ? labelView.getText().toString() : "";
		String type = fieldTypeView.getText().toString();
		
		menu.setHeaderTitle(R.string.menu_header_field_options);
		menu.setHeaderIcon(R.drawable.ic_action_compose);
		
		menu.add(ArgumentKeys.FieldListDisplayGroupId, COPY_FIELD_VALUE_MENU_ID, 0, String.format(getString(R.string.copy_value_menu_label), label));
		
		if(type.equalsIgnoreCase("url"))
		{
			menu.add(ArgumentKeys.FieldListDisplayGroupId, LAUNCH_URL_FIELD_VALUE_MENU_ID, 1, String.format(getString(R.string.launch_url_menu_label), label));
		}
		else if(type.equalsIgnoreCase("phone"))
		{
			menu.add(ArgumentKeys.FieldListDisplayGroupId, DIAL_PHONE_FIELD_VALUE_MENU_ID, 2, String.format(getString(R.string.call_number_menu_label), label));
		}
		else if(type.equalsIgnoreCase("email"))
		{
			menu.add(ArgumentKeys.FieldListDisplayGroupId, COMPOSE_EMAIL_FIELD_VALUE_MENU_ID, 3, String.format(getString(R.string.compose_email_menu_label), label));
		}
		else if(type.equalsIgnoreCase("password"))
		{			
			menu.add(ArgumentKeys.FieldListDisplayGroupId, TOGGLE_FONT_FIELD_VALUE_MENU_ID, 4, R.string.toggle_pass_font_menu_label );
		}

		// The adapter decides the current mask state, so the menu offers only the action that
		// applies.
		if(fieldsAdapter.isFieldMasked(targetView)) {
			menu.add(ArgumentKeys.FieldListDisplayGroupId, REVEAL_FIELD_VALUE_MENU_ID, 5, String.format(getString(R.string.field_action_reveal_value), label));
		}else {
			menu.add(ArgumentKeys.FieldListDisplayGroupId, MASK_FIELD_VALUE_MENU_ID, 6, String.format(getString(R.string.field_action_mask_value), label));
		}

		queueEvent("TappedField");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.fragment_entry_display, container, false);
		return fragmentView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.option_menu_entry_display, menu);	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		if(item.getItemId() == R.id.entry_display_show_edit_entry_menu_item_id)
		{
			displayEntryEditor();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Handles only items in the field-list group and passes every other item to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{		
		View targetView = getTargetViewFromContextMenu(item.getMenuInfo());
	
		if(item.getGroupId() == ArgumentKeys.FieldListDisplayGroupId)
		{
			TextView fieldDisplayTextView = targetView.findViewById(R.id.fieldDisplayValue);
			TextView fieldValueTextView = targetView.findViewById(R.id.fieldDisplayRawValue);
			// Actions use the hidden raw value, not the displayed text, which may be masked.
			String value = fieldValueTextView.getText().toString();

			switch(item.getItemId())
			{
				case COPY_FIELD_VALUE_MENU_ID:
				{
					copyFieldValue(value);
					return true;
				}
				case LAUNCH_URL_FIELD_VALUE_MENU_ID:
				{
					launchURL(value);
					return true;
				}
				case DIAL_PHONE_FIELD_VALUE_MENU_ID:
				{
					dialNumber(value);
					return true;
				}
				case COMPOSE_EMAIL_FIELD_VALUE_MENU_ID:
				{
					composeEmail(value);
					return true;
				}
				case TOGGLE_FONT_FIELD_VALUE_MENU_ID:
				{
					// Font toggling changes the visible value view, not the raw one.
					toggleFont(fieldDisplayTextView);
					return true;
				}
				// Mask and reveal both toggle, because the menu offered only the one matching the
				// row's current state.
				case MASK_FIELD_VALUE_MENU_ID:
				{
					fieldsAdapter.toggleMaskedFieldDisplay(targetView);
					return true;
				}
				case REVEAL_FIELD_VALUE_MENU_ID:
				{
					fieldsAdapter.toggleMaskedFieldDisplay(targetView);
					return true;
				}
				default:
				{
					return false;
				}
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Unregistering here, paired with registering in onResume, means sync reloads happen only
		// while the fragment is resumed.
		EventBus.getDefault().unregister(this);
		// configureInterface builds a new adapter, with its own refresh, on resume.
		if(fieldsAdapter != null) {
			fieldsAdapter.stopMonitoring();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Delivered on the main thread because configureInterface touches views. A full reload rereads
	 * the entry and pops the fragment if the entry no longer exists.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSyncAppliedChanges(SyncAppliedChangesEvent e) {
		Timber.tag(TAG).d("Received SyncAppliedChangesEvent, reloading EntryDisplay");
		configureInterface();
	}
	
	/**
	 * Switches between monospace and default bold. Any typeface other than monospace, including
	 * the starting one, becomes monospace.
	 */
	private void toggleFont(TextView view)
	{
		Typeface typeface = view.getTypeface();

		if(typeface.equals(Typeface.MONOSPACE))
		{
			view.setTypeface(Typeface.DEFAULT_BOLD);
		}
		else
		{
			view.setTypeface(Typeface.MONOSPACE);
		}
	}
}
