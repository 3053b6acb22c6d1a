/*
 * Shows a list of drawable resource IDs as plain ImageViews, one per position, with no inflated
 * layout. New views are built with the application instance as context and get their scale type
 * and padding once, so a recycled view keeps those settings and only its image is swapped.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import net.zetetic.strip.helpers.CodebookApplication;

public class ImageAdapter extends ArrayAdapter<Integer> {
    private final List<Integer> imageResources;

    public ImageAdapter(Context c, List<Integer> imageResources) {
        super(c, 0, imageResources);
        this.imageResources = imageResources;
    }

    @Override
    public int getCount() {
        return imageResources.size();
    }

    @Override
    public long getItemId(int position) {
        // Every position reports ID 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(CodebookApplication.getInstance());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setPadding(8, 8, 8, 8);
        } else {
            imageView = (ImageView) convertView;
        }

        imageView.setImageResource(imageResources.get(position));
        return imageView;
    }
}
