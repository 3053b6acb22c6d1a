/*
 * Shows one row per sync mode with its display name, a connection description and a check mark on
 * the mode passed in as selected. Codebook Cloud, Cloud Connect, Dropbox and Google Drive all
 * share the sync_internet description. WIFI instead fills the mylocal_network text with the nsd
 * service type string. The selected mode is fixed at construction, so marking a different mode
 * needs a new adapter.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.SyncModeType;

public class SyncModeTypeAdapter extends ArrayAdapter<SyncModeType> {
    /**
     * The same list passed to super; getView reads rows from it directly by position.
     */
    private final List<SyncModeType> modeTypes;
    private final SyncModeType selectedModeType;

    public SyncModeTypeAdapter(Context context, List<SyncModeType> modeTypes, SyncModeType selectedModeType) {
        super(context, 0, modeTypes);
        this.modeTypes = modeTypes;
        this.selectedModeType = selectedModeType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutHelper.inflateRow(R.layout.row_sync_mode_type);
        }

        SyncModeType syncModeType = this.modeTypes.get(position);

        // Modes are compared with equals against each known constant; a mode matching none of the
        // five branches leaves both texts as they were in the inflated or recycled row.
        if(syncModeType.equals(SyncModeType.CodebookCloud)) {
            ViewHelper.setText(convertView, R.id.mode_display_name, getContext().getString(R.string.sync_codebook_cloud));
            ViewHelper.setText(convertView, R.id.mode_connection_description, getContext().getString(R.string.sync_internet));
        } else if(syncModeType.equals(SyncModeType.CloudConnect)) {
            ViewHelper.setText(convertView, R.id.mode_display_name, getContext().getString(R.string.sync_cloud_connect));
            ViewHelper.setText(convertView, R.id.mode_connection_description, getContext().getString(R.string.sync_internet));
        } else if(syncModeType.equals(SyncModeType.Dropbox)) {
            ViewHelper.setText(convertView, R.id.mode_display_name, getContext().getString(R.string.sync_dropbox));
            ViewHelper.setText(convertView, R.id.mode_connection_description, getContext().getString(R.string.sync_internet));
        } else if(syncModeType.equals(SyncModeType.WIFI)) {
            ViewHelper.setText(convertView, R.id.mode_display_name, getContext().getString(R.string.sync_wifi));
            String serviceType = CodebookApplication.getInstance().getString(R.string.nsd_service_type);
            // mylocal_network is used as a String.format pattern that takes the service type as
            // its argument.
            ViewHelper.setText(convertView, R.id.mode_connection_description,
                String.format(getContext().getString(R.string.mylocal_network), serviceType));
        } else if (syncModeType.equals(SyncModeType.GoogleDrive)) {
            ViewHelper.setText(convertView, R.id.mode_display_name, getContext().getString(R.string.sync_google_drive));
            ViewHelper.setText(convertView, R.id.mode_connection_description, getContext().getString(R.string.sync_internet));
        }

        AppCompatImageView selectSyncMode = convertView.findViewById(R.id.selected_sync_mode);

        // Non-selected rows clear both image and background, so a recycled row does not keep the
        // check mark of the selected mode.
        if(!syncModeType.equals(this.selectedModeType)) {
            selectSyncMode.setBackground(null);
            selectSyncMode.setImageDrawable(null);
        } else {
            selectSyncMode.setImageResource(R.drawable.circle_check_mark);
        }

        return convertView;
    }
}
