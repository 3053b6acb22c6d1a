/*
 * Lets the user edit either a note's text or a single field's value in one full-screen text box,
 * and runs a find-in-text bar over it. Arguments passed to the fragment choose the mode:
 * "EntryType" 1 loads and saves a note through the entry and field repositories, and "EntryType" 0
 * hands the typed text back through an event. The text and selection are saved and restored across
 * recreation, and viewRestored stops configureInterface from reloading stored content over them.
 * Each repository write sets didUpdateModel, so onDestroy tells the application about the change
 * once. onResume and onPause bracket the visible period with begin and end editing calls to the
 * application.
 */
package net.zetetic.strip.controllers.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Optional;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.PersistableRepository;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.tasks.UpdateEntryLastTouchedTask;

/*
 * Editor for notes and field values
 */
public class NotesEditor extends ZeteticFragment 
{
	/*
	 * Fields
	 */
	EditText editor;
	/**
	 * Search box of the find bar; may be null if the layout has no such view, which
	 * onOptionsItemSelected checks before focusing it.
	 */
	EditText searchField;
	ImageButton previousButton;
	ImageButton nextButton;
	
	/**
	 * Number of fragments popped after the done action; cached from the "popDepth" argument in
	 * configureInterface.
	 */
	int popDepth;
	/**
	 * These two are read from the arguments in configureInterface and are sent with the
	 * "fieldLabelSelected" event when the fragment is in field mode (EntryType 0).
	 */
	String transientId;
	String fieldTypeId;
	/**
	 * Set when onCreateView restores saved text. configureInterface then skips setContent, so
	 * it cannot overwrite what the user typed.
	 */
	boolean viewRestored = false;
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreateView, so the saved text and selection
	 * are read back under the same names.
	 */
	final String noteContentKey = "note-content";
	final String cursorStartKey = "cursor-start";
	final String cursorEndKey = "cursor-end";
	/**
	 * Longest name, in characters, given to a note entry; SaveNote builds the name by truncating
	 * the note text to this length.
	 */
	public static final int maxDisplayableEntryNameLength = 30;	
	/**
	 * Set by SaveNote whenever it writes an entry or field, and cleared by onDestroy after it
	 * notifies the application, so one editing session sends at most one update.
	 */
	private boolean didUpdateModel = false; 
	
	/**
	 * Direction argument for performSearch; forward searches from the end of the selection and
	 * backward from just before its start.
	 */
	public enum SearchDirection
	{
		forward,
		backward,
	}
	
	/*
	 * Lifecycle
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_notes_editor,
				container, false);
		// Restores only when a bundle from onSaveInstanceState exists; a missing cursor key falls
		// back to position 0.
		if( savedInstanceState != null && savedInstanceState.containsKey(noteContentKey))
		{
			if( editor == null )
				editor = (EditText)findViewById(R.id.notesField);
			
			String content = savedInstanceState.getString(noteContentKey);
			if( editor != null && content != null )
				editor.setText(content);
			
			int start = savedInstanceState.containsKey(cursorStartKey) ? savedInstanceState.getInt(cursorStartKey) : 0;
			int end =  savedInstanceState.containsKey(cursorEndKey) ? savedInstanceState.getInt(cursorEndKey) : 0;
			
			if( editor != null )
				editor.setSelection(start, end);
			// Marks the view as restored so configureInterface skips setContent and keeps the
			// restored text.
			viewRestored = true;
		}
		return rootView;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		didUpdateModel = false;
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		if( editor == null )
			editor = (EditText)findViewById(R.id.notesField);
		
		// A null text is stored as an empty string, so onCreateView still finds the content key
		// and treats the view as restored.
		outState.putString(noteContentKey, editor.getText() == null ? "" : editor.getText().toString());
		outState.putInt(cursorStartKey, editor.getSelectionStart());
		outState.putInt(cursorEndKey, editor.getSelectionEnd());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.notes_editor, menu);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Sends the update only if a save actually changed data; unchanged notes send nothing.
		if(didUpdateModel)
		{
			didUpdateModel = false;
			CodebookApplication.getInstance().dataModelUpdated();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();		
		// Paired with endDataModelEditing in onPause, so each resume is matched by one pause.
		CodebookApplication.getInstance().beginDataModelEditing();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		CodebookApplication.getInstance().endDataModelEditing();
	}
	
	/**
	 * Writes the note text in one of two ways. With no "entryId" argument it creates a type 1
	 * entry and a field at index 0 that holds the whole text. With an "entryId" it updates the
	 * entry name and the first field of that entry, but only where the value differs. For example,
	 * a 50-character note gives an entry name cut to 30 characters.
	 */
	private void SaveNote(final String value)
	{
		EntryRepository entryRepository = new EntryRepository();
		PersistableRepository<Field> fieldRepository = new FieldRepository();
		Field field;
		final String entryId = getArgument("entryId");
		
		if( StringHelper.isNullOrEmpty(entryId) )
		{
			// Create
			
			final Entry entry = new Entry();
			entry.categoryId = super.getArgument("categoryId");
			entry.name = StringHelper.getTruncatedString(value, maxDisplayableEntryNameLength);
			entry.setType(1);
			entry.setImage("icon_notepad.png");
			// The entry is saved first, and its id is then copied into the new field to link the
			// two.
			entryRepository.save(entry);
			
			field = new Field();
			field.entryId = entry.id;
			field.idx = 0;
			field.value = value;
			fieldRepository.save(field);
			queueEvent("CreateNote");
			didUpdateModel = true;
		}
		else 
		{
			// Update
			
			final Optional<Entry> entryOptional = entryRepository.findById(entryId);
			if( entryOptional.isPresent() )
			{		
				final Entry entry = entryOptional.get();
				
				// Update the entry name if truncation applies
				final String entryName = StringHelper.getTruncatedString(value, maxDisplayableEntryNameLength);
				// If the truncated name is unchanged, the entry is not saved again and
				// didUpdateModel is not set by this step.
				if(!entryName.equals(entry.name))
				{
					entry.name = entryName;
					entryRepository.save(entry);
					didUpdateModel = true;
				}
			}
			
			// If the entry has no fields, the text is not stored anywhere on this path.
			field = findNoteFieldByEntryId(entryId);
			if( field != null )
			{
				if(!field.value.equals(value))
				{
					field.value = value;
					fieldRepository.save(field);
					didUpdateModel = true;
				}
			}
		}
	}
	
	/**
	 * Returns the first field the repository lists for the entry, or null when the list is null or
	 * empty; callers treat that first field as the note body.
	 */
	private Field findNoteFieldByEntryId(String entryId)
	{
		final FieldRepository fieldRepository = new FieldRepository();
		final List<Field> fields = fieldRepository.findByEntryId(entryId);
		if( fields != null && fields.size() > 0 )
			return fields.get(0);
	
		return null;
	}
	
	// Updates the last touched time of the entry if it exists
	private void markTouchedIfExists()
	{
		// Runs only when an existing note is reopened; a new note has no "entryId" and nothing is
		// marked.
		final String entryId = getArgument("entryId");
		if( !StringHelper.isNullOrEmpty(entryId) )
		{
			final EntryRepository entryRepo = new EntryRepository();
			final Optional<Entry> entryOptional = entryRepo.findById(entryId);
			if( entryOptional.isPresent() )
			{
				final Entry entry = entryOptional.get();
				final UpdateEntryLastTouchedTask task = new UpdateEntryLastTouchedTask();
				task.execute(entry);
			}
		}
	}
	
	/**
	 * Case-insensitive find that selects the next or previous match and wraps around the text. For
	 * example, with "abcabc", the term "bc" and the cursor at 0, forward selects 1 to 3, then 4 to
	 * 6, then wraps back to 1 to 3. Going backward from a selection of 4 to 6, it seeks from 3 and
	 * lastIndexOf finds 1. The match length is taken from the search term.
	 */
	private void performSearch(SearchDirection direction)
	{
		if( editor != null )
		{
			final Editable searchTerm = searchField.getText();
			final Editable textToSearch = editor.getText();
			
			if( !StringHelper.isNullOrEmpty(searchTerm.toString()) && !StringHelper.isNullOrEmpty(textToSearch.toString()) )
			{
				final String term = searchTerm.toString().toLowerCase();
				final String haystack = textToSearch.toString().toLowerCase();
				
				int cursorPosition, seekPosition;
				
				if( direction == SearchDirection.forward )
					seekPosition = editor.getSelectionEnd();
				else 
				{
					// Starting one character before the selection lets a backward search skip the
					// match already selected; at position 0 it starts from the end of the text
					// instead.
					seekPosition = editor.getSelectionStart() - 1;
					if( seekPosition == -1 )
						seekPosition = textToSearch.length();
				}
				
				// No cursor position to search from
				if( seekPosition == -1 )
					return;
				
				// Collapse the current selection to the search start
				editor.setSelection(seekPosition, seekPosition);
				
				if( direction == SearchDirection.forward )
					cursorPosition = haystack.indexOf(term, seekPosition);
				else
					cursorPosition = haystack.lastIndexOf(term, seekPosition);
				
				// Wrap around when nothing is found past the cursor
				if( cursorPosition == -1 )
				{
					if( direction == SearchDirection.forward )
						cursorPosition = haystack.indexOf(term, 0);
					else
						cursorPosition = haystack.lastIndexOf(term, haystack.length() - 1);
				}
				
				if( cursorPosition != -1 )
				{
					// Focus is requested before setting the selection so the highlighted match is
					// shown in the editor.
					editor.requestFocus();
					editor.setSelection(cursorPosition, cursorPosition + searchTerm.toString().length());
				}
			}
		}
	}
	
	/*
	 * Methods
	 */
	private void setContent(EditText field)
	{
		// Fetch the current input method
		final String activeInputMethod  = Settings.Secure.getString(
				CodebookApplication.getInstance().getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);

		// Other input methods get the visible password variation
		boolean usesOwnKeyboard = this.getString(R.string.sesame_password_keyboard_id).equals(activeInputMethod);
		// The two branches differ only in the visible-password variation flag.
		if (usesOwnKeyboard)
			field.setInputType(
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
							| InputType.TYPE_TEXT_FLAG_MULTI_LINE
							| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
							| InputType.TYPE_CLASS_TEXT);
		else
			field.setInputType(
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
							| InputType.TYPE_TEXT_FLAG_MULTI_LINE
							| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							| InputType.TYPE_CLASS_TEXT);

		Typeface plain = android.graphics.Typeface.DEFAULT;
		field.setTypeface(plain);
		field.setTypeface(plain);
		
		// Note mode loads the stored note body when an entry exists, and only a brand-new note
		// gets keyboard focus. Other modes show the "fieldTypeValue" argument.
		if (getArgumentInteger("EntryType") == 1)
		{
			// Attempt to find an existing note field
			String entryId = getArgument("entryId");
			if( !StringHelper.isNullOrEmpty(entryId) )
			{
				Field existingField = findNoteFieldByEntryId(entryId);
				if( existingField != null )
				{
					field.setText(existingField.value);
				}
			}
			else
			{
				// Focus the note view for entry
				CodebookApplication.getInstance().setKeyboardFocus(field);			
			}
		}
		else
			field.setText(getArgument("fieldTypeValue"));
	}
	
	/*
	 * Configures the notes editor view
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void configureInterface() 
	{
		setTitle("");
		previousButton = (ImageButton)findViewById(R.id.previous);
		nextButton = (ImageButton)findViewById(R.id.next);
		
		// These arguments are cached in fields because the options menu and search handlers use
		// them after this method returns.
		Activity parent = getActivity();
		popDepth = getArgumentInteger("popDepth");
		transientId = getArgument("transientId");
		fieldTypeId = getArgument("fieldTypeId");
		
		editor = (EditText)findViewById(R.id.notesField);
		// This prevents embedded text fields from having their text reset after being minimized.
		if(!viewRestored)
			setContent(editor);
		
		final ScrollView notesScrollView = (ScrollView)getActivity().findViewById(R.id.note_scroll_view);
		notesScrollView.setSmoothScrollingEnabled(true);
	    
		// Keeps the keyboard open and resizes the window so the text above it stays visible.
		parent.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// Both arrow buttons act only on ACTION_UP and consume it; other touch actions return
		// false and pass on.
		previousButton.setOnTouchListener((View v, MotionEvent event) -> {
			if(event.getAction() == MotionEvent.ACTION_UP) 
			{
				performSearch(SearchDirection.backward);
				return true;
			}
			return false;
		});
	    	
		nextButton.setOnTouchListener((View v, MotionEvent event) -> {
			if(event.getAction() == MotionEvent.ACTION_UP) 
			{
				performSearch(SearchDirection.forward);
				return true;
			}
			return false;
		});
	    
		searchField = (EditText)findViewById(R.id.search);
		if( searchField != null )
		{
			// Returns false so the editor's default action handling still runs after the search.
			searchField.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
					performSearch(SearchDirection.forward);
				return false;
			});
		}
		
		// Update the last touched time on the entry if we're re-opening this note
		markTouchedIfExists();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The done action dismisses the keyboard, sends the text according to "EntryType", then
		// pops popDepth fragments. An EntryType other than 0 or 1 neither saves nor sends anything
		// before the pop.
		if (item.getItemId() == R.id.next_action)
		{
			Activity parent = getActivity();
			EditText field = (EditText)parent.findViewById(R.id.notesField);
			String value = field.getText().toString();
			
			// Hide the keyboard
			CodebookApplication.getInstance().dismissKeyboard(field.getWindowToken());
			
			// Type 0 reports the field label, type 1 saves the note
			Integer entryType = getArgumentInteger("EntryType");
			if( entryType == 0 )
			{
				EventService.getInstance().fireEvent(this, "fieldLabelSelected",
						transientId, fieldTypeId, value);
			} 
			else if( entryType == 1 )
			{
				SaveNote(value);
			}
			
			popFragmentTimes(popDepth);
			return true;
		}
		else if( item.getItemId() == R.id.action_find_in_note )
		{
			LinearLayout searchBarContainer = (LinearLayout)findViewById(R.id.search_bar_frame);
			if( searchBarContainer != null )
			{
				// Each press toggles the find bar between GONE and VISIBLE, and focuses the search
				// box both times if it exists.
				searchBarContainer.setVisibility(searchBarContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
				if( searchField != null )
					CodebookApplication.getInstance().setKeyboardFocus(searchField);				
			}
		}
		
		// Only the done action is reported as handled; the find action falls through to false.
		return false;
	}
}
