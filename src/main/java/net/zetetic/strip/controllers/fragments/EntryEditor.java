/*
 * Lets the user create or edit one entry: its name, category, icon, favorite flag, ordered fields
 * and file attachments. loadData fills the model from fragment arguments and repositories, and
 * configureInterface then binds that model to the views. Child fragments send edits back through
 * event-service events, and dialogs and list callbacks change the in-memory fields and attachments
 * and record removals in deletedFields and deletedAttachments. Nothing except the favorite toggle
 * is written until saveEntry, which saves only what changed on the disk executor and then pops the
 * fragment. Photo imports run on the disk executor and post results to the main thread.
 */
package net.zetetic.strip.controllers.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Optional;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.viewbinders.LabelSelectorViewBinding;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.core.Consumer;
import net.zetetic.strip.core.generic.CollectionChangedObserver;
import net.zetetic.strip.helpers.ArgumentsRunnable;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.helpers.FileHelper;
import net.zetetic.strip.helpers.FilterEvents;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.CompressionOption;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.attachments.Attachment;
import net.zetetic.strip.models.attachments.AttachmentResponse;
import net.zetetic.strip.models.attachments.AttachmentResponseErrorAdapter;
import net.zetetic.strip.models.attachments.AttachmentResponseStatus;
import net.zetetic.strip.repositories.AttachmentRepository;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.SchemaManager;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.services.FileService;
import net.zetetic.strip.services.FilteredAction;
import net.zetetic.strip.services.NotificationService;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.EntryCategoryView;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.AttachmentAdapter;
import net.zetetic.strip.views.adapters.EntryEditorFieldsAdapter;
import net.zetetic.strip.views.listeners.EntryDeleteAware;
import net.zetetic.strip.views.listeners.EntryDeleteListener;
import net.zetetic.strip.views.listeners.GroupControlTouchListener;
import net.zetetic.strip.views.listeners.OnFieldRemovedAware;
import net.zetetic.strip.views.listeners.SelectedImageAware;

import timber.log.Timber;

public class EntryEditor extends ZeteticFragment implements SelectedImageAware, OnFieldRemovedAware, View.OnClickListener, EntryDeleteAware, CollectionChangedObserver<Attachment> {

	/**
	 * Resolved in loadData; configureInterface reads its name, and displayTitleSelector reads its
	 * id.
	 */
	private Category category;
	/**
	 * Model written by saveEntry; its name, category and image are overwritten from the pending
	 * fields below just before saving.
	 */
	private Entry entry;
	/**
	 * Null when creating a new entry, which hides the delete button and selects the create title.
	 */
	String entryId;
	/**
	 * Pending name and category id, set from arguments or by the title selector event, and copied
	 * into entry when saving.
	 */
	String entryName;
	String categoryId;
	/**
	 * Icon name chosen by the image selector; it falls back to the entry's image, then the
	 * category's image.
	 */
	String selectedImageName;

	private TouchListView entryFieldList;
	private EntryEditorFieldsAdapter entryFieldListAdapter;
	/**
	 * Row index captured on long click and read later by onContextItemSelected to find the field
	 * being edited.
	 */
	private int fieldListSelectedPosition;

	/**
	 * Working copy of the entry's fields; list order becomes each field's idx on save.
	 */
	List<Field> fields;
	/**
	 * Fields removed in the editor, deleted from the repository only when saveEntry runs.
	 */
	List<Field> deletedFields;
	View footerView;

	/**
	 * Null until loadData runs, so the loaded list is kept when the view is rebuilt.
	 */
	List<Attachment> attachments = null;
	/**
	 * Attachments removed through itemRemoved, deleted from the repository on save.
	 */
	List<Attachment> deletedAttachments = null;
	AttachmentAdapter attachmentsAdapter = null;

	private ImageSelector imageSelector;

	private final int ENTRY_FIELD_LIST_ITEM_HEIGHT = 50;
	/**
	 * Request codes tell onActivityResult which picker returned; the camera code is also used by
	 * onRequestPermissionsResult's caller.
	 */
	private final int CAPTURE_PHOTO_LIBRARY_IMAGE_REQUEST = 0;
	private final int CAPTURE_PHOTO_IMAGE_REQUEST = 1;
	private final int CODEBOOK_PERMISSIONS_REQUEST_CAMERA = 99;

	private FloatingActionButton addActionButton = null;
	private TabLayout.OnTabSelectedListener tabSelectedListener;
	/**
	 * A "file:" URI string for the temporary camera output, set by launchCameraCapture and read
	 * back when the camera returns.
	 */
	private String currentCameraPhotoPath = null;
	private final FileService fileService = new FileService();

	private final ApplicationExecutors executors = CodebookApplication.getInstance().getApplicationExecutors();

	/**
	 * Set whenever something is persisted or deleted; onDestroy uses it to decide whether to
	 * announce a data model update.
	 */
	private boolean didUpdateModel = false;

	private final EntryRepository entryRepository;
	private final CategoryRepository categoryRepository;
	private final FieldRepository fieldRepository;
	private AttachmentRepository attachmentRepository;

	/**
	 * Posts to the main thread because callers may run on a worker; it updates the attachment
	 * indicator from the current list size.
	 */
	private void attachmentCollectionChanged() {
		CodebookApplication
				.getInstance()
				.getApplicationExecutors()
				.mainThread()
				.execute(() -> {
					EntryCategoryView entryCategoryView = findViewById(R.id.entry_category_view);
					entryCategoryView.setHasAttachments(attachments != null && attachments.size() > 0);
				});
	}

	/**
	 * The progress bar is looked up on each call and skipped when the view has no such bar.
	 */
	private void beginAttachmentProcessing() {
		executors.mainThread().execute(() -> {
            ProgressBar progressBar = findViewById(R.id.progress_bar);
            if (progressBar != null) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
        });
	}

	/**
	 * Wires the field list: drag-reorder, long press for the context menu, tap to edit, and an
	 * "add label" footer row.
	 */
	private void createFieldsList(final LayoutInflater layoutInflater, View view) {

		TouchListView fieldList = view.findViewById(R.id.entry_field_list);
		fieldList.setDropListener((from, to) -> {

			// Drops at or past the end of the fields list, such as onto the footer row, are
			// ignored.
			if (to >= fields.size()) {
				return;
			}

			// Moving from 0 to 2 in a list of three removes the first field, sets its idx to 2 and
			// reinserts it at position 2; saveEntry re-sequences all indices anyway.
			Field field = fields.get(from);
			fields.remove(field);
			field.idx = to;
			fields.add(to, field);
			fieldList.invalidateViews();
		});

		fieldList.setOnItemLongClickListener((parent, itemView, position, id) -> {

			// Stored before opening the menu, since onContextItemSelected only receives the menu
			// item.
			fieldListSelectedPosition = position;
			getActivity().openContextMenu(parent);

			return true;
		});

		fieldList.setOnItemClickListener((parent, itemView, position, id) -> {
			// The row's hidden text views carry the field's identity and values; the mode text
			// "note" routes to the notes editor.
			String transientId = ((TextView) itemView.findViewById(R.id.fieldTransientId)).getText().toString();
			String fieldTypeId = ((TextView) itemView.findViewById(R.id.fieldId)).getText().toString();
			String labelName = ((TextView) itemView.findViewById(R.id.fieldName)).getText().toString();
			String fieldTypeValue = ((TextView) itemView.findViewById(R.id.fieldRawValue)).getText().toString();
			String fieldTypeName = ((TextView) itemView.findViewById(R.id.fieldMode)).getText().toString();

			displayEditLabelSelector(transientId, fieldTypeId, labelName, fieldTypeValue, fieldTypeName);
		});

		// All three click targets of the footer open the label selector, and the touch listeners
		// tint the plus block and label together.
		footerView = layoutInflater.inflate(R.layout.entry_editor_add_label_item, null);
		footerView.setOnClickListener(this::displayAddLabelSelector);
		TextView footerLabel = footerView.findViewById(R.id.entry_editor_add_label_item_text);
		View plusBlock = footerView.findViewById(R.id.entry_add_label_plus_block);

		plusBlock.setOnTouchListener(new GroupControlTouchListener(R.color.sectionbackground, R.color.add_label_selected, plusBlock, footerLabel));
		footerLabel.setOnTouchListener(new GroupControlTouchListener(R.color.sectionbackground, R.color.add_label_selected, plusBlock, footerLabel));

		plusBlock.setOnClickListener(this::displayAddLabelSelector);
		footerLabel.setOnClickListener(this::displayAddLabelSelector);

		fieldList.addFooterView(footerView);
	}

	/**
	 * Each filtered action is built in the constructors from its source fragment classes and
	 * registered with the event service in onAttach.
	 */
	final FilteredAction imageSelected;
	final ArgumentsRunnable imageSelectedAction = new ArgumentsRunnable() {
		@Override
		public void invoke(Object... args) {
			// The first event argument is the chosen image name; it takes effect when
			// configureInterface or saveEntry next reads it.
			String selectedImage = (String) args[0];
			selectedImageName = selectedImage;
		}
	};

	final FilteredAction entryNameCategoryNameChanged;
	final ArgumentsRunnable entryNameCategoryChangedAction = new ArgumentsRunnable() {
		@Override
		public void invoke(Object... args) {
			// Arguments are the new entry name followed by the category id.
			EntryEditor.this.entryName = (String) args[0];
			EntryEditor.this.categoryId = (String) args[1];
		}
	};

	final FilteredAction fieldSelected;
	final ArgumentsRunnable newFieldSelectedAction = new ArgumentsRunnable() {
		@Override
		public void invoke(Object... args) {
			// Arguments are the transient id (null for a new label), the field type id and the
			// value.
			String transientId = (String) args[0];
			String fieldTypeId = (String) args[1];
			String labelValue = (String) args[2];

			if (fields == null) {
				fields = new ArrayList<>();
			}
			// load the entry if it is not loaded yet so that a new field is linked to it
			if (entry == null) {
				entry = getEntry(getArgument("entryId"));
			}

			// A known transient id updates that field's value in place; an unknown or null id
			// appends a new field linked to the entry.
			if (transientId != null) {
				Field field = findFieldByTransientId(transientId);
				if (field != null) {
					field.value = labelValue;
				} else {
					fields.add(new Field("", entry.id, 0L, fieldTypeId, labelValue));
				}
			} else {
				fields.add(new Field("", entry.id, 0L, fieldTypeId, labelValue));
			}
		}
	};

	/**
	 * Both constructors build the same three event filters; this one also creates its own
	 * repositories.
	 */
	public EntryEditor() {

		imageSelected = FilterEvents.from(ImageSelector.class).thenInvoke(imageSelectedAction);
		entryNameCategoryNameChanged = FilterEvents.from(EntryTitleSelector.class).thenInvoke(entryNameCategoryChangedAction);
		fieldSelected = FilterEvents.from(FieldEditor.class, FrequentlyUsedSelector.class, NotesEditor.class).thenInvoke(newFieldSelectedAction);
		entryRepository = new EntryRepository();
		categoryRepository = new CategoryRepository();
		fieldRepository = new FieldRepository();
		attachmentRepository = new AttachmentRepository();
	}

	/**
	 * Takes the entry, category and field repositories from the caller, while the attachment
	 * repository is still created here.
	 */
	public EntryEditor(EntryRepository entryRepository, CategoryRepository categoryRepository, FieldRepository fieldRepository) {

		imageSelected = FilterEvents.from(ImageSelector.class).thenInvoke(imageSelectedAction);
		entryNameCategoryNameChanged = FilterEvents.from(EntryTitleSelector.class).thenInvoke(entryNameCategoryChangedAction);
		fieldSelected = FilterEvents.from(FieldEditor.class, FrequentlyUsedSelector.class, NotesEditor.class).thenInvoke(newFieldSelectedAction);
		this.entryRepository = entryRepository;
		this.categoryRepository = categoryRepository;
		this.fieldRepository = fieldRepository;
		attachmentRepository = new AttachmentRepository();
	}

	private void displayAddLabelSelector(View view) {
		pushFragment(new LabelSelector());
	}

	/**
	 * Packs the field's current values into arguments for the child editor, with popDepth 1, and
	 * queues an event naming the kind of edit.
	 */
	private void displayEditLabelSelector(String transientId, String fieldTypeId, String labelName, String fieldTypeValue, String fieldTypeName) {
		Fragment fragment;
		Bundle args = new Bundle();

		args.putString("transientId", transientId);
		args.putString("fieldTypeId", fieldTypeId);
		args.putString("labelName", labelName);
		args.putString("fieldTypeValue", fieldTypeValue);
		args.putInt("popDepth", 1);

		// Note fields open the notes editor in edit state, and all other field types open the
		// generic field editor.
		if (fieldTypeName.equals("note")) {
			fragment = new NotesEditor();
			args.putString("initialState", "edit");
			queueEvent("ViewNoteField");
		} else {
			fragment = new FieldEditor();
			queueEvent("EditField");
		}

		fragment.setArguments(args);
		pushFragment(fragment);
	}

	/**
	 * Kept in a field as well as pushed; the chosen name returns through the imageSelected event.
	 */
	private void displayImageSelector() {
		imageSelector = new ImageSelector();
		pushFragment(imageSelector);
		queueEvent("EditEntryIcon");
	}

	/**
	 * The selected segment is stored on the application, so the fields or attachments choice
	 * carries over to later editors.
	 */
	private void displaySelectedView() {
		LinearLayout fieldsLayout = findViewById(R.id.field_layout);
		LinearLayout attachmentsLayout = findViewById(R.id.attachment_layout);

		if (CodebookApplication.getInstance().getEntrySegmentView() == EntrySegmentView.FieldsView) {
			fieldsLayout.setVisibility(View.VISIBLE);
			attachmentsLayout.setVisibility(View.GONE);
		} else {
			fieldsLayout.setVisibility(View.GONE);
			attachmentsLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Seeds the title selector with the current name and category; its result returns through the
	 * entryCategoryChanged event.
	 */
	private void displayTitleSelector(View v) {
		Fragment fragment = new EntryTitleSelector();
		Bundle bundle = new Bundle();

		bundle.putString("entryName", entry.name);
		bundle.putString("categoryId", category.id);
		fragment.setArguments(bundle);
		pushFragment(fragment);
	}

	private void endAttachmentProcessing() {
		executors.mainThread().execute(() -> {
            ProgressBar progressBar = findViewById(R.id.progress_bar);
            if (progressBar != null) {
                progressBar.setVisibility(ProgressBar.INVISIBLE);
            }
        });
	}

	/**
	 * Returns the first field whose transientId matches, or null when there is no match or fields
	 * is not loaded yet.
	 */
	private Field findFieldByTransientId(String transientId) {

		Field fieldToReturn = null;

		if (fields == null) {
			return null;
		}

		for(Field field : fields) {
			if (field.transientId.equals(transientId)) {
				fieldToReturn = field;
				break;
			}
		}

		return fieldToReturn;
	}

	/**
	 * Matches a tab to the stored segment by comparing the tab's content description with the
	 * segment name; null tabs are skipped.
	 */
	private TabLayout.Tab getTabForDisplayView() {
		TabLayout tabLayout = findViewById(R.id.tab_layout);

		for (int i = 0; i <= tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null) {
				if (CodebookApplication.getInstance().getEntrySegmentView() != null && CodebookApplication.getInstance().getEntrySegmentView().getName().contentEquals(tab.getContentDescription())) {
					return tab;
				}
			}
		}
		return null;
	}

	private View getTargetViewFromContextMenu(ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		return info.targetView;
	}

	/**
	 * Without camera permission it asks for it, and onRequestPermissionsResult launches the camera
	 * once it is granted.
	 */
	private void initiateCameraCapture() {

		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String [] { Manifest.permission.CAMERA }, CODEBOOK_PERMISSIONS_REQUEST_CAMERA);
		} else {
			launchCameraCapture();
		}
	}

	private void initiatePhotoLibraryCapture() {
		launchPhotoLibraryCapture();
	}

	/**
	 * Cancelled responses come from the user choosing Cancel at the compression prompt, so they
	 * are left out; the dialog shows only when a real failure remains.
	 */
	private void reportAttachmentCaptureFailure(List<AttachmentResponse> failedResponses) {
		List<AttachmentResponse> responses = Collections.filter(failedResponses, response -> response.getResponseStatus() != AttachmentResponseStatus.Cancel);
		if (responses.size() > 0) {
			AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(this, builder -> {
                AttachmentResponseErrorAdapter adapter = new AttachmentResponseErrorAdapter(responses);
                builder.setIcon(R.drawable.ic_error_white_24dp);
                builder.setTitle("Failed Imports");
                builder.setAdapter(adapter, null);
                builder.setPositiveButton(R.string.ok, null);
            });
			alertDialogFragment.show();
		}
	}

	/**
	 * Shows a single failure with the given title and message.
	 */
	private void reportAttachmentCaptureFailure(String title, String reason) {
		AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(this, builder -> {
            builder.setIcon(R.drawable.ic_error_white_24dp);
            builder.setTitle(title);
            builder.setMessage(reason);
            builder.setPositiveButton(R.string.ok, null);
        });
		alertDialogFragment.show();
	}

	protected void checkDatabaseFragmentation() {
		SchemaManager.getInstance().vacuumIfNecessary();
	}

	/**
	 * Rebinds every view to the current model; it runs again after a field is removed, so it has
	 * to tolerate repeated calls.
	 */
	@Override
	public void configureInterface() {

		TabLayout tabLayout = findViewById(R.id.tab_layout);
		if (tabLayout != null) {
			// The previous listener is removed first so repeated calls do not stack several tab
			// listeners.
			tabLayout.removeOnTabSelectedListener(tabSelectedListener);
			tabSelectedListener = new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					EntrySegmentView targetSegmentView;
					// A tab without a content description falls back to the attachments segment.
					if (tab == null || tab.getContentDescription() == null) {
						targetSegmentView = EntrySegmentView.AttachmentsView;
					} else {
						targetSegmentView = tab.getContentDescription().equals(EntrySegmentView.FieldsView.getName()) ? EntrySegmentView.FieldsView : EntrySegmentView.AttachmentsView;
					}
					CodebookApplication.getInstance().setEntrySegmentView(targetSegmentView);
					setActionButtonVisibility();
					displaySelectedView();
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) { }

				@Override
				public void onTabReselected(TabLayout.Tab tab) { }
			};
			tabLayout.addOnTabSelectedListener(tabSelectedListener);
		}

		GridView gridView = findViewById(R.id.attachment_grid);
		if (gridView != null) {
			// A new adapter over the same attachments list each time, with this fragment acting as
			// both removal confirmer and observer.
			attachmentsAdapter = new AttachmentAdapter(CodebookApplication.getInstance(), this, this, attachments);
			gridView.setAdapter(attachmentsAdapter);
		}

		addActionButton = findViewById(R.id.add_action_button);
		if (addActionButton != null) {
			setActionButtonVisibility();

			addActionButton.setOnClickListener(v -> {
                // The chosen row defaults to 0 (photo library); the camera row, index 1, exists
                // only when the device supports a camera.
                AtomicInteger selection = new AtomicInteger();
                CharSequence[] fileSources = CodebookApplication.getInstance().deviceSupportsCamera()
                    ? new CharSequence[] { getString(R.string.photo_library), getString(R.string.camera) }
                    : new CharSequence[] { getString(R.string.photo_library) };
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(this, builder -> {
                    builder.setTitle(R.string.attach_from);
                    builder.setIcon(R.drawable.ic_attach_file_white_24dp);
                    builder.setSingleChoiceItems(fileSources, selection.get(), (dialog, which) -> selection.set(which));
                    builder.setNeutralButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        if (selection.get() == 0) {
                            initiatePhotoLibraryCapture();
                        } else if (selection.get() == 1) {
                            initiateCameraCapture();
                        } else {
                            Toast.makeText(CodebookApplication.getInstance(), "Unknown option", Toast.LENGTH_SHORT).show();
                        }
                    });
                });
                alertDialogFragment.show();
            });
		}

		TextView updatedAt = findViewById(R.id.updated_at_text);
		Button deleteEntry = findViewById(R.id.delete_entry);
		EntryCategoryView entryCategoryView = findViewById(R.id.entry_category_view);
		entryCategoryView.setEntryNameText(entry.name);
		entryCategoryView.setCategoryNameText(category.name);
		entryCategoryView.setOnClickListener(this::displayTitleSelector);
		entryCategoryView.setFavoriteOnClickListener(v -> {
			// The favorite toggle is saved at once and does not wait for saveEntry.
			boolean isFavorite = !entry.is_favorite;
			entry.is_favorite = isFavorite;
			entryCategoryView.setFavorite(isFavorite);
			entryRepository.save(entry);
			queueEvent("EntryFavoriteToggled");
			didUpdateModel = true;
		});
		entryCategoryView.setFavorite(entry.is_favorite);
		entryCategoryView.setHasAttachments(attachments != null && attachments.size() > 0);

		// A new entry cannot be deleted; for an existing one the delete button routes to onClick.
		if (entryId == null) {
			deleteEntry.setVisibility(View.GONE);
		} else {
			if (!StringHelper.isNullOrEmpty(entry.updatedAt)) {
				updatedAt.setText(String.format(getString(R.string.updated_at), DateFormatter.longDisplayDateWithTimestamp(entry.updatedAt)));
			}
			deleteEntry.setOnClickListener(this);
		}

		// An icon picked earlier wins; otherwise the entry's own image is used before
		// watermarking.
		if (selectedImageName == null) {
			selectedImageName = entry.getImage();
		}
		Bitmap entryIcon = ImageResource.createWatermark(ImageResource.getBitmapFrom(selectedImageName), getString(R.string.codebook_icons), R.color.style_green);
		entryCategoryView.setBitmap(entryIcon);

		entryCategoryView.setImageOnClickListener(v -> displayImageSelector());

		entryFieldList = findViewById(R.id.entry_field_list);
		// A fresh adapter over fields, with this fragment as the removal callback;
		// setListViewHeight sizes the list to its rows.
		entryFieldListAdapter = new EntryEditorFieldsAdapter(getActivity(), fields, this);
		entryFieldList.setAdapter(entryFieldListAdapter);
		entryFieldList.setListViewHeight();
		registerForContextMenu(entryFieldList);

		footerView.setBackgroundResource(R.drawable.entry_editor_footer_style);

		setTitle(getString(entryId == null ? R.string.create_entry : R.string.edit_entry));

		// update selected tab from cached setting
		TabLayout.Tab tab = getTabForDisplayView();
		if (tab != null && !tab.isSelected()) {
			tab.select();
		}

		displaySelectedView();
	}

	@Override
	public void entryDeleted() {
		didUpdateModel = true;
		popFragment();
	}

	/**
	 * Never returns null: a missing category becomes an empty Category.
	 */
	public Category getCategory(String categoryId) {
		Optional<Category> optionalCategory = categoryRepository.findById(categoryId);
		return optionalCategory.or(new Category());
	}

	/**
	 * Never returns null: a missing entry becomes an empty Entry, which saveEntry later treats as
	 * a new entry.
	 */
	public Entry getEntry(String entryId) {
		Optional<Entry> optionalEntry = entryRepository.findById(this.entryId);
		return optionalEntry.or(new Entry());
	}

	/**
	 * loadData runs first so entry, category, fields and attachments are set before any interface
	 * code reads them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		loadData();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAPTURE_PHOTO_LIBRARY_IMAGE_REQUEST) {

			// No data means the picker returned nothing, so there is nothing to import.
			if (data == null) {
				return;
			}

			// A single pick arrives as getData; a multiple pick arrives as ClipData with one item
			// per image.
			int count = 1;
			// bulk image pick
			if (data.getClipData() != null) {
				count = data.getClipData().getItemCount();
			}
			final int itemCount = count;

			List<AttachmentResponse> failedImports = new ArrayList<>();

			ApplicationExecutors executors = CodebookApplication.getInstance().getApplicationExecutors();
			ContentResolver contentResolver = requireActivity().getContentResolver();
			executors.mainThread().execute(this::beginAttachmentProcessing);
			// Runs in two passes on the disk executor: it first counts picked images over
			// Attachment.MaxFileSize, then imports each with one shared compression choice.
			executors.diskIO().execute(() -> {
				Timber.d("Begin import photo(s) from photo library");
				try {
					int oversizedImagesCount = 0;

					for (int i = 0; i < itemCount; i++) {
						Cursor cursor = contentResolver.query(data.getClipData() == null ? data.getData() : data.getClipData().getItemAt(i).getUri(), new String[]{OpenableColumns.SIZE}, null, null, null);
						cursor.moveToFirst();
						long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
						cursor.close();

						// For example, with three images and one too large the count is 1, so the
						// singular prompt is shown once and its answer applies to all three.
						if(size > Attachment.MaxFileSize) {
							oversizedImagesCount++;
						}
					}

					Optional<CompressionOption> compressionOption = Optional.absent();
					if(oversizedImagesCount > 0) {
						compressionOption = promptUserForAttachmentCompression(oversizedImagesCount);
					}

					for (int i = 0; i < itemCount; i++) {
						AttachmentResponse response = Attachment.newInstance(contentResolver, data.getClipData() == null ? data.getData() : data.getClipData().getItemAt(i).getUri(), compressionOption);
						// Successful attachments are added on the main thread because the list
						// backs the grid adapter; failures are collected for one combined report.
						if (response.getResponseStatus() == AttachmentResponseStatus.Success) {
							Attachment attachment = response.getAttachment();
							executors.mainThread().execute(() -> {
								attachments.add(attachment);
								attachmentCollectionChanged();
								if (attachmentsAdapter!= null) {
									attachmentsAdapter.notifyDataSetChanged();
								}
							});
						} else {
							failedImports.add(response);
						}
					}
				} catch (Exception ex) {
					String reason = String.format(getString(R.string.failed_to_attach_reason), ex.getMessage());
					reportAttachmentCaptureFailure(getString(R.string.failed_to_attach), reason);
				} finally {
					Timber.d("End import photo(s) from photo library");
					executors.mainThread().execute(this::endAttachmentProcessing);
					if (failedImports.size() > 0) {
						reportAttachmentCaptureFailure(failedImports);
					}
				}
			});
		} else if (requestCode == CAPTURE_PHOTO_IMAGE_REQUEST) {

			// A cancelled or failed capture leaves an empty temporary file, which is deleted here.
			if (resultCode != Activity.RESULT_OK) {
				if (currentCameraPhotoPath != null) {
					fileService.delete(Uri.parse(currentCameraPhotoPath).getPath());
				}
				return;
			}

			AtomicReference<Uri> uri = new AtomicReference<>();
			ApplicationExecutors executors = CodebookApplication.getInstance().getApplicationExecutors();
			ContentResolver contentResolver = requireActivity().getContentResolver();
			List<AttachmentResponse> failedImports = new ArrayList<>();

			executors.mainThread().execute(() -> {
				Timber.d("Begin import photo from camera");
				executors.mainThread().execute(this::beginAttachmentProcessing);
				executors.diskIO().execute(()-> {
					try {
						// The stored "file:" string is parsed back into the URI the camera wrote
						// to.
						uri.set(Uri.parse(this.currentCameraPhotoPath));
						Cursor cursor = contentResolver.query(uri.get(), new String[]{OpenableColumns.SIZE}, null, null, null);

						// without a cursor the photo size is measured by reading the whole stream
						boolean compressAttachment = false;
						if(cursor == null) {
							InputStream inputStream = contentResolver.openInputStream(uri.get());
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024*4];
							int n;

							try {
								while(( n = inputStream.read(buffer)) > 0) {
									bos.write(buffer,0, n);
								}
							} finally {
								inputStream.close();
							}
							byte[] streamBytes = bos.toByteArray();

							if(streamBytes.length > Attachment.MaxFileSize) {
								compressAttachment = true;
							}
						} else {
							cursor.moveToFirst();
							long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
							cursor.close();

							if(size > Attachment.MaxFileSize) {
								compressAttachment = true;
							}
						}

						// Only a photo over the size limit triggers the prompt; otherwise the
						// option stays absent.
						Optional<CompressionOption> compressionOption = Optional.absent();
						if(compressAttachment) {
							compressionOption = promptUserForAttachmentCompression(1);
						}

						AttachmentResponse response = Attachment.newInstance(contentResolver, uri.get(), compressionOption);
						if (response.getResponseStatus() == AttachmentResponseStatus.Success) {
							executors.mainThread().execute(() -> {
								Attachment attachment = response.getAttachment();
								attachments.add(attachment);
								attachmentCollectionChanged();

								if (attachmentsAdapter != null) {
									attachmentsAdapter.notifyDataSetChanged();
								}
							});
						} else {
							failedImports.add(response);
						}
					} catch (Exception ex) {
						String reason = String.format(getString(R.string.failed_to_import_reason), ex.getMessage());
						reportAttachmentCaptureFailure(getString(R.string.failed_to_import), reason);
					} finally {
						// The temporary photo is deleted whether the import succeeded or failed,
						// so only the attachment copy is kept.
						Uri toDelete = uri.get();
						if (toDelete != null) {
							fileService.delete(toDelete.getPath());
						}
						if (failedImports.size() > 0) {
							reportAttachmentCaptureFailure(failedImports);
						}
						Timber.d("End import photo from camera");
						executors.mainThread().execute(this::endAttachmentProcessing);
					}
				});
			});
		}
	}

	/**
	 * The three events feed the image, title and field actions built in the constructor.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		EventService.getInstance().registerForEvent("imageSelected", imageSelected);
		EventService.getInstance().registerForEvent("entryCategoryChanged", entryNameCategoryNameChanged);
		EventService.getInstance().registerForEvent("fieldLabelSelected", fieldSelected);
	}

	/**
	 * Only the delete button is wired to this listener; it confirms and then deletes through an
	 * entry that carries only the id.
	 */
	@Override
	public void onClick(View view) {

		Entry entry = new Entry();
		entry.id = entryId;

		AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(this, builder -> {
            builder.setTitle(R.string.entry_options);
            builder.setIcon(R.drawable.ic_error_white_24dp);
            builder.setMessage(R.string.confirm_delete_entry);
            builder.setNegativeButton(R.string.delete_no, null);
            builder.setPositiveButton(R.string.delete_yes, new EntryDeleteListener(
                    CodebookApplication.getInstance().getApplicationExecutors(),
                    EntryEditor.this,
                    EntryEditor.this,
                    entryRepository,
                    entry));
        });
		alertDialogFragment.show();
	}

	/**
	 * Edit Label changes only the selected field's type id, in an inline label selector dialog,
	 * and then refreshes the list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.edit_label:
			final Field selectedField = entryFieldListAdapter.getItem(fieldListSelectedPosition);
			View view = getLayoutInflater().inflate(R.layout.label_selector, null);

			AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.Master_Theme_AlertDialog);
			builder.setView(view);
			final Dialog dialog = builder.create();

			LabelSelectorViewBinding labelSelectorViewBinding = new LabelSelectorViewBinding(getActivity(), view, (fieldTypeId, labelName, fieldTypeValue) -> {
                selectedField.typeId = fieldTypeId;
                if (entryFieldListAdapter != null) {
                    entryFieldListAdapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }, () -> dialog.dismiss());
			labelSelectorViewBinding.configureInterface();
			dialog.show();
			return true;
		}

		return false;
	}

	/**
	 * Resets the update flag for each new instance and queues the EditEntry event.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		queueEvent("EditEntry");
		didUpdateModel = false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.label);

		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.entry_field_context, menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.entry_field_list, menu);
	}

	/**
	 * Builds the field list once per view; the model is bound later in configureInterface.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.entry_field_list, container, false);
		createFieldsList(inflater, view);

		return view;
	}


	/**
	 * Announces a data model update only if this editor saved or deleted something.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(didUpdateModel) {
			CodebookApplication.getInstance().dataModelUpdated();
		}
	}

	/**
	 * Saving is started only from the menu's save item; other items return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.save_entry:
				saveEntry();
				return true;
		}

		return false;
	}

	/**
	 * Pairs with beginDataModelEditing in onResume so editing is bracketed by the fragment being
	 * visible.
	 */
	@Override
	public void onPause() {
		super.onPause();
		CodebookApplication.getInstance().endDataModelEditing();
	}

	/**
	 * A denied permission does nothing; the camera launches only when the first result is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == CODEBOOK_PERMISSIONS_REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			launchCameraCapture();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CodebookApplication.getInstance().beginDataModelEditing();
	}

	/**
	 * On confirmation the field moves to deletedFields, deleted on the next save, and the
	 * interface is rebuilt; an unknown transient id does nothing.
	 */
	@Override
	public void removeField(String transientId) {
		AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(this, builder -> {
            builder.setTitle(R.string.remove_label);
            builder.setIcon(R.drawable.ic_error_white_24dp);
            builder.setMessage(R.string.confirm_delete_field);
            builder.setNegativeButton(R.string.delete_no, null);
            builder.setPositiveButton(R.string.delete_yes, (dialog, which) -> {
                final Field field = findFieldByTransientId(transientId);
                if (field != null) {
                    deletedFields.add(field);
                    fields.remove(field);
                    dialog.dismiss();
                    configureInterface();
                }
            });
        });
		alertDialogFragment.show();
	}

	/**
	 * A category id is required; without one an error is shown and nothing is saved.
	 */
	public void saveEntry() {

		if(StringHelper.isNullOrEmpty(categoryId)) {
			NotificationService.getInstance().displayErrorMessage(getActivity(), getString(R.string.category_required));
		} else {

			// Pending name, category and image are copied into the entry on the main thread, and
			// the repository work then runs on the disk executor.
			executors.mainThread().execute(() -> {
				beginLongRunningOperation(R.string.saving_changes);

				if (selectedImageName != null) {
					entry.setImage(selectedImageName);
				}

				entry.id = entryId;
				entry.name = entryName;
				entry.categoryId = categoryId;

				executors.diskIO().execute(() -> {
					boolean save = false;
					List<Field> changedFields = new ArrayList<>();
					Optional<Entry> existingEntry = entryRepository.findById(entryId);
					// For an existing entry, the entry is saved only if it differs from the stored
					// copy; fields are new when they do not exist yet, or changed when they differ
					// from the stored field with the same id.
					if(existingEntry.isPresent()) {
						save = !existingEntry.get().isEqual(entry);
						List<Field> existingFields = fieldRepository.findByEntryId(entryId);
						resequenceFieldIndicesAndLinkEntry();

						for(Field field: fields) {
							if(!field.exists()) {
								changedFields.add(field);
								queueEvent("CreateField");
							} else {
								Field existingField = Collections.singleOrDefault(existingFields, candidate -> hasSameId(field, candidate));
								if(existingField != null && !existingField.isEqual(field)) {
									changedFields.add(field);
								}
							}
						}
					} else {
						// A new entry saves every field and the entry itself.
						resequenceFieldIndicesAndLinkEntry();
						changedFields.addAll(fields);
						queueEvent("CreateEntry");
						save = true;
					}

					// persist the entry and fields
					if (save || changedFields.size() > 0 || deletedFields.size() > 0) {
						entryRepository.save(entry);
						didUpdateModel = true;
						queueEvent("EditEntrySaveChanges");
					}

					if (deletedFields.size() > 0) {
						fieldRepository.delete(deletedFields);
						didUpdateModel = true;
						queueEvent("DeleteField");
					}

					if(deletedAttachments.size() > 0) {
						attachmentRepository.delete(deletedAttachments);
						didUpdateModel = true;
					}

					if (changedFields.size() > 0) {
						// make sure that any new fields are linked with the saved entry
						Collections.map(changedFields, field -> {
							field.entryId = entry.id;
						});
						fieldRepository.save(changedFields);
						didUpdateModel = true;
					}

					List<Attachment> changedAttachments = new ArrayList<>();
					if(attachments.size() > 0) {
						// Each attachment is relinked to the entry and given its list position as
						// index; for example, one at position 2 with stored index 3 gets index 2
						// and is saved.
						Collections.mapWithIndex(attachments, (attachment, index) -> {
							boolean didUpdate = false;
							if(!entry.id.equals(attachment.getEntryId())) {
								attachment.setEntryId(entry.id);
								didUpdate = true;
							}
							if(index != attachment.getIndex()) {
								attachment.setIndex(index);
								didUpdate = true;
							}
							// New attachments are always saved; existing ones only when their
							// entry or index changed.
							if(!attachment.exists() ? true : didUpdate) {
								changedAttachments.add(attachment);
							}
						});

						if(changedAttachments.size() > 0) {
							attachmentRepository.save(changedAttachments);
							didUpdateModel = true;
						}
					}

					checkDatabaseFragmentation();

					// Progress ends and the editor closes only after all writes and the vacuum
					// check have finished.
					executors.mainThread().execute(() -> {
						endLongRunningOperation();
						popFragment();
					});
				});
			});
		}
	}

	@Override
	public void selectedImage(String imageName) {
		this.selectedImageName = imageName;
	}

	@Override
	public void confirmRemove(Attachment attachment, Consumer<Boolean> confirmCallback) {
		ApplicationExecutors executors = CodebookApplication.getInstance().getApplicationExecutors();
		try {
			AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(this, builder -> {
				builder.setTitle(R.string.remove_attachment);
                builder.setIcon(R.drawable.ic_attachment_white_24dp);
                builder.setMessage(String.format(getString(R.string.confirm_remove_attachment), attachment.getName()));
                builder.setPositiveButton(R.string.remove_from_entry, (dialog, which) -> confirmCallback.accept(true));
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> confirmCallback.accept(false));
			});
			executors.mainThread().execute(alertDialogFragment::show);
		} catch (Exception e) {
			Timber.e(e,"Failed to confirm removal of attachment");
		}
	}

	@Override
	public void itemRemoved(Attachment attachment) {
		attachments.remove(attachment);
		deletedAttachments.add(attachment);
		attachmentCollectionChanged();
	}

	/**
	 * Rebuilds the field indices from the current list order
	 * and links every field to the entry.
	 */
	private void resequenceFieldIndicesAndLinkEntry() {
		// For example, fields at positions 0, 1 and 2 get idx 0, 1 and 2 whatever their old idx
		// values were.
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			field.idx = i;
			field.entryId = entry.id;
		}
	}

	/**
	 * Set the visibility of the add attachment action button
	 * based on the active EntrySegmentView. The action button
	 * is only displayed while the AttachmentsView is active
	 */

	private void setActionButtonVisibility() {

		// Skipped before configureInterface has found the button.
		if(addActionButton != null) {
			int actionButtonVisibility = CodebookApplication.getInstance().getEntrySegmentView() == EntrySegmentView.AttachmentsView ? View.VISIBLE : View.GONE;
			addActionButton.setVisibility(actionButtonVisibility);
		}
	}

	/**
	 * target.id must be non-null; a null source.id simply gives false.
	 */
	public static boolean hasSameId(Field source, Field target) {
		return target.id.equals(source.id);
	}

	/**
	 * Init any missing data from the arguments and the model.
	 */

	private void loadData() {

		// Values already held on the instance win over fragment arguments, so edits survive when
		// loadData runs again.
		entryId = (entryId == null) ? getArgument("entryId") : entryId;
		categoryId = (categoryId == null) ? getArgument("categoryId") : categoryId;
		selectedImageName = (selectedImageName == null) ? getArgument("selectedImageName") : selectedImageName;

		entry = (entry == null) ? getEntry(entryId) : entry;
		// A name set by the title selector overrides the stored name; otherwise the stored name
		// becomes the pending name.
		if (entryName != null) {
			entry.name = entryName;
		} else {
			entryName = entry.name;
		}

		category = getCategory(categoryId);
		// Existing fields are kept; otherwise they are loaded for a known entry, or an empty list
		// is used for a new one.
		fields = (fields == null) ? (entryId != null) ? fieldRepository.findByEntryId(entryId) : new ArrayList<Field>() : fields;
		deletedFields = (deletedFields == null) ? new ArrayList<Field>() : deletedFields;

		if (StringHelper.isNullOrEmpty(selectedImageName)) {
			if (category != null) {
				selectedImageName = category.image;
			}
		}

		// Attachments are loaded only once; an empty entry id means a new entry with none.
		if(attachments == null) {
			if(!StringHelper.isNullOrEmpty(entryId)) {
				attachments = attachmentRepository.findByEntryId(entryId);
			} else {
				attachments = new ArrayList<>();
			}
		}
		deletedAttachments = (deletedAttachments == null) ? new ArrayList<Attachment>() : deletedAttachments;
	}

	/**
	 * Blocks the calling thread until one of the three buttons is pressed; both callers run it on
	 * the disk executor.
	 */
	private Optional<CompressionOption> promptUserForAttachmentCompression(int attachmentCount) {
		CountDownLatch latch = new CountDownLatch(1);
		AtomicInteger which = new AtomicInteger();
		AtomicReference<Optional<CompressionOption>> compression = new AtomicReference<>(Optional.absent());

		AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(this, builder -> {
            String title = attachmentCount > 1 ? getString(R.string.compress_attachments_prompt) : getString(R.string.compress_attachment_prompt);
            String message = attachmentCount > 1 ? getString(R.string.compress_attachments_reason, FileHelper.getFileLengthAsString((long) Attachment.MaxFileSize)) : getString(R.string.compress_attachment_reason, FileHelper.getFileLengthAsString((long) Attachment.MaxFileSize));
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.ic_error_white_24dp);
            builder.setPositiveButton(R.string.compress_attachment_yes, (dialog, button) -> {
                compression.set(Optional.of(CompressionOption.Compress));
                latch.countDown();
                dialog.dismiss();
            });
            builder.setNeutralButton(R.string.cancel, (dialog, button) -> {
                compression.set(Optional.of(CompressionOption.Cancel));
                latch.countDown();
                dialog.dismiss();
            });
            builder.setNegativeButton(R.string.compress_attachment_no, (dialog, button) -> {
                compression.set(Optional.of(CompressionOption.Exclude));
                latch.countDown();
                dialog.dismiss();
            });
        });
		// Not cancelable, so the dialog can close only through a button, and each button counts
		// the latch down.
		alertDialogFragment.setCancelable(false);
		alertDialogFragment.show();

		// If the wait is interrupted, the option set so far is returned, which starts as absent.
		try {
			latch.await();
		} catch (Exception e) {
			Timber.e(e,"Failed to retrieve prompt for attachment compression option");
		}
		return compression.get();
	}

	/**
	 * Replaces all state with the stored entry, its category, fields and attachments, and discards
	 * pending removals.
	 */
	private void reloadData() {

		entry = getEntry(this.entryId);
		selectedImageName = entry.getImage();

		Optional<Category> category = categoryRepository.findById(entry.categoryId);

		if (category.isPresent()) {
			this.category = category.get();
		} else {
			// Keeps the previous category when the entry's category cannot be found.
			Timber.tag(TAG).e("Unable to reload category using entry.categoryId: %s", entry.categoryId);
		}

		fields = fieldRepository.findByEntryId(entryId);
		deletedFields = new ArrayList<Field>();
		attachments = attachmentRepository.findByEntryId(entryId);
		deletedAttachments = new ArrayList<Attachment>();
	}

	/**
	 * Changes a field's type by transient id and refreshes the list; an unknown id does nothing.
	 */
	private void replaceFieldType(String fieldTransientId, String fieldTypeId) {
		Field field = findFieldByTransientId(fieldTransientId);
		if (field != null) {
			field.typeId = fieldTypeId;
			if (entryFieldListAdapter != null) {
				entryFieldListAdapter.notifyDataSetChanged();
			}
		}
	}

	private void launchCameraCapture() {
		Intent intent = Attachment.getCameraCaptureIntent();
		// If no app can handle the capture intent, nothing happens.
		if (intent.resolveActivity(CodebookApplication.getInstance().getPackageManager()) != null) {
			File temporaryFile = null;
			try {
				Optional<File> temporaryFileOptional = fileService.createTemporaryImageFile();
				if (temporaryFileOptional.isPresent()) {
					temporaryFile = temporaryFileOptional.get();
					// Stored for onActivityResult, which reads the photo from this path and
					// deletes it afterwards.
					currentCameraPhotoPath = "file:" + temporaryFile.getAbsolutePath();
				} else {
					reportAttachmentCaptureFailure(getString(R.string.failed_to_import), getString(R.string.failed_to_create_temporary_file));
				}
			} catch (IOException ex) {
				Timber.e(ex, "Failed to create temp file for camera photo capture");
				reportAttachmentCaptureFailure(getString(R.string.failed_to_import), ex.getMessage());
			}
			if (temporaryFile != null) {
				// The camera gets a FileProvider URI for the temporary file through EXTRA_OUTPUT,
				// so the full image is written to that file.
				Uri cameraPhotoImageUri = FileProvider.getUriForFile(CodebookApplication.getInstance(), CodebookApplication.getInstance().getApplicationContext().getPackageName() + ".provider", temporaryFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoImageUri);
				startActivityForResult(intent, CAPTURE_PHOTO_IMAGE_REQUEST);
			}
		}
	}

	/**
	 * Multiple picks come back as ClipData, which onActivityResult handles.
	 */
	private void launchPhotoLibraryCapture() { startActivityForResult(Attachment.getPhotoLibraryCaptureIntent(), CAPTURE_PHOTO_LIBRARY_IMAGE_REQUEST); }
}
