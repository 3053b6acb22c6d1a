/*
 * Lists categories for selection and puts a check mark beside the category whose id equals the id
 * given when the adapter was built.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.Category;

public class CategorySelectorAdapter extends ArrayAdapter<Category> {

    private final List<Category> categories;
    /**
     * Fixed for the adapter's lifetime; a null value matches no category, since equals returns
     * false for null.
     */
    private final String selectedCategoryId;

    public CategorySelectorAdapter(Context context, List<Category> categories, String selectedCategoryId) {
        super(context, 0, categories);
        this.categories = categories;
        this.selectedCategoryId = selectedCategoryId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater viewInflater = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = viewInflater.inflate(R.layout.row_category_selector, parent, false);
        }
        final Category category = this.categories.get(position);
        if(null != category) {
            // Both the id and the name are written into the row, so the id can be read back from
            // the view.
            ViewHelper.setText(convertView, R.id.category_selector_row_id, category.id);
            ViewHelper.setText(convertView, R.id.category_selector_row_name, category.name);
            AppCompatImageView selectedView = convertView.findViewById(R.id.category_selector_row_selected);
            if(category.id.equals(this.selectedCategoryId)){
                selectedView.setImageResource(R.drawable.ic_check_mark);
            } else {
                // Rows that don't match clear both background and image, so a recycled row that
                // once held the check mark does not keep showing it.
                selectedView.setBackground(null);
                selectedView.setImageDrawable(null);
            }
        }
        return convertView;
    }
}
