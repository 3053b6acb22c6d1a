/*
 * Edits one category, loaded by the "categoryId" argument or created empty when there is none,
 * letting the user rename it and pick an image. configureInterface wires the image button and
 * calls updateInterface, which reloads the category from the repository and fills the views. An
 * image picked in ImageSelector arrives through the "imageSelected" event registered in onAttach
 * and is carried across recreation in the saved instance state. Saving from the menu writes only a
 * new category or one that differs from its stored copy, then pops the fragment and fires
 * "categoryChanged". onResume and onPause bracket editing on the application, and onDestroy
 * reports a data model update only if a save wrote something.
 */
package net.zetetic.strip.controllers.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.base.Optional;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.ArgumentsRunnable;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.helpers.FilterEvents;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.services.FilteredAction;

public class CategoryEditor extends ZeteticFragment {

    /**
     * Replaced by a fresh repository lookup on every updateInterface call, so user edits live only
     * in the views until saveCategory copies them in.
     */
    private Category category;
    /**
     * Image name chosen in ImageSelector but not yet saved; null means keep category.image. It
     * survives recreation under the "selectedImageName" key.
     */
    private String selectedImageName;
    private final CategoryRepository categoryRepository;
    /**
     * Set only when saveCategory actually writes, and read in onDestroy to decide whether to
     * announce a data model update.
     */
    private boolean didUpdateModel = false;
    ImageSelector imageSelector;

    public CategoryEditor() {
        super();
        categoryRepository = new CategoryRepository();
    }

    public CategoryEditor(CategoryRepository categoryRepository) {
        this.categoryRepository = categoryRepository;
    }

    /**
     * Hides the soft keyboard tied to the name field's window before pushing a new ImageSelector,
     * whose choice comes back through the listener set up in onAttach.
     */
    private void displayImageSelector()
    {
        EditText name = (EditText)findViewById(R.id.edit_category_name);
        final IBinder windowToken = name.getWindowToken();
        CodebookApplication.getInstance().dismissKeyboard(windowToken);
        imageSelector = new ImageSelector();
        pushFragment(imageSelector);
    }

    private void saveCategory() {
        TextView name = (TextView) getActivity().findViewById(R.id.edit_category_name);
        category.name = name.getText().toString();
        // A null pending image leaves the category's current image untouched.
        if (selectedImageName != null) {
            category.image = selectedImageName;
        }
        boolean shouldSave = true;
        // For a stored category the save is skipped when the edited copy equals the stored one; if
        // the lookup finds nothing, shouldSave stays true and it is saved anyway. A new category
        // is always saved.
        if (category.exists()) {
            final Optional<Category> result = categoryRepository.findById(getCategoryId());
            if (result.isPresent()) {
                final Category existing = result.get();
                shouldSave = !existing.isEqual(category);
            }
        } else {
            queueEvent("CreateCategory");
        }

        if (shouldSave) {
            categoryRepository.save(category);
            didUpdateModel = true;
        }
        CodebookApplication.getInstance().dismissKeyboard(name.getWindowToken());
        popFragment();
        // Fired after popFragment and even when nothing was saved, carrying whatever id the
        // category holds after save.
        EventService.getInstance().fireEvent(this, "categoryChanged", category.id);
    }

    private void updateInterface() {
        final String categoryId = getCategoryId();
        // An unknown or null id falls back to an empty Category, so the screen still renders.
        category = categoryRepository.findById(categoryId).or(new Category());

        TextView name = findViewById(R.id.edit_category_name);
        ImageButton imageButton = findViewById(R.id.category_image_button);
        TextView categoryAdded = findViewById(R.id.category_added_field);
        TextView categoryUpdated = findViewById(R.id.category_updated_field);

        // A pending selection wins over the stored image, so after picking a new image the button
        // shows it even though the category is not yet saved.
        String selectedImage = selectedImageName != null ? selectedImageName : category.image;
        Bitmap image = ImageResource.getBitmapFrom(selectedImage);
        imageButton.setImageBitmap(Bitmap.createBitmap(ImageResource.createWatermark(image,
                getString(R.string.change_image_title),
                R.color.modal_overlay)));

        ViewHelper.setTextWhenBlank(name, category.name);
        // The title follows whether an id argument exists, not whether the lookup found a
        // category.
        setTitle(categoryId == null ? getString(R.string.new_category_title) :
                getString(R.string.edit_category_title));

        // Dates are written only when present, so a new category leaves these fields as the layout
        // set them.
        if (category.createdAt != null) {
            categoryAdded.setText(DateFormatter.longDisplayDateWithTimestamp(category.createdAt));
        }

        if (category.updatedAt != null) {
            categoryUpdated.setText(DateFormatter.longDisplayDateWithTimestamp(category.updatedAt));
        }
    }

    @Override
    public void configureInterface() {

        ImageButton imageButton = findViewById(R.id.category_image_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayImageSelector();
            }
        });
        updateInterface();
    }

    /**
     * Returns null when there are no arguments or no "categoryId" key; null is how the rest of the
     * class recognises a new category.
     */
    protected String getCategoryId() {
        final Bundle arguments = getArguments();
        if (arguments == null) {
            return null;
        }
        return arguments.containsKey("categoryId") ? arguments.getString("categoryId") : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the pending image before configureInterface so the first render already shows
        // it.
        if (savedInstanceState != null) {
            final String imageName = savedInstanceState.getString("selectedImageName");
            if (imageName != null) {
                selectedImageName = imageName;
            }
        }
        configureInterface();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only "imageSelected" events coming from ImageSelector are accepted, and args[0] is taken
        // as the chosen image name.
        final FilteredAction listener = FilterEvents.from(ImageSelector.class).thenInvoke(new ArgumentsRunnable() {
            @Override
            public void invoke(Object... args) {
                selectedImageName = (String) args[0];
            }
        });
        EventService.getInstance().registerForEvent("imageSelected", listener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the views after a configuration change; the pending image stays in its field
        // and is shown again.
        configureInterface();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance starts with no recorded save.
        didUpdateModel = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_category, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_category, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(didUpdateModel) {
            CodebookApplication.getInstance().dataModelUpdated();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the save item is handled; returning false lets other handlers take the rest.
        if (id == R.id.menu_save_edit_category) {
            saveCategory();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CodebookApplication.getInstance().endDataModelEditing();
    }

    @Override
    public void onResume() {
        super.onResume();
        CodebookApplication.getInstance().beginDataModelEditing();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored even when null; onActivityCreated then ignores a null value.
        outState.putString("selectedImageName", selectedImageName);
    }

    @Override
    public void onStart() {
        super.onStart();
        EditText name = findViewById(R.id.edit_category_name);
        // Puts the keyboard focus on the name field every time the fragment starts.
        CodebookApplication.getInstance().setKeyboardFocus(name);
    }
}
