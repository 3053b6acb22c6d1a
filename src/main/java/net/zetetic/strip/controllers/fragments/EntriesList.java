/*
 * Shows the entries of one category as a filterable list and sends user actions to other
 * fragments. configureInterface loads the category's entries from EntryRepository, builds a fresh
 * adapter, reattaches the filter watcher and restores the last filter text; it runs again after a
 * delete, a paste or a sync event. Taps, the context menu and the options menu open viewers and
 * editors, prompt for deletion, or copy, paste and move entries. Copy stores only an entry id on
 * the application object, and paste reads that id back and duplicates the entry, its fields and
 * its attachments on the disk executor before reloading on the main thread. Event bus registration
 * follows onResume and onPause.
 */
package net.zetetic.strip.controllers.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.helpers.ArgumentKeys;
import net.zetetic.strip.R;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.attachments.Attachment;
import net.zetetic.strip.models.attachments.Binary;
import net.zetetic.strip.models.attachments.Thumbnail;
import net.zetetic.strip.repositories.AttachmentRepository;
import net.zetetic.strip.repositories.BinaryRepository;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncAppliedChangesEvent;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.adapters.EntriesAdapter;
import net.zetetic.strip.views.listeners.EntryDeleteAware;
import net.zetetic.strip.views.listeners.EntryDeleteListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class EntriesList extends ZeteticListFragment implements EntryDeleteAware {
  /**
   * Item ids for the context menu, all added under ArgumentKeys.EntriesListGroupId;
   * onContextItemSelected switches on them, so they must stay distinct.
   */
  public static final int EDIT_ENTRY_MENU_ID  = 0;
  public static final int DELETE_ENTRY_MENU_ID = 1;
  public static final int COPY_ENTRY_MENU_ID = 2;
  public static final int PASTE_ENTRY_MENU_ID = 3;
  public static final int MOVE_ENTRY_MENU_ID = 4;

  private EntriesAdapter entriesAdapter;
  /**
   * Used to load entries, passed to the editors and assigned to pasted copies; newInstance sets
   * it, while the no-argument constructor leaves it null.
   */
  public String categoryId;
  public String categoryName;
  /**
   * Last text typed into filterText, kept so configureInterface can put it back after it replaces
   * the adapter.
   */
  private String filter;
  private EditText filterText;
  /**
   * Captured in onCreateOptionsMenu; updateOptionsMenu dereferences it, so it must be set before
   * copyEntry runs.
   */
  private Menu optionsMenu;

  private final EntryRepository entryRepository;
  private final FieldRepository fieldRepository;
  private final AttachmentRepository attachmentRepository;
  private final BinaryRepository binaryRepository;

  /**
   * Default construction creates a new instance of each repository; the four-argument constructor
   * lets callers supply their own.
   */
  public EntriesList() {
    this(new EntryRepository(), new FieldRepository(), new AttachmentRepository(), new BinaryRepository());
  }

  public EntriesList(EntryRepository entryRepository,
                     FieldRepository fieldRepository,
                     AttachmentRepository attachmentRepository,
                     BinaryRepository binaryRepository) {
    this.entryRepository = entryRepository;
    this.fieldRepository = fieldRepository;
    this.attachmentRepository = attachmentRepository;
    this.binaryRepository = binaryRepository;
  }

  /**
   * The category picker gets the entry through setEntry before it is pushed.
   */
  private void displayMoveEntryToCategoryList(Entry entry) {
    Fragment fragment = new SelectCategoryList();
    ((SelectCategoryList) fragment).setEntry(entry);
    pushFragment(fragment);
  }

  /**
   * Linear scan over the rows the adapter currently exposes, comparing ids; returns null when no
   * row matches.
   */
  private Entry findByEntryId(String entryId) {
    for(int i = 0; i < getListAdapter().getCount(); i++) {
      Entry entry = (Entry)getListAdapter().getItem(i);
      if (entry.id.equals(entryId)) {
        return entry;
      }
    }

    return null;
  }

  /**
   * The entry id comes from the row's hidden entry_row_id view. Default entries open EntryEditor,
   * note entries open NotesEditor, and any other type or an unknown id does nothing.
   */
  private void launchEntryEditor(View target) {
    TextView entryId = target.findViewById(R.id.entry_row_id);
    Entry entry = findByEntryId(entryId.getText().toString());
    if(entry != null) {
      if(entry.isDefaultEntry()) {
        Fragment fragment = new EntryEditor();
        Bundle  bundle = new Bundle();
        bundle.putString("entryId", entryId.getText().toString());
        bundle.putString("categoryId", categoryId);
        fragment.setArguments(bundle);
        pushFragment(fragment);
      }else if(entry.isNoteEntry()) {
        Fragment fragment = new NotesEditor();
        Bundle  bundle = new Bundle();
        bundle.putString("entryId", entry.id);
        // The second putString for categoryId below replaces this value, so the bundle carries
        // this list's categoryId rather than entry.categoryId.
        bundle.putString("categoryId", entry.categoryId);
        bundle.putInt("popDepth", 1);
        bundle.putString("categoryId", categoryId);
        bundle.putInt("EntryType", 1);
        bundle.putString("fieldTypeValue", entry.name);
        fragment.setArguments(bundle);
        pushFragment(fragment);
      }
    }
  }

  /**
   * Category id and name are written straight to fields, not into an arguments bundle.
   */
  public static EntriesList newInstance(String categoryId, String categoryName) {
    EntriesList list = new EntriesList();
    list.setCategoryId(categoryId);
    list.setCategoryName(categoryName);
    return list;
  }

  private void setCategoryId(String categoryId) {
    this.categoryId = categoryId;
  }

  private void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }

  /**
   * Refresh ListAdapter entry values and associated views.
   */
  @Override
  public void configureInterface() {
    setTitle(categoryName);

    List<Entry> entries = entryRepository.findByCategoryId(categoryId);
    // A new adapter on every call, so the list shows exactly what the repository returned for
    // categoryId.
    entriesAdapter = new EntriesAdapter(CodebookApplication.getInstance(), entries);
    setListAdapter(entriesAdapter);
    entriesAdapter.setValues(entries);

    if(filterText != null) {
      // Removing before adding keeps repeated calls from stacking duplicate watchers; setText then
      // fires onTextChanged, which reapplies the saved filter to the new adapter.
      filterText.removeTextChangedListener(filterListener);
      filterText.addTextChangedListener(filterListener);
      filterText.setText(this.filter);
    }
    ListView list = getListView();
    Drawable div = ResourcesCompat.getDrawable(getResources(), R.drawable.list_divider, CodebookApplication.getInstance().getTheme());
    int divHeight = getResources().getDimensionPixelSize(R.dimen.dividerHeight);
    list.setDivider(div);
    list.setDividerHeight(divHeight);

    // No Item view
    TextView tv = noItemsView(getString(R.string.no_item_text_for_entries));
    // Registered for the context menu so a long press on the empty view can still offer Paste; its
    // menu info is null, so no row actions appear.
    registerForContextMenu(tv);
    // The empty view is attached only once, even though configureInterface runs many times.
    if(null == list.getEmptyView()) {
      list.setEmptyView(tv);
    }
  }

  /**
   * Stores only the id; pasteEntry later reloads the entry from the repository, and
   * updateOptionsMenu reveals the Paste item.
   */
  protected void copyEntry(View target) {
    TextView entryId = target.findViewById(R.id.entry_row_id);
    CodebookApplication.getInstance().setEntryToCopy(entryId.getText().toString());
    updateOptionsMenu();
  }

  @Override
  public void entryDeleted() {
    // Reloads the list and then tells the application that data changed.
    configureInterface();
    CodebookApplication.getInstance().dataModelUpdated();
  }

  /**
   * Returns the long-pressed row, or null when there is no menu info, as for the empty view. Any
   * non-null info is assumed to be an AdapterContextMenuInfo.
   */
  protected View getTargetViewFromContextMenu(ContextMenu.ContextMenuInfo contextInfo) {
    View target = null;

    if (null != contextInfo) {
      AdapterView.AdapterContextMenuInfo adapterContextInfo = (AdapterView.AdapterContextMenuInfo) contextInfo;
      target = adapterContextInfo.targetView;
    }

    return target;
  }

  protected void handleDeleteRequest(View target) {
    promptForDeleteEntryConfirmation(target);
  }

  /// Lifecycle
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    registerForContextMenu(getListView());
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Items from other groups go to the superclass.
    if(item.getGroupId() == ArgumentKeys.EntriesListGroupId) {
      switch (item.getItemId()) {
        case EDIT_ENTRY_MENU_ID:
          launchEntryEditor(getTargetViewFromContextMenu(item.getMenuInfo()));
          return true;

        case DELETE_ENTRY_MENU_ID:
          handleDeleteRequest(getTargetViewFromContextMenu(item.getMenuInfo()));
          // The event is queued when the prompt opens, whether or not the user then confirms.
          queueEvent("DeleteEntry");
          return true;

        case COPY_ENTRY_MENU_ID:
          copyEntry(getTargetViewFromContextMenu(item.getMenuInfo()));
          queueEvent("CopiedEntry");
          return true;

        case PASTE_ENTRY_MENU_ID:
          pasteEntry();
          queueEvent("PastedEntry");
          return true;

        case MOVE_ENTRY_MENU_ID:
          // The target is non-null here because Move is only added when a row was selected.
          TextView entryId = getTargetViewFromContextMenu(item.getMenuInfo()).findViewById(R.id.entry_row_id);
          Entry entry = findByEntryId(entryId.getText().toString());
          displayMoveEntryToCategoryList(entry);
          queueEvent("MovedEntry");
          return true;

        default:
          return false;
      }
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    queueEvent("SelectedCategory");
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    View target = getTargetViewFromContextMenu(menuInfo);
    // Edit, Delete, Copy and Move need a row; Paste depends only on a stored copy id.
    boolean rowSelected = (null != target);

    if(null != target) {
      TextView header = target.findViewById(R.id.entry_row_name);
      menu.setHeaderTitle(StringHelper.ellipsis(header.getText()));

    }

    menu.setHeaderIcon(R.drawable.zeticon);
    if(rowSelected) {
      menu.add(ArgumentKeys.EntriesListGroupId, EDIT_ENTRY_MENU_ID, Menu.NONE, getString(R.string.edit_entry));
      menu.add(ArgumentKeys.EntriesListGroupId, DELETE_ENTRY_MENU_ID, Menu.FIRST, getString(R.string.delete_entry));
      menu.add(ArgumentKeys.EntriesListGroupId, COPY_ENTRY_MENU_ID, Menu.FIRST + 1, getString(R.string.copy_entry));
    }
    if(!StringHelper.isNullOrEmpty(CodebookApplication.getInstance().getEntryToCopy())) {
      // Shares order Menu.FIRST + 1 with Copy.
      menu.add(ArgumentKeys.EntriesListGroupId, PASTE_ENTRY_MENU_ID, Menu.FIRST + 1, getString(R.string.paste_entry));
    }
    if(rowSelected) {
      menu.add(ArgumentKeys.EntriesListGroupId, MOVE_ENTRY_MENU_ID, Menu.FIRST + 2, getString(R.string.move_entry));
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.entries_options, menu);
    // The menu is stored before updateOptionsMenu, which reads it.
    this.optionsMenu = menu;
    updateOptionsMenu();
  }

  @Override
  public void onListItemClick(ListView parent, View v, int position, long id) {
    super.onListItemClick(parent, v, position, id);

    // The item is taken by position from the adapter, which matches the filtered rows on screen.
    Entry entry = (Entry)parent.getAdapter().getItem(position);
    if(entry != null) {
      // The keyboard is dismissed before the next fragment is pushed.
      if (filterText != null) CodebookApplication.getInstance().dismissKeyboard(filterText.getWindowToken());
      if(entry.isDefaultEntry()) {
        Fragment fragment = new EntryDisplay();
        Bundle  bundle = new Bundle();
        bundle.putString("entryId", ((TextView)v.findViewById(R.id.entry_row_id)).getText().toString());
        bundle.putString("categoryId", categoryId);
        fragment.setArguments(bundle);
        pushFragment(fragment);
      }else if(entry.isNoteEntry()) {
        Fragment fragment = new NotesEditor();
        Bundle  bundle = new Bundle();
        bundle.putString("entryId", entry.id);
        // The type comes from the entry here, while launchEntryEditor passes a literal 1.
        bundle.putInt("EntryType", entry.getType());
        bundle.putString("categoryId", entry.categoryId);
        bundle.putString("fieldTypeValue", entry.name);
        bundle.putInt("popDepth", 1);
        fragment.setArguments(bundle);
        pushFragment(fragment);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId() == R.id.EntryMenuAddItem){
      Fragment fragment = new EntryEditor();
      Bundle  bundle = new Bundle();
      bundle.putInt("EntryType", 0);
      bundle.putString("categoryId", getBundleString("categoryId", categoryId));

      fragment.setArguments(bundle);
      pushFragment(fragment);
      return true;
    }else if(item.getItemId() == R.id.EntryMenuAddNote){
      Fragment fragment = new NotesEditor();
      Bundle  bundle = new Bundle();
      // No entryId is passed, so NotesEditor receives only the category, type and pop depth.
      bundle.putInt("popDepth", 1);
      bundle.putString("categoryId", this.categoryId);
      bundle.putInt("EntryType", 1);
      fragment.setArguments(bundle);
      pushFragment(fragment);
      return true;
    }else if(item.getItemId() == R.id.menuitem_select_favicon){
      pushFragment(new FavoriteSelectorList());
      return true;
    } else if (item.getItemId() == R.id.paste_entry) {
      pasteEntry();
      return true;
    }

    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with registration in onResume, so sync events only reach this list while it is
    // resumed.
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    EventBus.getDefault().register(this);
  }

  /**
   * Delivered on the main thread because configureInterface touches views.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSyncAppliedChanges(SyncAppliedChangesEvent event) {
    Timber.tag("ZeteticListFragment")
        .d("Received SyncAppliedChangesEvent, reloading EntriesList");
    configureInterface();
  }

  /**
   * Three hops: the progress indicator starts on the main thread, the copy runs on diskIO, and the
   * reload and progress end run back on the main thread.
   */
  protected void pasteEntry() {
    ApplicationExecutors executors = CodebookApplication.getInstance().getApplicationExecutors();
    executors.mainThread().execute(() -> {
      beginLongRunningOperation(R.string.copying_entry_in_progress);
      executors.diskIO().execute(() -> {
        Optional<Entry> originalOption = entryRepository.findById(CodebookApplication.getInstance().getEntryToCopy());
        if(originalOption.isPresent()) {
          Entry original = originalOption.get();
          Entry entry = original.copy();
          // The id is cleared before save; fields and attachments take entry.id after the save, so
          // the entry must be saved first.
          entry.setId("");
          if(!original.isNoteEntry())
            entry.name = String.format(this.getString(R.string.copy_name_format), entry.name);
          entry.categoryId = categoryId;
          entryRepository.save(entry);

          List<Field> fields = new ArrayList<>();
          for(Field field : fieldRepository.findByEntryId(original.id)) {
            Field newField = field.copy();
            newField.setId("");
            newField.entryId = entry.id;
            fields.add(newField);
          }

          // A note with exactly one field gets copy text inserted after its first line; its name
          // is rebuilt from that text, cut to NotesEditor.maxDisplayableEntryNameLength, and the
          // entry is saved again.
          if(original.isNoteEntry() && fields.size() == 1) {
            String insertedText = fields.get(0).insertCopyTextAtEndOfFirstLine(fields.get(0).value);
            fields.get(0).value = insertedText;
            entry.name = StringHelper.getTruncatedString(insertedText, NotesEditor.maxDisplayableEntryNameLength);
            entryRepository.save(entry);
          }

          List<Attachment> originalAttachments = attachmentRepository.findByEntryId(original.id);
          List<Attachment> attachments = new ArrayList<>();
          for(Attachment originalAttachment : originalAttachments) {
            // The binary is looked up from the original attachment before the copy is made.
            Binary originalBinary = binaryRepository.findByAttachment(originalAttachment);
            Attachment attachment = originalAttachment.copy();
            attachment.setId("");
            Optional<Thumbnail> thumbnailOptional = attachment.getThumbnail();
            // The thumbnail id is cleared too, together with the attachment and binary ids.
            if(thumbnailOptional.isPresent()) {
              thumbnailOptional.get().setId("");
            }
            attachment.setEntryId(entry.id);
            Binary binary = originalBinary.copy();
            binary.setId("");
            attachment.setBinary(binary);
            attachments.add(attachment);
          }

          // Fields and attachments are saved as batches only after every copy is built.
          fieldRepository.save(fields);
          attachmentRepository.save(attachments);

          executors.mainThread().execute(() -> {
            configureInterface();
            endLongRunningOperation();
            CodebookApplication.getInstance().dataModelUpdated();
          });
        } else {
          // When the stored id no longer resolves to an entry, nothing is copied and only the
          // progress indicator is closed.
          executors.mainThread().execute(this::endLongRunningOperation);
        }
      });
    });
  }

  /**
   * Only onTextChanged acts; it filters the current adapter and remembers the text.
   */
  private final TextWatcher filterListener = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
      if (adapter != null) {
        // The cast assumes the list adapter is an ArrayAdapter; a null adapter is skipped, but the
        // text is still recorded.
        adapter.getFilter().filter(s);
      }
      filter = s.toString();
    }
  };

  protected void promptForDeleteEntryConfirmation(View target) {
    TextView tv = (TextView)target.findViewById(R.id.entry_row_id);
    String entryId = tv.getText().toString();
    // A bare Entry carrying only the id is handed to EntryDeleteListener.
    Entry entry = new Entry();
    entry.id = entryId;
    AlertDialogFragment.newInstance(this, (builder) -> {
      builder.setTitle(R.string.title_delete_entry);
      builder.setIcon(R.drawable.ic_delete_black_24dp);
      builder.setMessage(getString(R.string.delete_entry_confirm));
      // Cancel has no listener; only the delete button runs EntryDeleteListener, which receives
      // this fragment and the executors.
      builder.setNegativeButton(R.string.alert_cancel_button, null);
      builder.setPositiveButton(R.string.alert_delete_button,
          new EntryDeleteListener(CodebookApplication.getInstance().getApplicationExecutors(), this, this, entryRepository, entry));
    }).show();
  }

  /**
   * The Paste item is visible exactly when the application holds a non-empty id to copy.
   */
  private void updateOptionsMenu() {
    this.optionsMenu
        .findItem(R.id.paste_entry)
        .setVisible(!StringHelper.isNullOrEmpty(CodebookApplication.getInstance().getEntryToCopy()));
  }
}
