/*
 * Fills each category row with the category's id, name, child-entry count and image, reusing rows
 * through a holder kept in the view tag.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.models.Category;

public class CategoriesAdapter extends ArrayAdapter<Category> {
    private final List<Category> categories;

    public CategoriesAdapter(Context context, List<Category> categories) {
        super(context, 0, categories);
        this.categories = categories;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater viewInflater = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent without attaching keeps the row's layout parameters and
            // leaves attachment to the list.
            convertView = viewInflater.inflate(R.layout.row_category, parent, false);
            viewHolder = new CategoryViewHolder();
            viewHolder.idText= convertView.findViewById(R.id.category_row_id);
            viewHolder.nameText = convertView.findViewById(R.id.category_row_name);
            viewHolder.childCountText = convertView.findViewById(R.id.category_row_child_count);
            viewHolder.imageView = convertView.findViewById(R.id.category_row_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CategoryViewHolder) convertView.getTag();
        }

        final Category category = this.categories.get(position);
        // A null item skips the binding, so only the background is applied to that row.
        if(null != category) {
            viewHolder.idText.setText(category.id);
            viewHolder.nameText.setText(category.name);
            // Formatting with %s turns the child count into text; passing an int straight to
            // setText would be read as a string resource id.
            viewHolder.childCountText.setText(String.format("%s", category.childEntries));
            // ImageResource turns the category's image into a drawable, which is set as the view's
            // background rather than its image.
            viewHolder.imageView.setBackgroundDrawable(ImageResource.getDrawableFrom(category.image));
        }
        convertView.setBackgroundResource(R.drawable.list_row_background);
        return convertView;
    }

    /**
     * Cached views of one category row, stored in the row tag.
     */
    static class CategoryViewHolder {
        TextView idText;
        TextView nameText;
        TextView childCountText;
        ImageView imageView;
    }
}
