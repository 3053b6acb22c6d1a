package net.zetetic.strip.views.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Arrays;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.DatabaseInfo;

/**
 * Shows one DatabaseInfo as fixed key/value rows chosen by section. Rows come from its fields, not
 * from adapter items.
 */
public class DatabaseInfoAdapter extends ArrayAdapter<DatabaseInfo> {

    private final DatabaseInfo databaseInfo;
    private final String section;
    private final View.OnLongClickListener backupClickListener;

    public DatabaseInfoAdapter(CodebookApplication context, DatabaseInfo databaseInfo, String section, View.OnLongClickListener backupClickListener) {
        // The item list holds one element; getCount decides how many rows appear.
        super(context, 0, Arrays.asList(databaseInfo));
        this.databaseInfo = databaseInfo;
        this.section = section;
        this.backupClickListener = backupClickListener;
    }

    public DatabaseInfoAdapter(CodebookApplication application, DatabaseInfo databaseInfo, String section) {
        this(application, databaseInfo, section, null);
    }

    /**
     * Strings are resolved through the application instance rather than the adapter's context.
     */
    private String getString(int stringRes) {
        return CodebookApplication.getInstance().getString(stringRes);
    }

    private void setRow(View view, String key, String value) {
        ViewHelper.setText(view, 2131296571, key);
        ViewHelper.setText(view, 2131296572, value);
    }

    /**
     * These counts must match the switch cases in getView: records 4, memory 2, sqlcipher 2. An
     * unknown section shows no rows. section must be non-null because equals is called on it.
     */
    @Override
    public int getCount() {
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
            view = LayoutHelper.inflateRow(2131492935);
        }

        if(this.section.equals("records")) {
            switch(position) {
                case 0: {
                    this.setRow(view, this.getString(2131820818), String.valueOf(this.databaseInfo.Categories));
                    view.setBackgroundResource(2131231195);
                    break;
                }
                case 1: {
                    this.setRow(view, this.getString(2131821027), String.valueOf(this.databaseInfo.Entries));
                    view.setBackgroundResource(2131231195);
                    break;
                }
                case 2: {
                    this.setRow(view, this.getString(2131821382), String.valueOf(this.databaseInfo.Fields));
                    view.setBackgroundResource(2131231195);
                    break;
                }
                case 3: {
                    this.setRow(view, this.getString(2131821153), String.valueOf(this.databaseInfo.Attachments));
                    view.setBackgroundResource(2131231195);
                    break;
                }
            }
        } else if(this.section.equals("memory")) {
            switch(position) {
                case 0:
                    // InMemory and OnDisk are shown as they are, while the numeric fields go
                    // through String.valueOf.
                    this.setRow(view, this.getString(2131821156), this.databaseInfo.InMemory);
                    view.setBackgroundResource(2131231195);
                    break;
                case 1:
                    this.setRow(view, this.getString(2131821359), this.databaseInfo.OnDisk);
                    view.setBackgroundResource(2131231195);
                    // Only the on-disk row gets a long-press action, and only when a listener was
                    // supplied.
                    if(this.backupClickListener!=null) {
                        view.setOnLongClickListener(this.backupClickListener);
                    }
                    break;
            }
        } else if(this.section.equals("sqlcipher")) {
            switch(position) {
                case 0:
                    this.setRow(view, this.getString(2131821628), String.valueOf(this.databaseInfo.SQLCipherVersion));
                    view.setBackgroundResource(2131231195);
                    break;
                case 1:
                    this.setRow(view, this.getString(2131821462), String.valueOf(this.databaseInfo.UserVersion));
                    view.setBackgroundResource(2131231195);
                    break;
            }
        }
        return view;
    }
}
