/*
 * Binds a list of Entry rows into recent_entry views, showing each entry's image, name, category
 * name, touched timestamp, ids, attachment flag and favorite heart. getView looks up the category
 * by id for each row. Tapping the favorite icon flips is_favorite on the shown Entry, saves it
 * through a new EntryRepository, redraws the icon via configureFavoriteDisplay and queues an
 * "EntryFavoriteToggled" event. setValues can replace the entries field, and getCount, getItem and
 * getView all read that field rather than the ArrayAdapter's own storage.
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
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.PersistableRepository;

public class RecentEntriesAdapter extends ArrayAdapter<Entry> implements SetableArrayAdapter<Entry> {

    /**
     * Created lazily by getFilter and reused afterwards; it is built over whatever list entries
     * holds at that first call.
     */
    Filter filter;
    /**
     * Backs every count, item and row lookup; it may be null, which getCount reports as zero rows.
     */
    private List<Entry> entries;
    private final CategoryRepository categoryRepository;

    public RecentEntriesAdapter(Context context, List<Entry> entries) {
        super(context, 0, entries);
        this.entries = entries;
        categoryRepository = new CategoryRepository();
    }

    /**
     * Chooses both the glyph string and its colour from is_favorite: a favorite gets the
     * favorite_icon text in grey_heading_text, any other entry gets not_favorite_icon in grey_500.
     * It runs on each bind and again after a toggle, so the same holder is refreshed in place
     * without rebinding the row.
     */
    private void configureFavoriteDisplay(ViewHolder holder, final Entry entry)
    {
        String favoriteText = entry.is_favorite ?
                CodebookApplication.getInstance().getResources().getString(R.string.favorite_icon):
                CodebookApplication.getInstance().getResources().getString(R.string.not_favorite_icon);
                int color = entry.is_favorite ?
                        Color.parseColor(getResourceString(R.color.grey_heading_text)) :
                        Color.parseColor(getResourceString(R.color.grey_500));
        holder.favoriteIcon.setText(favoriteText);
        holder.favoriteIcon.setTextColor(color);
    }

    private String getResourceString(int id)
    {
        return CodebookApplication.getInstance().getResources().getString(id);
    }

    private void queueEvent(String event)
    {
        CodebookApplication.getInstance().queueEvent(event);
    }

    @Override
    public int getCount() {
        return entries != null ? entries.size() : 0;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new EntryFilter(this, entries);
        }

        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are cached in a ViewHolder stored as the
        // view's tag, so recycled rows skip the findViewById lookups and only rebind values.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) CodebookApplication.getInstance()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.recent_entry, parent, false);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.listImage);
            holder.name = convertView.findViewById(R.id.entryName);
            holder.categoryName = convertView.findViewById(R.id.categoryName);
            holder.timestamp = convertView.findViewById(R.id.timestamp);
            holder.entryId = convertView.findViewById(R.id.recentEntryId);
            holder.categoryId = convertView.findViewById(R.id.recentCategoryId);
            holder.attachmentIcon = convertView.findViewById(R.id.attachmentIcon);
            holder.favoriteIcon = convertView.findViewById(R.id.favoriteIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Entry entry = entries.get(position);
        // When no category matches the entry's categoryId, a new empty Category is used so the row
        // still binds.
        Category category = categoryRepository.findById(entry.categoryId).or(new Category());

        holder.image.setBackgroundDrawable(ImageResource.getDrawableFrom(entry.getImage()));
        holder.name.setText(entry.name);
        holder.categoryName.setText(category.name);
        holder.timestamp.setText(DateFormatter.getVaryingDisplayTimestampUTC(entry.touchedAt));
        holder.entryId.setText(entry.id);
        holder.categoryId.setText(entry.categoryId);
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
        // between entries with and without attachments.
        holder.attachmentIcon.setVisibility(entry.getHasAttachments() ? View.VISIBLE : View.INVISIBLE);

        final Typeface fontFace = CodebookApplication.getInstance().getFontAwesomeTypeFace();

        holder.favoriteIcon.setTypeface(fontFace);
        configureFavoriteDisplay(holder, entry);

        // The listener is replaced on every bind, so a recycled row toggles the entry it now
        // shows, not the one it showed before. Example: tapping a row whose entry has is_favorite
        // false sets it to true, saves it, then redraws the heart in the favorite glyph and
        // colour.
        final ViewHolder capturedHolder = holder;
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entry.is_favorite = !entry.is_favorite;
                PersistableRepository<Entry> repo = new EntryRepository();
                repo.save(entry);
                configureFavoriteDisplay(capturedHolder, entry);
                queueEvent("EntryFavoriteToggled");
            }
        });

        return convertView;
    }

    static class ViewHolder {
        ImageView image;
        TextView name;
        TextView categoryName;
        TextView timestamp;
        TextView entryId;
        TextView categoryId;
        AppCompatImageView attachmentIcon;
        TextView favoriteIcon;
    }

    /**
     * Swaps in a new list and asks the list view to redraw; a filter already made by getFilter
     * keeps the list it was created with.
     */
    @Override
    public void setValues(List<Entry> values) {
        entries = values;
        notifyDataSetChanged();
    }

    /**
     * Reads from entries to match getView, instead of the list handed to the ArrayAdapter
     * constructor.
     */
    @Override
    public Entry getItem(int index) {
        return entries.get(index);
    }
}
