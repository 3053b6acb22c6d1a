/*
 * Lists every category from the repository with the one named by the "categoryId" argument passed
 * to the adapter as selected. Tapping a row fires "categoryChanged" with that row's id and pops
 * the fragment, so the previous screen learns of the choice through the event rather than a return
 * value.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.CategorySelectorAdapter;

public class CategorySelector extends ZeteticFragment {

    private final CategoryRepository categoryRepository;

    public CategorySelector() {
        super();
        categoryRepository = new CategoryRepository();
    }

    public CategorySelector(CategoryRepository categoryRepository) {
        super();
        this.categoryRepository = categoryRepository;
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.category_selector_title);
        final List<Category> categories = categoryRepository.findAll();
        // May be null when no category is preselected; the adapter receives it unchanged.
        final String selectedCategoryId = getArgument("categoryId");

        TouchListView listView = findViewById(R.id.category_selector_list);
        CategorySelectorAdapter adapter = new CategorySelectorAdapter(CodebookApplication.getInstance(), categories, selectedCategoryId);
        listView.setAdapter(adapter);
        listView.setListViewHeight();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The id is read back from a text view inside the tapped row, so the adapter's row
            // layout must put the category id into category_selector_row_id.
            TextView selectedCategoryId1 = view.findViewById(R.id.category_selector_row_id);
            String selectedId = selectedCategoryId1.getText().toString();
            // The event fires before the pop, so listeners receive the new id while this fragment
            // is still on the stack.
            EventService.getInstance().fireEvent(this, "categoryChanged", selectedId);
            popFragment();
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.category_selector, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.category_selector, container, false);
    }
}
