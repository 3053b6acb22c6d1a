/*
 * Builds the rows of a sync settings list for one sync mode. The auto sync option gets its own
 * switch row, and each tap on it posts an AutoSyncEnabledEvent on the default EventBus. Every
 * other option uses a settings row with title, subtitle and a disclosure arrow cached in a
 * ViewHolder. The account option is rewritten per mode: WIFI shows the chosen computer's service
 * name, and the cloud modes show the signed-in user name or a sign-in prompt, read from
 * LocalSettingsRepository or the RemoteAuthenticator.
 */
package net.zetetic.strip.views.adapters;

import org.greenrobot.eventbus.EventBus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.RemoteAuthenticator;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudRemoteAuthenticator;
import net.zetetic.strip.services.sync.codebookcloud.events.AutoSyncEnabledEvent;
import net.zetetic.strip.views.SyncOption;

import timber.log.Timber;

public class SyncOptionsAdapter extends ArrayAdapter<SyncOption> {
    private final String TAG = getClass().getSimpleName();
    private final List<SyncOption> syncOptions;
    private final SyncModeType syncModeType;
    /**
     * Consulted only for the Dropbox and Codebook Cloud account rows; in Codebook Cloud mode it
     * must be a CodebookCloudRemoteAuthenticator, because getView casts it to that type.
     */
    private final RemoteAuthenticator remoteAuthenticator;
    final LocalSettingsRepository settingsRepository;

    public SyncOptionsAdapter(Context context, List<SyncOption> syncOptions, SyncModeType currentSyncMode, RemoteAuthenticator remoteAuthenticator) {
        super(context, 0, syncOptions);
        this.syncOptions = syncOptions;
        this.remoteAuthenticator = remoteAuthenticator;
        this.settingsRepository = new LocalSettingsRepository();
        this.syncModeType = currentSyncMode;
    }

    /**
     * Reads the switch's checked state after the click has toggled it and posts that value as an
     * event; this adapter does not write the auto sync setting itself.
     */
    private void autoSyncSwitchOnClick(View view) {
        SwitchCompat toggle = (SwitchCompat) view;
        Timber.tag(TAG).i("Setting Codebook Cloud Auto Sync preference to: %b", toggle.isChecked());
        EventBus.getDefault().post(new AutoSyncEnabledEvent(toggle.isChecked()));
    }

    public static class ViewHolder {
        TextView rowTitle;
        TextView rowSubtitle;
        AppCompatImageView disclosure;
    }

    /**
     * A non-empty user name becomes the subtitle, and the disclosure arrow is shown only in
     * Codebook Cloud mode. Without a name, the subtitle asks the user to authenticate (Codebook
     * Cloud) or to authorize (other modes), and the arrow is always shown.
     */
    private void setAuthenticatedDisplayName(ViewHolder holder, String authenticatedUserName) {
        if(!StringHelper.isNullOrEmpty(authenticatedUserName)) {
            holder.rowSubtitle.setText(authenticatedUserName);
            if(syncModeType == SyncModeType.CodebookCloud) {
                holder.disclosure.setVisibility(View.VISIBLE);
            } else {
                holder.disclosure.setVisibility(View.INVISIBLE);
            }
        } else {
            String subtitle = syncModeType == SyncModeType.CodebookCloud
                ? getContext().getString(R.string.tap_to_authenticate)
                    : getContext().getString(R.string.tap_to_authorize);

            holder.rowSubtitle.setText(subtitle);
            holder.disclosure.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SyncOption syncOption = this.syncOptions.get(position);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);

        // The auto sync row is inflated fresh on every call and ignores convertView, since its
        // layout differs from the settings rows; its switch starts from the stored auto sync
        // preference.
        if(syncOption.getTitle().equals(SyncOption.AUTO_SYNC))
        {
            convertView = inflater.inflate(R.layout.row_auto_settings, parent, false);
            TextView rowTitle = convertView.findViewById(R.id.rowTitle);
            rowTitle.setText(syncOption.getTitle());
            SwitchCompat autoSync = convertView.findViewById(R.id.autoSyncSwitch);
            autoSync.setContentDescription(syncOption.getSubtitle());
            autoSync.setChecked(this.settingsRepository.getAutoSync());
            autoSync.setOnClickListener(v -> this.autoSyncSwitchOnClick(v));
            return convertView;
        }

        ViewHolder holder;
        // A recycled auto sync row carries no holder, so it is not reused for the other rows.
        if(convertView == null || convertView.getTag() == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.row_settings, parent, false);
            holder.rowTitle = convertView.findViewById(R.id.rowTitle);
            holder.rowSubtitle = convertView.findViewById(R.id.rowSubTitle);
            holder.disclosure = convertView.findViewById(R.id.rowDisclosure);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Title and subtitle are reset from the option first, so a recycled row drops the previous
        // option's text before the account overrides below apply.
        holder.rowTitle.setText(syncOption.getTitle());
        holder.rowSubtitle.setText(syncOption.getSubtitle());

        if(syncOption.getTitle().equals(SyncOption.ACCOUNT)) {
            // In WIFI mode the row is retitled as the computer, and a missing service name, or any
            // exception while setting it, falls back to no_computer_selected.
            if(this.syncModeType == SyncModeType.WIFI) {
                holder.rowTitle.setText(SyncOption.COMPUTER);
                String subTitle = this.settingsRepository.getWifiServiceName();

                try {
                    if(StringHelper.isNullOrEmpty(subTitle)) {
                        holder.rowSubtitle.setText(R.string.no_computer_selected);
                    } else {
                        holder.rowSubtitle.setText(subTitle);
                    }
                } catch (Exception e) {
                    holder.rowSubtitle.setText(R.string.no_computer_selected);
                }
            } else if(this.syncModeType == SyncModeType.CloudConnect) {
                this.setAuthenticatedDisplayName(holder,
                    this.settingsRepository.getAuthenticatedCloudConnectUsername());
            } else if(this.syncModeType == SyncModeType.Dropbox) {
                // An unauthenticated Dropbox session passes an empty name even if a user name is
                // still stored, so the sign-in prompt is shown.
                this.setAuthenticatedDisplayName(holder,
                    this.remoteAuthenticator.isAuthenticated()
                        ? this.settingsRepository.getAuthenticatedDropboxUsername() : "");
            } else if(this.syncModeType == SyncModeType.GoogleDrive) {
                this.setAuthenticatedDisplayName(holder,
                    this.settingsRepository.getAuthenticatedGoogleDriveUsername());
            } else if(this.syncModeType == SyncModeType.CodebookCloud) {
                // Codebook Cloud takes the user name from the authenticator itself rather than
                // from the settings store, and passes null when not authenticated.
                this.setAuthenticatedDisplayName(holder, this.remoteAuthenticator.isAuthenticated() ?
                        ((CodebookCloudRemoteAuthenticator)this.remoteAuthenticator).getUsername() : null);
            }
        }

        // Set on every bind, so fresh and recycled rows both get the preference_selector
        // background.
        convertView.setBackgroundResource(R.drawable.preference_selector);
        return convertView;
    }
}
