/*
 * Lists entries with their id, name, image, an attachment marker and a tappable favorite glyph.
 * Tapping the glyph flips the entry's favorite flag and saves it through the entry repository. It
 * then redraws that row's glyph and tells the application the data model changed. setValues swaps
 * the whole list, and filtering goes to an EntryFilter built the first time it is asked for.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.PersistableRepository;

public class EntriesAdapter extends ArrayAdapter<Entry> implements SetableArrayAdapter<Entry> {
    Filter filter;
    /**
     * Replaced wholesale by setValues and may be null, which getCount treats as an empty list.
     */
    List<Entry> entries;

    public EntriesAdapter(Context context, List<Entry> entries) {
        super(context, 0, entries);
        this.entries = entries;
    }

    /**
     * Static bridge that lets the anonymous click listener reach the private
     * configureFavoriteDisplay on a given adapter.
     */
    static void refreshFavoriteDisplay(EntriesAdapter entriesAdapter, ViewHolder boundHolder, Entry entry) {
        entriesAdapter.configureFavoriteDisplay(boundHolder, entry);
    }

    static class ViewHolder {
        TextView idText;
        TextView nameText;
        ImageView imageView;
        AppCompatImageView attachmentIcon;
        TextView favoriteText;
    }

    /**
     * Picks the filled or empty glyph text, and its matching color, from resources according to
     * is_favorite.
     */
    private void configureFavoriteDisplay(ViewHolder viewHolder, Entry entry) {
        String favoriteText = entry.is_favorite
                ? CodebookApplication.getInstance().getResources().getString(R.string.entry_favorite_glyph)
                : CodebookApplication.getInstance().getResources().getString(R.string.entry_not_favorite_glyph);
        // The color resource is read as a string and parsed, so it must resolve to text that
        // Color.parseColor accepts, or parsing throws IllegalArgumentException.
        int favoriteColor = entry.is_favorite
                ? Color.parseColor(this.getResourceString(R.color.entry_favorite_text))
                : Color.parseColor(this.getResourceString(R.color.entry_not_favorite_text));
        viewHolder.favoriteText.setText(favoriteText);
        viewHolder.favoriteText.setTextColor(favoriteColor);
    }

    private String getResourceString(int stringResource) {
        return CodebookApplication.getInstance().getResources().getString(stringResource);
    }


    @Override
    public int getCount() {
        return this.entries != null ? this.entries.size() : 0;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // Built once, over the list held at that moment; later calls return the same filter.
            filter = new EntryFilter(this, entries);
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater viewInflater = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = viewInflater.inflate(R.layout.row_entry, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.idText = convertView.findViewById(R.id.entry_row_id);
            viewHolder.nameText = convertView.findViewById(R.id.entry_row_name);
            viewHolder.imageView = convertView.findViewById(R.id.entry_row_image);
            viewHolder.attachmentIcon = convertView.findViewById(R.id.entry_row_attachment_icon);
            viewHolder.favoriteText = convertView.findViewById(R.id.entry_row_favorite);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Entry entry = this.entries.get(position);
        if(null != entry) {
            viewHolder.idText.setText(entry.id);
            viewHolder.nameText.setText(entry.name);
            // GONE rather than INVISIBLE lets the row reclaim the icon's space when the entry has
            // no attachments.
            viewHolder.attachmentIcon.setVisibility(entry.getHasAttachments() ? View.VISIBLE: View.GONE);
            String entryImage = entry.getImage();
            viewHolder.imageView.setBackgroundDrawable(ImageResource.getDrawableFrom(entryImage));
            // The favorite glyph strings are drawn with the Font Awesome typeface set here.
            Typeface typeface = CodebookApplication.getInstance().getFontAwesomeTypeFace();
            viewHolder.favoriteText.setTypeface(typeface);
            this.configureFavoriteDisplay(viewHolder, entry);
            // Final copy so the anonymous listener can capture the holder bound to this row.
            final ViewHolder boundHolder = viewHolder;
            viewHolder.favoriteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PersistableRepository<Entry> repository = new EntryRepository();
                    // The flag changes in memory, is saved, and then only this row's glyph is
                    // redrawn; the adapter itself is not notified.
                    entry.is_favorite = !entry.is_favorite;
                    repository.save(entry);
                    refreshFavoriteDisplay(EntriesAdapter.this, boundHolder, entry);
                    CodebookApplication.getInstance().dataModelUpdated();
                }
            });
        }
        convertView.setBackgroundResource(R.drawable.list_row_background);
        return convertView;
    }

    @Override
    public void setValues(List<Entry> values) {
        // Replaces the list that getView and getCount read, then redraws the list.
        this.entries = values;
        this.notifyDataSetChanged();
    }


}
