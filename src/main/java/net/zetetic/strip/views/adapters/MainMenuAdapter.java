/*
 * Builds the six main menu rows, each with a localized title, a vector icon with a matching
 * content description, and a value text taken from the MainMenuItem. The content of a row is
 * chosen by looking up its position in a fixed map, not by reading the adapter's list. The Sync
 * row reads the current sync service status from the application on each redraw. It shows a
 * red-tinted error icon when sync has a halting error or needs a subscription. A view holder kept
 * in each row's tag caches the three child views.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.models.MainMenuItem;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncServiceStatus;

public class MainMenuAdapter extends ArrayAdapter<MainMenuItem> {
    /**
     * The map sets both the order and the number of menu rows; getView looks positions up here, so
     * 0 to 5 map to Categories through Sync.
     */
    private static final Map<Integer, MainMenuItem> menuPositionToName = Collections.unmodifiableMap(new HashMap<Integer, MainMenuItem>() {{
        put(0, MainMenuItem.Categories);
        put(1, MainMenuItem.Favorites);
        put(2, MainMenuItem.Recents);
        put(3, MainMenuItem.Search);
        put(4, MainMenuItem.Settings);
        put(5, MainMenuItem.Sync);
    }});
    private final LocalSettingsRepository settingsRepository;

    public MainMenuAdapter(Context c) {
        // The map's values are passed to the superclass only to give the adapter six items; the
        // row shown for a position comes from the map lookup in getView.
        super(c, 0, Lists.newArrayList(menuPositionToName.values()));
        this.settingsRepository = new LocalSettingsRepository();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MainMenuViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutHelper.inflateRow(R.layout.row_main_menu_item);
            viewHolder = new MainMenuViewHolder();
            viewHolder.title = convertView.findViewById(R.id.main_menu_item_name);
            viewHolder.icon = convertView.findViewById(R.id.main_menu_item_icon);
            viewHolder.value = convertView.findViewById(R.id.main_menu_item_value);
            // The holder stays in the tag so that a recycled row skips the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MainMenuViewHolder) convertView.getTag();
        }

        // A position missing from the map leaves the title empty and the value text untouched.
        String name = "";
        MainMenuItem mainMenuItem = MainMenuAdapter.menuPositionToName.get(position);

        if (mainMenuItem == MainMenuItem.Categories) {
            name = CodebookApplication.getInstance().getString(R.string.all_categories_menu_item);
            ImageResource.setVectorImage(viewHolder.icon, R.drawable.ic_category);
            viewHolder.icon.setContentDescription(getContext().getString(R.string.all_categories_menu_item));
        } else if (mainMenuItem == MainMenuItem.Favorites) {
            name = CodebookApplication.getInstance().getString(R.string.favorites_search_menu_item);
            ImageResource.setVectorImage(viewHolder.icon, R.drawable.ic_favorite);
            viewHolder.icon.setContentDescription(getContext().getString(R.string.favorites_search_menu_item));
        } else if (mainMenuItem == MainMenuItem.Recents) {
            name = CodebookApplication.getInstance().getString(R.string.recently_used_search_menu_item);
            ImageResource.setVectorImage(viewHolder.icon, R.drawable.ic_restore);
            viewHolder.icon.setContentDescription(getContext().getString(R.string.recently_used_search_menu_item));
        } else if (mainMenuItem == MainMenuItem.Search) {
            name = CodebookApplication.getInstance().getString(R.string.field_search_menu_item);
            ImageResource.setVectorImage(viewHolder.icon, R.drawable.ic_search);
            viewHolder.icon.setContentDescription(getContext().getString(R.string.field_search_menu_item));
        } else if (mainMenuItem == MainMenuItem.Settings) {
            name = CodebookApplication.getInstance().getString(R.string.settings_menu_item);
            ImageResource.setVectorImage(viewHolder.icon, R.drawable.ic_settings);
            viewHolder.icon.setContentDescription(getContext().getString(R.string.settings_menu_item));
        } else if (mainMenuItem == MainMenuItem.Sync) {
            SyncServiceStatus serviceStatus = CodebookApplication.getInstance().getCurrentSyncServiceState().getStatus();
            // Either condition alone marks sync as broken; the normal sync icon is used only when
            // both are false.
            boolean isBroken = serviceStatus.isHaltingError() || serviceStatus.isSubscriptionNeeded();

            name = CodebookApplication.getInstance().getString(R.string.sync_menu_item);
            viewHolder.icon.setContentDescription(getContext().getString(R.string.sync_menu_item));

            if (isBroken) {
                VectorDrawableCompat wrapped = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_error, null);
                int color = CodebookApplication.getInstance().getResources().getColor(R.color.light_red);
                // SRC_ATOP paints the colour over the icon's opaque pixels only, so the error
                // shape turns light red while its transparent areas stay clear.
                PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                if (wrapped != null) {
                    wrapped.setColorFilter(filter);
                }

                // The tinted error drawable goes into the icon view's background, while the other
                // branches set the icon through ImageResource.setVectorImage.
                viewHolder.icon.setBackground(wrapped);
            } else {
                ImageResource.setVectorImage(viewHolder.icon, R.drawable.ic_sync);
            }
        }

        viewHolder.title.setText(name);

        if (mainMenuItem != null) {
            viewHolder.value.setText(String.valueOf(mainMenuItem.getValue()));
        }

        return convertView;
    }

    static class MainMenuViewHolder {
        TextView title;
        TextView value;
        AppCompatImageView icon;
    }
}
