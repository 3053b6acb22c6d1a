/*
 * Links the app to Dropbox through a Dropbox gateway and keeps the credentials in local settings.
 * An account counts as authenticated only when both an access token and a refresh token are
 * stored. Unlinking clears them in the background and then reconfigures the hosting fragment.
 * Validation writes the gateway's message into the last row of the sync settings list.
 */
package net.zetetic.strip.services.sync;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.dropbox.DropboxGateway;
import net.zetetic.strip.services.sync.dropbox.DropboxGatewayImpl;

public class DropboxAuthenticator implements RemoteAuthenticator
{
    private final ZeteticFragment fragment;
    private final DropboxGateway dropboxGateway;
    private final LocalSettingsRepository settingsRepository;

    public DropboxAuthenticator(ZeteticFragment fragment)
    {
        this.fragment = fragment;
        this.dropboxGateway = new DropboxGatewayImpl() ;
        this.settingsRepository = new LocalSettingsRepository();
    }

    @Override
    public void beginAuthentication()
    {
        dropboxGateway.connect();
    }

    @Override
    public String getName()
    {
        return CodebookApplication.getInstance().getString(R.string.loading_sync_dropbox_default);
    }

    /**
     * Any exception while reading the settings counts as not authenticated rather than being
     * passed on.
     */
    @Override
    public boolean isAuthenticated()
    {
        boolean canAuthenticate;

        try
        {
            String dropboxAccessToken = settingsRepository.getDropboxAccessToken();
            String dropboxRefreshToken = settingsRepository.getDropboxRefreshToken();

            canAuthenticate = StringHelper.isNullOrEmpty(dropboxAccessToken) == false &&
                    StringHelper.isNullOrEmpty(dropboxRefreshToken) == false;
        }
        catch (Exception ex)
        {
            canAuthenticate = false;
        }

        return canAuthenticate;
    }

    /**
     * Left empty; this authenticator handles no activity result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void unlink()
    {
        // Local credentials are deleted before the gateway unlinks; the second lambda reconfigures
        // the fragment's interface.
        fragment.runInBackground(() -> {
            settingsRepository.deleteDropboxCredentials();
            dropboxGateway.unLink();
        }, () -> fragment.configureInterface());
    }

    @Override
    public void validateExistingAuthentication()
    {
        // The gateway is queried before the activity check, so verification runs even when its
        // result cannot be shown.
        final String authenticationMessage = dropboxGateway.verifySuccessfulAuthentication();
        if(fragment.getActivity() == null) {
            return;
        }
        ListView mList = fragment.findViewById(R.id.sync_settings_list);
        if(mList != null){
            // The list's last child view gets the message; nothing changes when the list has no
            // children or the message is null or empty.
            View item = mList.getChildAt(mList.getChildCount()-1);
            if(item != null && !StringHelper.isNullOrEmpty(authenticationMessage)) {
                TextView statusText = item.findViewById(R.id.status_text);
                AppCompatImageView img = item.findViewById(R.id.status_image_view);
                if(statusText != null){
                    statusText.setText(authenticationMessage);
                }
                if(img != null) {
                    // INVISIBLE hides the status image but keeps its space in the layout.
                    img.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
