/*
 * Contract for linking a sync account: start and check authentication, receive activity results,
 * unlink, and recheck stored credentials.
 */
package net.zetetic.strip.services.sync;

import android.content.Intent;

public interface RemoteAuthenticator {
    void beginAuthentication();
    String getName();
    boolean isAuthenticated();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void unlink();
    void validateExistingAuthentication();
}
