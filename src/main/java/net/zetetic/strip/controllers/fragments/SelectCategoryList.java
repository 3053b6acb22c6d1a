/*
 * Lets the user move an entry into another category. configureInterface lists all categories from
 * the repository. A tap reads the category id from the row, saves the entry with it, pops this
 * screen and tells the application the data model changed. setEntry must be called before any row
 * is tapped, since the click handler writes to that entry.
 */
package net.zetetic.strip.controllers.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.views.adapters.CategoriesAdapter;

public class SelectCategoryList extends ZeteticListFragment {

	private Entry entry;
	private final CategoryRepository categoryRepository = new CategoryRepository();
	private final EntryRepository entryRepository = new EntryRepository();

	public SelectCategoryList() {
	}
	
	public void setEntry(Entry entry) {
		this.entry = entry;
	}

	public void configureInterface() {
		this.setTitle(R.string.select_category_title);
		List<Category> categories = categoryRepository.findAll();
		CategoriesAdapter adapter = new CategoriesAdapter(
				CodebookApplication.getInstance(), categories);
		this.setListAdapter(adapter);
		
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// The id is read from the row's text view, not the adapter item; rows without that
				// view are ignored.
				TextView categoryId = (TextView)row.findViewById(R.id.category_row_id);
				
				if (categoryId != null) {
					entry.categoryId = categoryId.getText().toString();
					// Saves before popping and notifying, so screens refreshed by the notification
					// see the new category.
					entryRepository.save(entry);
					SelectCategoryList.this.popFragment();
					CodebookApplication.getInstance().dataModelUpdated();
				}
			}
		});
		
		// Same divider color and height as the other list screens.
		Drawable divider = ResourcesCompat.getDrawable(this.getResources(), R.color.list_background, CodebookApplication.getInstance().getTheme());
		int dividerHeight = this.getResources().getDimensionPixelSize(R.dimen.default_list_divider_height);
		ListView view = this.getListView();
		view.setDivider(divider);
		view.setDividerHeight(dividerHeight);
		
	}
	
}
