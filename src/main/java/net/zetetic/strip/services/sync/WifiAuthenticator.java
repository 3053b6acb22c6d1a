/*
 * Treats Wi-Fi sharing as authenticated once a service name is stored in local settings, while
 * every other authenticator step does nothing.
 */
package net.zetetic.strip.services.sync;

import android.content.Intent;

import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.repositories.LocalSettingsRepository;

public class WifiAuthenticator implements RemoteAuthenticator {
    private final String name;
    private final LocalSettingsRepository settingsRepository;

    public WifiAuthenticator(String name){
        this.name = name;
        this.settingsRepository = new LocalSettingsRepository();
    }

    @Override
    public String getName() {
        // Returns the name given at construction, which can differ from the stored service name
        // checked in isAuthenticated.
        return name;
    }

    @Override
    public boolean isAuthenticated() {
        return !StringHelper.isNullOrEmpty(settingsRepository.getWifiServiceName());
    }

    @Override
    public void beginAuthentication() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void unlink() {
    }

    @Override
    public void validateExistingAuthentication() {
    }
}
