/*
 * Shows database statistics as key and value rows, with the section name deciding which facts
 * appear. "records" gives four rows (categories, entries, fields, attachments), and "memory" gives
 * two (in-memory and on-disk values). "sqlcipher" gives two (cipher version and user version), and
 * any other name gives none. getCount and getView branch on the same section strings, so adding a
 * row means changing both.
 */
package net.zetetic.strip.views.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Arrays;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.DatabaseInfo;

public class DatabaseInfoAdapter extends ArrayAdapter<DatabaseInfo> {

    private final DatabaseInfo databaseInfo;
    private final String section;
    /**
     * Optional; when present it becomes the long-press handler of the on-disk row only.
     */
    private final View.OnLongClickListener backupClickListener;

    public DatabaseInfoAdapter(CodebookApplication context, DatabaseInfo databaseInfo, String section, View.OnLongClickListener backupClickListener) {
        // The base adapter holds a one-item list, but getCount overrides its size, so rows are
        // picked by position rather than by item.
        super(context, 0, Arrays.asList(databaseInfo));
        this.databaseInfo = databaseInfo;
        this.section = section;
        this.backupClickListener = backupClickListener;
    }

    public DatabaseInfoAdapter(CodebookApplication application, DatabaseInfo databaseInfo, String section) {
        this(application, databaseInfo, section, null);
    }

    /**
     * Looks up strings through the application instance rather than the adapter's context.
     */
    private String getString(int stringRes) {
        return CodebookApplication.getInstance().getString(stringRes);
    }

    /**
     * Every row layout shares the same key and value view ids, so one helper fills rows of all
     * sections.
     */
    private void setRow(View view, String key, String value) {
        ViewHelper.setText(view, R.id.database_info_key, key);
        ViewHelper.setText(view, R.id.database_info_value, value);
    }

    @Override
    public int getCount() {
        // The section must be non-null, because equals is called on it.
        if(this.section.equals("records")) {
            return 4;
        }
        else if(this.section.equals("memory")) {
            return 2;
        }
        else if(this.section.equals("sqlcipher")) {
            return 2;
        }
        else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(view==null) {
            view = LayoutHelper.inflateRow(R.layout.row_database_info);
        }

        if(this.section.equals("records")) {
            // For example, section "records" at position 2 shows the fields label with the Fields
            // count turned into text by String.valueOf.
            switch(position) {
                case 0: {
                    this.setRow(view, this.getString(R.string.database_info_categories), String.valueOf(this.databaseInfo.Categories));
                    view.setBackgroundResource(R.drawable.list_row_background);
                    break;
                }
                case 1: {
                    this.setRow(view, this.getString(R.string.database_info_entries), String.valueOf(this.databaseInfo.Entries));
                    view.setBackgroundResource(R.drawable.list_row_background);
                    break;
                }
                case 2: {
                    this.setRow(view, this.getString(R.string.database_info_fields), String.valueOf(this.databaseInfo.Fields));
                    view.setBackgroundResource(R.drawable.list_row_background);
                    break;
                }
                case 3: {
                    this.setRow(view, this.getString(R.string.database_info_attachments), String.valueOf(this.databaseInfo.Attachments));
                    view.setBackgroundResource(R.drawable.list_row_background);
                    break;
                }
            }
        } else if(this.section.equals("memory")) {
            switch(position) {
                case 0:
                    // InMemory and OnDisk are already strings and are shown as given.
                    this.setRow(view, this.getString(R.string.database_info_in_memory), this.databaseInfo.InMemory);
                    view.setBackgroundResource(R.drawable.list_row_background);
                    break;
                case 1:
                    this.setRow(view, this.getString(R.string.database_info_on_disk), this.databaseInfo.OnDisk);
                    view.setBackgroundResource(R.drawable.list_row_background);
                    // The long-press handler is set only when one was supplied, and only on the
                    // on-disk row.
                    if(this.backupClickListener!=null) {
                        view.setOnLongClickListener(this.backupClickListener);
                    }
                    break;
            }
        } else if(this.section.equals("sqlcipher")) {
            switch(position) {
                case 0:
                    // Both version values go through String.valueOf before they are displayed.
                    this.setRow(view, this.getString(R.string.database_info_cipher_version), String.valueOf(this.databaseInfo.SQLCipherVersion));
                    view.setBackgroundResource(R.drawable.list_row_background);
                    break;
                case 1:
                    this.setRow(view, this.getString(R.string.database_info_user_version), String.valueOf(this.databaseInfo.UserVersion));
                    view.setBackgroundResource(R.drawable.list_row_background);
                    break;
            }
        }
        return view;
    }
}
