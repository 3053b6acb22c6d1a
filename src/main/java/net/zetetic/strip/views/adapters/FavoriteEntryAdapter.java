/*
 * Lists entries with an icon, a name and a tappable favorite glyph. The adapter keeps its own
 * entries list, which getCount and getView use. EntryFilter replaces that list through setValues,
 * leaving ArrayAdapter's internal list unchanged. Tapping the glyph flips the entry's favorite
 * flag, saves it, redraws the glyph, queues an event and notifies the application that its data
 * changed.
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

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.PersistableRepository;

public class FavoriteEntryAdapter extends ArrayAdapter<Entry> implements SetableArrayAdapter<Entry> {

    /**
     * The list actually displayed and counted. It can differ from the list passed to ArrayAdapter
     * once filtering has run.
     */
    List<Entry> entries;
    private EntryFilter filter;

    static class ViewHolder {
        TextView idView;
        TextView nameView;
        ImageView iconView;
        TextView favoriteView;
    }

    public FavoriteEntryAdapter(Context context, List<Entry> userList) {
        super(context, 0, userList);
        this.entries = userList;
    }

    /**
     * Picks the glyph and color from is_favorite. The glyph strings need the font-awesome typeface
     * that getView applies.
     */
    private void configureFavoriteDisplay(ViewHolder viewHolder, Entry entry){
        String string = entry.is_favorite ?
                CodebookApplication.getInstance().getResources().getString(R.string.favorite_checked_icon):
                CodebookApplication.getInstance().getResources().getString(R.string.favorite_unchecked_icon);

        // The color resources are read as strings and parsed into color ints.
        int color = entry.is_favorite ?
                Color.parseColor(getResourceString(R.color.faded_red)):
                Color.parseColor(getResourceString(R.color.palatinate_blue));

        viewHolder.favoriteView.setText(string);
        viewHolder.favoriteView.setTextColor(color);
    }

    private String getResourceString(int resource){
        return CodebookApplication.getInstance().getResources().getString(resource);
    }

    private void queueEvent(String event) {
        CodebookApplication.getInstance().queueEvent(event);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return (this.entries != null) ? this.entries.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // Created once, lazily, around the entries list current at that time.
        if (this.filter == null) {
            this.filter = new EntryFilter(this, entries);
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.favorite_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.idView = convertView.findViewById(R.id.favoriteId);
            viewHolder.nameView = convertView.findViewById(R.id.favoriteName);
            viewHolder.iconView = convertView.findViewById(R.id.favoriteIcon);
            viewHolder.favoriteView = convertView.findViewById(R.id.favoriteSymbolIcon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Entry entry = this.entries.get(position);
        // A null entry leaves the row's previous contents in place.
        if (entry != null) {
            viewHolder.idView.setText(entry.id);
            viewHolder.nameView.setText(entry.name);
            String imageSource = entry.getImage();
            viewHolder.iconView.setBackgroundDrawable(ImageResource.getDrawableFrom(imageSource));

            Typeface fontAwesome = CodebookApplication.getInstance().getFontAwesomeTypeFace();
            viewHolder.favoriteView.setTypeface(fontAwesome);
            configureFavoriteDisplay(viewHolder, entry);

            // A copy for the lambda, which needs a variable that is never reassigned.
            ViewHolder finalHolder = viewHolder;
            // Rebound on every bind so a recycled row targets its current entry. The listener
            // mutates that Entry object directly before saving it, then redraws only this row's
            // glyph.
            viewHolder.favoriteView.setOnClickListener(v -> {
                PersistableRepository<Entry> entryRepository = new EntryRepository();

                entry.is_favorite = !entry.is_favorite;
                entryRepository.save(entry);

                configureFavoriteDisplay(finalHolder, entry);
                this.queueEvent("EntryFavoriteToggled");
                CodebookApplication.getInstance().dataModelUpdated();
            });

        }
        return convertView;
    }

    @Override
    public void setValues(List<Entry> values) {
        this.entries = values;
    }
}
